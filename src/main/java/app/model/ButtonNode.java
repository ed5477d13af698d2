/*
 * Defines a pooled EffectData subclass that holds six optional TaskRequest slots. Every instance
 * comes from and goes back to one static PooledInstanceFactory. That factory's element class is
 * resolved while the class is initialized, by passing the result of decode to loadClass. refill
 * runs the superclass refill first and then refills each slot that is set. recycle deletes and
 * clears every slot before handing on to the superclass. reuse adds nothing of its own.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class ButtonNode extends EffectData {
    /**
     * instanceClass is declared below with no initializer, so it is still null when this line
     * runs. The conditional stores the loaded class into it, and no later field initializer
     * overwrites it.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ButtonNode.instanceClass != null ? ButtonNode.instanceClass : (ButtonNode.instanceClass = loadClass(decode(""))));
    public TaskRequest slotA = null;
    public TaskRequest slotB = null;
    public TaskRequest slotC = null;
    public TaskRequest slotD = null;
    public TaskRequest slotE = null;
    public TaskRequest slotF = null;
    private static Class instanceClass;

    public ButtonNode() {
    }

    public void refill() {
        super.refill();
        // Superclass state is refilled before the slots. A slot left null is skipped rather than
        // treated as an error.
        if (slotA != null) {
            slotA.refill();
        }
        if (slotB != null) {
            slotB.refill();
        }
        if (slotC != null) {
            slotC.refill();
        }
        if (slotD != null) {
            slotD.refill();
        }
        if (slotE != null) {
            slotE.refill();
        }
        if (slotF != null) {
            slotF.refill();
        }
    }

    /**
     * Hands this instance back to the shared pool, from which obtain or newShadow may return it
     * again.
     */
    public void release() {
        pool.release(this);
    }

    /**
     * Draws from the same pool as obtain but returns the result typed as Member.
     */
    public static Member newShadow() {
        return ((Member) pool.acquire());
    }

    public static ButtonNode obtain() {
        return ((ButtonNode) pool.acquire());
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        // Each slot is deleted and then set to null, so a second recycle finds every slot null and
        // deletes nothing twice. The superclass is recycled only after all six slots are cleared.
        if (slotA != null) {
            slotA.delete();
            slotA = null;
        }
        if (slotB != null) {
            slotB.delete();
            slotB = null;
        }
        if (slotC != null) {
            slotC.delete();
            slotC = null;
        }
        if (slotD != null) {
            slotD.delete();
            slotD = null;
        }
        if (slotE != null) {
            slotE.delete();
            slotE = null;
        }
        if (slotF != null) {
            slotF.delete();
            slotF = null;
        }
        super.recycle();
    }

    /**
     * A missing class becomes NoClassDefFoundError, which is an Error and not a checked exception.
     * It can therefore leave the static initializer of pool without being wrapped.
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
        // Input longer than one character starts with checkEnd set, so its first outer pass only
        // tests the bound. A one-character input goes straight to the XOR step.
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
                // The key repeats every five positions. For index 7, 7 % 5 is 2, so that character
                // is XORed with 111. Because XOR with the same key is its own inverse, running
                // decode on its own output restores the input.
                switch (i % 5) {
                    case 0:
                        key = 15;
                        break;
                    case 1:
                        key = 16;
                        break;
                    case 2:
                        key = 111;
                        break;
                    case 3:
                        key = 13;
                        break;
                    default:
                        key = 94;
                        break;
                }
                buffer[pos] = (char) (c ^ key);
                i++;
                // For non-empty input, each pass XORs exactly one character and then returns to
                // the bound check, which ends the loop once i reaches length.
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
