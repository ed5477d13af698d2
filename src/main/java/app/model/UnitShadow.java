/*
 * Pools unit records: ints for flags, state, kind, level, value, offset, size, scale, weightScale
 * and extra, plus an owned TaskRequest handle and four owned ItemList references. Instances are
 * taken from one static PooledInstanceFactory through obtain or newShadow and returned through
 * release. reuse restores every primitive field after the parent reset. recycle deletes and nulls
 * each non-null reference, then calls the parent. The pool's class is loaded during static
 * initialization from a decoded name.
 */
package app.model;

import core.data.shadow.PooledShadow;
import neat.cache.ClassInfo;
import neat.loader.TaskRequest;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class UnitShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static PooledInstanceFactory pool = new PooledInstanceFactory(UnitShadow.shadowClass != null ? UnitShadow.shadowClass : (UnitShadow.shadowClass = classForName(decode(""))));
    public int flags;
    public int state;
    public int kind;
    public int level;
    public int value;
    public int offset;
    public int width;
    public int height;
    public int scale;
    /**
     * Owned: recycle deletes it and sets it to null.
     */
    public TaskRequest handle = null;
    public ItemList keys = null;
    public ItemList values = null;
    public ItemList weights = null;
    public int weightScale;
    public int extra;
    public ItemList children = null;
    private static Class shadowClass;

    public ClassInfo getSchema() {
        return ClassInfo.obtain(getClass());
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        // Same pool as obtain, typed as Member; the cast throws if the object is not one.
        return (Member) pool.acquire();
    }

    public static UnitShadow obtain() {
        return (UnitShadow) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        flags = 0;
        state = 0;
        kind = 0;
        level = 0;
        value = 0;
        offset = 0;
        width = 0;
        height = 0;
        // scale and weightScale return to 1000 rather than 0; every other primitive field is
        // zeroed.
        scale = 1000;
        weightScale = 1000;
        extra = 0;
    }

    public void recycle() {
        // Deletes and nulls each owned reference, so a repeated recycle skips it, then leaves
        // final cleanup to the parent.
        if (handle != null) {
            handle.delete();
            handle = null;
        }
        if (keys != null) {
            keys.delete();
            keys = null;
        }
        if (values != null) {
            values.delete();
            values = null;
        }
        if (weights != null) {
            weights.delete();
            weights = null;
        }
        if (children != null) {
            children.delete();
            children = null;
        }
        super.recycle();
    }

    /**
     * Lets a failed load leave the static initializer as NoClassDefFoundError.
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
        // A single character is transformed first; longer input begins with the end test.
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
                // The key is chosen by index modulo 5 and repeats every five positions.
                switch (index % 5) {
                    case 0:
                        key = 64;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 19;
                        break;
                    default:
                        key = 5;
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
