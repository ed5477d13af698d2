/*
 * Holds global debug constants and switches, plus a shared DebugPrintWriter in resource that the
 * static initializer opens only when loadOnInit is true at class initialization.
 */
package neat;

import java.io.IOException;

import neat.system.log.DebugPrintWriter;

public class Config {
    public static final boolean TRACE = false;
    public static final int LEVEL = 0;

    /**
     * Stays null unless the static block opens the log successfully.
     */
    public static DebugPrintWriter resource;
    public static boolean loadOnInit = false;
    public static final boolean ACTIVE = true;
    public static boolean flagged;

    static {
        // loadOnInit is assigned above, so this check sees that initializer's value; an
        // IOException from openLog is printed and leaves resource null.
        if (loadOnInit) {
            System.out.println(decodeString(""));
            try {
                resource = DebugPrintWriter.openLog(decodeString(""));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // XORs each character with a key that repeats every five positions.
    private static String decodeString(String source) {
        char[] chars = source.toCharArray();
        int length = chars.length;
        int idx = 0;
        int key = 0;
        do {
            char ch = chars[idx];
            switch (idx % 5) {
                case 0:
                    key = 0x5F;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 0x4B;
                    break;
                case 3:
                    key = 0x4D;
                    break;
                default:
                    key = 0x26;
                    break;
            }
            // XOR is its own inverse, so applying this method twice returns the input.
            chars[idx] = (char) (ch ^ key);
            idx++;
        } while (idx < length);
        return new String(chars);
    }
}
