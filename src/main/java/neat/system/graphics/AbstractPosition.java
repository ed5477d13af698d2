/*
 * Holds a pooled x/y coordinate pair on top of Member. Instances come from one static pool built
 * when the class is initialized, and reuse marks both coordinates unset with -1. The pooled class
 * is resolved by name through loadClass, so the cast in obtain requires it to be an
 * AbstractPosition.
 */
package neat.system.graphics;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public abstract class AbstractPosition extends Member {
    public int x;
    public int y;

    public void release() {
        AbstractPosition.pool.release(this);
    }

    /**
     * Returns the pooled instance typed only as Member, while obtain returns the same kind of
     * object cast to AbstractPosition.
     */
    public static Member newShadow() {
        return (Member)AbstractPosition.pool.acquire();
    }

    public static AbstractPosition obtain() {
        return (AbstractPosition)AbstractPosition.pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // -1 is the unset value for both coordinates, so a reused instance never shows a previous
        // owner's position.
        x = y = -1;
    }

    public void recycle() {
        super.recycle();
    }

    private static PooledInstanceFactory pool;

    static {
        pool = new PooledInstanceFactory(
            (AbstractPosition.cachedClass != null) ?
                AbstractPosition.cachedClass :
                (AbstractPosition.cachedClass = loadClass(
                    decode(""))));
    }

    /**
     * Has no initializer, so the value assigned in the static block above stays; an initializer
     * here would run after that block and overwrite it.
     */
    private static Class cachedClass;

    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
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
            switch (index % 5) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 69;
                    break;
                case 2:
                    mask = 17;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 86;
                    break;
            }
            value[index] ^= mask;
            ++index;
            again = true;
        } while (true);
    }
}
