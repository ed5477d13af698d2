/*
 * Pools track records that own PooledShadow head, start and end references, an ItemList of
 * samples, TaskRequest buffer, source and target handles, and a DefaultMember index. Two ints,
 * speed and duration, are also kept. obtain and newShadow acquire from one static
 * PooledInstanceFactory, and release returns to it. reuse gives speed and duration their non-zero
 * defaults after the parent reset. recycle deletes and nulls each non-null reference before the
 * parent cleanup.
 */
package app.model;

import core.data.shadow.PooledShadow;
import neat.cache.ClassInfo;
import neat.loader.TaskRequest;
import neat.loader.Member;
import neat.loader.DefaultMember;
import neat.system.PooledInstanceFactory;

public class TrackShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static PooledInstanceFactory pool = new PooledInstanceFactory(TrackShadow.shadowClass != null ? TrackShadow.shadowClass : (TrackShadow.shadowClass = classForName(decode(""))));
    public PooledShadow head = null;
    public ItemList samples = null;
    public TaskRequest buffer = null;
    /**
     * Despite its name, this field is a DefaultMember, not a number; recycle deletes it like the
     * other references.
     */
    public DefaultMember index = null;
    public TaskRequest source = null;
    public TaskRequest target = null;
    public int speed;
    public PooledShadow start = null;
    public PooledShadow end = null;
    public int duration;
    private static Class shadowClass;

    public ClassInfo getSchema() {
        return ClassInfo.obtain(getClass());
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        // Shares the pool with obtain; the Member cast throws if the instance is not one.
        return (Member) pool.acquire();
    }

    public static TrackShadow obtain() {
        return (TrackShadow) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // The defaults are non-zero: speed becomes 1000 and duration 10000 on each reuse.
        speed = 1000;
        duration = 10000;
    }

    public void recycle() {
        // Each owned reference, including head, start and end, is deleted and nulled, so a second
        // recycle finds nothing to delete.
        if (head != null) {
            head.delete();
            head = null;
        }
        if (samples != null) {
            samples.delete();
            samples = null;
        }
        if (buffer != null) {
            buffer.delete();
            buffer = null;
        }
        if (index != null) {
            index.delete();
            index = null;
        }
        if (source != null) {
            source.delete();
            source = null;
        }
        if (target != null) {
            target.delete();
            target = null;
        }
        if (start != null) {
            start.delete();
            start = null;
        }
        if (end != null) {
            end.delete();
            end = null;
        }
        super.recycle();
    }

    /**
     * Wraps ClassNotFoundException in an Error so it can leave the static initializer.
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
        // One character goes straight to its transform; longer input starts with the end test.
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
                // Selects the key by index modulo 5, so it cycles every five characters.
                switch (index % 5) {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 56;
                        break;
                    case 3:
                        key = 115;
                        break;
                    default:
                        key = 20;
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
