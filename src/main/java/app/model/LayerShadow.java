/*
 * Pools layer records that own two ItemList references and two TaskRequest references, and has no
 * primitive state. Instances are acquired through obtain or newShadow and returned through
 * release, all on one static PooledInstanceFactory. recycle deletes and nulls each non-null
 * reference, then calls the parent. The factory's class comes from a decoded name loaded during
 * static initialization.
 */
package app.model;

import core.data.shadow.PooledShadow;
import neat.cache.ClassInfo;
import neat.loader.TaskRequest;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class LayerShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static PooledInstanceFactory pool = new PooledInstanceFactory(LayerShadow.shadowClass != null ? LayerShadow.shadowClass : (LayerShadow.shadowClass = classForName(decode(""))));
    public ItemList entries = null;
    public ItemList indices = null;
    public TaskRequest buffer = null;
    public TaskRequest texture = null;
    private static Class shadowClass;

    public ClassInfo getSchema() {
        return ClassInfo.obtain(getClass());
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        // Shares the pool with obtain; the cast to Member throws if the instance is not one.
        return (Member) pool.acquire();
    }

    public static LayerShadow obtain() {
        return (LayerShadow) pool.acquire();
    }

    public void reuse() {
        // Only delegates, since the class has no primitive fields to restore.
        super.reuse();
    }

    public void recycle() {
        // Deletes, then nulls, each owned reference, so a repeated call skips it. The parent
        // cleanup runs after all four are released.
        if (entries != null) {
            entries.delete();
            entries = null;
        }
        if (indices != null) {
            indices.delete();
            indices = null;
        }
        if (buffer != null) {
            buffer.delete();
            buffer = null;
        }
        if (texture != null) {
            texture.delete();
            texture = null;
        }
        super.recycle();
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, which a static initializer may
     * throw.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Decodes a string masked with a repeating five-value XOR key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        // One-character input skips the first end test; longer input begins with it, so each
        // position is XORed exactly once.
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int pos = index;
            while (true) {
                char ch = buffer[pos];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 22;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 32;
                        break;
                    case 3:
                        key = 93;
                        break;
                    default:
                        key = 19;
                        break;
                }
                buffer[pos] = (char) (ch ^ key);
                index++;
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
