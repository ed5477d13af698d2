/*
 * Walks a PooledArrayList2 from front to back, one slot at a time, and can remove the element it
 * last handed out. Instances come from a shared pool: obtain binds a pooled cursor to a list, and
 * delete returns it to the pool. onAdd, onRemove and resetCursor are the hooks that ReusableBase's
 * notify methods call on registered cursors, and they keep index aligned after inserts, removals
 * and clears. All per-walk state lives in index and removable, and recycle restores both so that a
 * reused instance starts fresh.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;

public class ForwardCursor
extends AbstractElementCursor
{
    private static PooledInstanceFactory pool
     = new PooledInstanceFactory(ForwardCursor.pooledClass != null
     ? ForwardCursor.pooledClass
     : (ForwardCursor.pooledClass = loadClass(decode("")))
    );
    
    private PooledArrayList2 list = null;
    /**
     * Position of the element most recently returned; -1 means nothing has been returned yet, so
     * the first getValue reads slot 0.
     */
    private int index = -1;
    private boolean removable = false;
    
    protected void setOwner(ReusableBase newOwner) {
        list = (PooledArrayList2)newOwner;
    }
    
    protected ReusableBase getOwner() {
        return list;
    }
    
    protected void clearOwner() {
        list = null;
    }
    
    /**
     * An insert at or before the current position shifts that element one slot right, so index
     * follows it; e.g. with index 2, an insert at 1 gives index 3, and the next getValue reads
     * slot 4, the element that was next before the insert.
     */
    protected void onAdd(int addIndex) {
        if (addIndex <= index)
            index++;
    }
    
    /**
     * A removal at or before the current position shifts later elements left, so index drops by
     * one; removing the current element itself also clears removable, since that element is gone.
     */
    protected void onRemove(int removeIndex) {
        if (removeIndex <= index) {
            if (removeIndex == index)
                removable = false;
            index--;
        }
    }

    protected void resetCursor() {
        index = -1;
        removable = false;
    }

    /**
     * More elements remain while the slot after index is below the list's count(), not its size().
     */
    public boolean isInUse() {
        return index+1 < list.count();
    }

    /**
     * Steps onto the next slot and reads it, relying on the list's get to reject an index past the
     * end; the element becomes the one reset would remove.
     */
    public Object getValue() {
        removable = true;
        index++;
        return list.get(index);
    }

    public boolean isClosed() {
        return removable;
    }
    
    public Object getKey() {
        return list.get(index);
    }
    
    public int getSize() {
        return index;
    }

    /**
     * Removes the list element at the current index, the one last returned by getValue.
     */
    public void reset() {
        list.removeAt(index);
    }

    public static ForwardCursor obtain(PooledArrayList2 list) {
        ForwardCursor cursor = (ForwardCursor)pool.acquire();
        cursor.setOwner(list);
        return cursor;
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
    }

    /**
     * super.recycle runs first, then the fields return to their unbound starting values.
     */
    public void recycle() {
        super.recycle();
        list = null;
        index = -1;
        removable = false;
    }

    static Class loadClass(String name)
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
                case 0: key = 4; break;
                case 1: key = 122; break;
                case 2: key = 50; break;
                case 3: key = 54; break;
                default: key = 16; break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

    private static Class pooledClass;
}
