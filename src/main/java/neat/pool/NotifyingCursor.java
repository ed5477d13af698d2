/*
 * Extends ForwardCursor so that removing the current list element also deletes the matching entry
 * from a PooledHashMap, keeping the map in step with the list. obtain binds both the list being
 * walked and the map, and instances come from a pool separate from ForwardCursor's.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;

public class NotifyingCursor
extends ForwardCursor
{
    private static PooledInstanceFactory pool
     = new PooledInstanceFactory(NotifyingCursor.pooledClass != null
     ? NotifyingCursor.pooledClass
     : (NotifyingCursor.pooledClass = loadCursorClass(decode(""))) 
    );
    
    /**
     * Map whose entries reset deletes; it is set only through obtain and is not cleared by
     * recycle.
     */
    private PooledHashMap observer = null;
    
    private void setObserver(PooledHashMap observer) {
        this.observer = observer;
    }
    
    /**
     * The map entry is deleted first, keyed by the current element read through getKey, because
     * super.reset removes that element and getKey would then no longer find it at index.
     */
    public void reset() {
        observer.deleteEntry(getKey());
        super.reset();
    }

    public static NotifyingCursor obtain(
        PooledHashMap observer, PooledArrayList2 notifier)
    {
        // The cursor is not registered with the list here, so onAdd and onRemove run only if
        // something else registers it.
        NotifyingCursor cursor = (NotifyingCursor)pool.acquire();
        cursor.setOwner(notifier);
        cursor.setObserver(observer);
        return cursor;
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
    }

    static Class loadCursorClass(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Decodes an obfuscated string literal by XOR with a repeating five-value key.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 103; break;
                case 1: key = 25; break;
                case 2: key = 103; break;
                case 3: key = 62; break;
                default: key = 26; break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

    private static Class pooledClass;
}
