/*
 * Pooled Member carrying integer offsets and scales: instances come from one shared
 * PooledInstanceFactory through acquire or newShadow and go back through release, and reuse resets
 * a recycled instance to offsets 0 and scales 1. The pool's class is resolved by name once, during
 * class initialization, and kept in cachedClass.
 */
package app.grid.element;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class PooledElement extends Member {
    /**
     * Static fields initialize in textual order, so cachedClass is still null here and loadClass
     * runs once, storing its result.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(
            PooledElement.cachedClass != null ? PooledElement.cachedClass : (PooledElement.cachedClass = loadClass(xorDecode(""))));

    private static Class cachedClass;
    public static boolean debugEnabled;
    public int offsetX;
    public int offsetY;
    public int scaleX;
    public int scaleY;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static PooledElement acquire() {
        return (PooledElement) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        this.offsetY = 0;
        this.offsetX = 0;
        this.scaleY = 1;
        this.scaleX = 1;
    }

    public void recycle() {
        super.recycle();
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, so a bad name makes PooledElement's
     * class initialization fail.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XOR each char with a repeating five-value key
    private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            // Position i uses key i % 5, so the key repeats every five characters.
            int keyIndex = i % 5;
            int key;
            switch (keyIndex) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
