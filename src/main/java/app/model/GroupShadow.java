/*
 * Keeps pooled group state in a record: index bounds, sizes, a selection, a visible range, and
 * owned ItemList and TaskRequest references. obtain and newShadow acquire from one static
 * PooledInstanceFactory, and release returns to it. reuse restores the primitive fields after the
 * parent reset, and recycle deletes and nulls each non-null owned reference before the parent
 * cleanup. The pool's class is loaded during static initialization from a decoded name.
 */
package app.model;

import core.data.shadow.PooledShadow;
import neat.cache.ClassInfo;
import neat.loader.TaskRequest;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class GroupShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static PooledInstanceFactory pool = new PooledInstanceFactory(GroupShadow.shadowClass != null ? GroupShadow.shadowClass
            : (GroupShadow.shadowClass = classForName(decode(""))));
    /**
     * Owned: deleted and nulled by recycle, not touched by reuse.
     */
    public ItemList members = null;
    public ItemList weights = null;
    public int minIndex;
    public int maxIndex;
    public ItemList offsets = null;
    public TaskRequest buffer = null;
    public int width;
    public int height;
    public int depth;
    public ItemList sizes = null;
    public int selected;
    public ItemList visible = null;
    public int firstVisible;
    public int lastVisible;
    public ItemList added = null;
    public ItemList removed = null;
    private static Class shadowClass;

    public ClassInfo getSchema() {
        // Uses getClass(), so subclasses get their own schema.
        return ClassInfo.obtain(getClass());
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        // Same pool as obtain; the Member cast throws if the pooled object is not a Member.
        return (Member) pool.acquire();
    }

    public static GroupShadow obtain() {
        return (GroupShadow) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        minIndex = 0;
        maxIndex = 0;
        width = 0;
        height = 0;
        depth = 0;
        // selected is reset to -1, unlike the other fields, which return to 0.
        selected = -1;
        firstVisible = 0;
        lastVisible = 0;
    }

    public void recycle() {
        // Every owned reference is released the same way: delete, then null, so a second recycle
        // does nothing to it.
        if (members != null) {
            members.delete();
            members = null;
        }
        if (weights != null) {
            weights.delete();
            weights = null;
        }
        if (offsets != null) {
            offsets.delete();
            offsets = null;
        }
        if (buffer != null) {
            buffer.delete();
            buffer = null;
        }
        if (sizes != null) {
            sizes.delete();
            sizes = null;
        }
        if (visible != null) {
            visible.delete();
            visible = null;
        }
        if (added != null) {
            added.delete();
            added = null;
        }
        if (removed != null) {
            removed.delete();
            removed = null;
        }
        super.recycle();
    }

    /**
     * Wraps the checked exception in an Error so it can leave the static initializer.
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
        // A single character is transformed at once; longer input starts with the end test.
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
                // The key cycles every five positions, chosen by index modulo 5.
                switch (index % 5) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 98;
                        break;
                    case 3:
                        key = 42;
                        break;
                    default:
                        key = 18;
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
