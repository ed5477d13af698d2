/*
 * Pools int holders: obtain takes an instance from a shared PooledInstanceFactory and sets its
 * value, and delete hands it back, so one object may carry different values over its life.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Releasable;

public class PooledInteger implements Releasable {
    /**
     * holderClass is read before its declaration; with no initializer of its own, it keeps the
     * class loaded here.
     */
    private static PooledInstanceFactory POOL = new PooledInstanceFactory(
            PooledInteger.holderClass != null ? PooledInteger.holderClass
                    : (PooledInteger.holderClass = loadClass(decodeString(""))));
    private static Class holderClass;

    private int value;

    public void setValue(int next) {
        value = next;
    }

    public int getValue() {
        return value;
    }

    /**
     * The seed overwrites whatever value a reused instance held.
     */
    public static PooledInteger obtain(int seed) {
        PooledInteger holder = (PooledInteger) POOL.acquire();
        holder.setValue(seed);
        return holder;
    }

    public void delete() {
        POOL.release(this);
    }

    public String toString() {
        return new StringBuffer().append("").append(value).append("").toString();
    }

    /**
     * Converts the checked exception to an Error for use in the static field initializer.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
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
                    key = 53;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[idx] = (char) (ch ^ key);
            idx++;
        } while (idx < length);
        return new String(chars);
    }
}
