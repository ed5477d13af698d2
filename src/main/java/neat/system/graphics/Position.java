/*
 * Pooled concrete subclass of AbstractPosition with its own static pool, so instances obtained
 * here and released through release go back to this class's pool rather than the parent's. The
 * reset of x and y to -1 comes from the inherited reuse.
 */
package neat.system.graphics;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Initializing this class first initializes AbstractPosition, so both static pools exist as soon
 * as Position is used.
 */
public class Position
    extends AbstractPosition
{
    /**
     * Overrides the parent's release so a Position never lands in the AbstractPosition pool.
     */
    public void release() {
        Position.pool.release(this);
    }

    /**
     * Hides the parent's static newShadow, so the class named at the call site decides which pool
     * supplies the object.
     */
    public static Member newShadow() {
        return (Member)Position.pool.acquire();
    }

    public static Position obtainPosition() {
        return (Position)Position.pool.acquire();
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
    }

    private static PooledInstanceFactory pool;

    static {
        Position.pool = new PooledInstanceFactory(
            (Position.cachedClass != null) ?
                Position.cachedClass :
                (Position.cachedClass = loadPositionClass(
                    decode(""))));
    }

    /**
     * Declared after the static block but without an initializer, so the class assigned in that
     * block is kept.
     */
    private static Class cachedClass;

    static Class loadPositionClass(final String s) {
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
                    mask = 127;
                    break;
                case 1:
                    mask = 97;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 93;
                    break;
            }
            value[index] ^= mask;
            ++index;
            again = true;
        } while (true);
    }
}
