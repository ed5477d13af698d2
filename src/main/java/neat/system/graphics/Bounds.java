/*
 * Holds a pooled rectangle as two corner points plus a flags word, taken from and returned to one
 * static pool built at class initialization from a class loaded by name. reuse resets the four
 * corners to -1, while flags keeps whatever the previous user left in it.
 */
package neat.system.graphics;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class Bounds extends Member {
    public int x1, y1, x2, y2, flags;

    public void release() {
        Bounds.pool.release(this);
    }

    public static Member newShadow() {
        return (Member)Bounds.pool.acquire();
    }

    public static Bounds obtain() {
        return (Bounds)Bounds.pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // Only the corners are reset here, so code that reads flags after obtain must set it
        // first.
        x1 = y1 = x2 = y2 = -1;
    }

    public void recycle() {
        super.recycle();
    }

    private static PooledInstanceFactory pool;

    static {
        pool = new PooledInstanceFactory(
            (Bounds.cachedClass != null) ?
                Bounds.cachedClass :
                (Bounds.cachedClass = loadClass(
                    decode(""))));
    }

    private static Class cachedClass;

    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            // Because this is an Error, it leaves the static initializer unwrapped, and any later
            // use of the class then fails with NoClassDefFoundError.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decode(final String s) {
        final char[] value = s.toCharArray();
        final int count = value.length;
        int index = 0;
        boolean again;
        if (count <= 1) {
            again = false;
        }
        else {
            again = true;
        }
        do {
            if (again) {
                if (index >= count) {
                    return new String(value);
                }
            }
            final int mask;
            // The XOR mask is chosen by index % 5, so the five masks repeat every five characters.
            switch (index % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 99;
                    break;
                default:
                    mask = 84;
                    break;
            }
            value[index] ^= mask;
            ++index;
            again = true;
        } while (true);
    }
}
