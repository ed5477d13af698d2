/*
 * Defines a pooled Member subclass that carries four integer bounds and ten optional TaskRequest
 * layers. One static PooledInstanceFactory supplies and takes back instances. Its element class is
 * resolved during class initialization through loadClass applied to the decode result. reuse
 * resets the bounds to -1 after the superclass reset. recycle deletes and clears each set layer
 * before the superclass recycle runs. The layers are released only by recycle; reuse leaves them
 * untouched.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class ImageNode extends Member {
    /**
     * Because instanceClass is declared later with no initializer, it is null here. The
     * conditional assignment is the only place it receives a value.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ImageNode.instanceClass != null ? ImageNode.instanceClass : (ImageNode.instanceClass = loadClass(decode(""))));
    /**
     * reuse sets all four of these to -1, so -1 is the state of an instance that has been reused
     * and not yet given bounds.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    public TaskRequest layerA = null;
    public TaskRequest layerB = null;
    public TaskRequest layerC = null;
    public TaskRequest layerD = null;
    public TaskRequest layerE = null;
    public TaskRequest layerF = null;
    public TaskRequest layerG = null;
    public TaskRequest layerH = null;
    public TaskRequest layerI = null;
    public TaskRequest layerJ = null;
    private static Class instanceClass;

    /**
     * Returns this instance to the pool shared by obtain and newShadow.
     */
    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return ((Member) pool.acquire());
    }

    public static ImageNode obtain() {
        return ((ImageNode) pool.acquire());
    }

    /**
     * The superclass reset runs first, then the four bounds are set to -1. The ten layers are not
     * cleared here.
     */
    public void reuse() {
        super.reuse();
        left = -1;
        top = -1;
        right = -1;
        bottom = -1;
    }

    public void recycle() {
        // Each layer is deleted and then nulled, so calling recycle again skips every layer
        // instead of deleting the same request twice. super.recycle runs last, after all ten
        // layers are handled.
        if (layerA != null) {
            layerA.delete();
            layerA = null;
        }
        if (layerB != null) {
            layerB.delete();
            layerB = null;
        }
        if (layerC != null) {
            layerC.delete();
            layerC = null;
        }
        if (layerD != null) {
            layerD.delete();
            layerD = null;
        }
        if (layerE != null) {
            layerE.delete();
            layerE = null;
        }
        if (layerF != null) {
            layerF.delete();
            layerF = null;
        }
        if (layerG != null) {
            layerG.delete();
            layerG = null;
        }
        if (layerH != null) {
            layerH.delete();
            layerH = null;
        }
        if (layerI != null) {
            layerI.delete();
            layerI = null;
        }
        if (layerJ != null) {
            layerJ.delete();
            layerJ = null;
        }
        super.recycle();
    }

    /**
     * Class.forName failure is rethrown as NoClassDefFoundError carrying the original message.
     * Being an Error, it escapes the static initializer of pool directly.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        int checkEnd;
        // With more than one character the loop begins at the bound check. With exactly one it
        // begins by XORing index 0.
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (i >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int pos = i;
            while (true) {
                char c = buffer[pos];
                int key;
                // The key cycles over five values by index. Index 6 gives 6 % 5 = 1, so that
                // character is XORed with 119. Positions 2 and 4 of each cycle share the value 78.
                switch (i % 5) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 119;
                        break;
                    case 2:
                        key = 78;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 78;
                        break;
                }
                buffer[pos] = (char) (c ^ key);
                i++;
                // Each inner pass changes one character, bumps i and returns to the bound check,
                // so each index is XORed exactly once.
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                buffer = chars;
                pos = length;
            }
        }
    }
}
