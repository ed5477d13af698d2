/*
 * Walks a PooledObjectList from slot 0 up to its highWaterMark(), skipping null slots, and can
 * free the element it last returned. isInUse moves index past holes to find the next element,
 * getValue steps onto that element and marks it removable, and getKey, getSize and reset act on
 * that slot only while removable is set. onRemove and resetCursor are the hooks an owner calls to
 * keep this state valid, and instances are pooled through obtain and delete.
 */
package neat.pool;

import java.util.NoSuchElementException;
import neat.system.PooledInstanceFactory;

public class SequenceCursor
extends AbstractElementCursor
{
    private static PooledInstanceFactory pool
     = new PooledInstanceFactory(SequenceCursor.pooledClass != null
     ? SequenceCursor.pooledClass
     : (SequenceCursor.pooledClass = loadClass(decode("")))
    );
    
    private PooledObjectList sequence = null;
    /**
     * Slot of the element most recently returned, -1 before the first one; isInUse may also move
     * it forward over null slots.
     */
    private int index = -1;
    private boolean removable = false;
    
    protected void setOwner(ReusableBase newOwner) {
        sequence = (PooledObjectList)newOwner;
    }
    
    protected ReusableBase getOwner() {
        return sequence;
    }
    
    protected void clearOwner() {
        sequence = null;
    }
    
    protected void onAdd(int addIndex) {
    }
    
    /**
     * Only removal of the current slot matters: the element is gone, so reset, getKey and getSize
     * refuse until the next getValue; index itself does not move.
     */
    protected void onRemove(int removeIndex) {
        if (removeIndex == index)
            removable = false;
    }

    protected void resetCursor() {
        index = -1;
        removable = false;
    }

    /**
     * With no owner there is nothing to walk. Each null slot found is consumed by moving index
     * onto it; e.g. index 0, slots 1 and 2 null and slot 3 set leave index 2 and return true, so
     * getValue then reads slot 3.
     */
    public boolean isInUse() {
        if (sequence == null) return false;
        
        for (int newIndex = index+1;
                 newIndex < sequence.highWaterMark();
                 newIndex = index+1)
        {
            if (sequence.get(newIndex) != null)
            {
                return true;
            } else {
                index = newIndex;
            }
        }
        return false;
    }

    public Object getValue() {
        // After isInUse succeeds, slot index+1 holds an element, so the increment lands on it.
        if (!isInUse())
            throw new NoSuchElementException(decode(""));
        removable = true;
        index++;
        return sequence.get(index);
    }

    public boolean isClosed() {
        if (sequence == null) return false;
        
        return removable;
    }
    
    public Object getKey() {
        if (sequence == null)
            throw new NullPointerException(decode(""));
        // Valid only after getValue and before that slot is reset or removed, which is what
        // removable tracks.
        if (!removable)
            throw new IllegalStateException(decode(""));
        
        return sequence.get(index);
    }
    
    public int getSize() {
        if (sequence == null)
            throw new NullPointerException(decode(""));
        if (!removable)
            throw new IllegalStateException(decode(""));

        // Returns the current slot position, not an element count.
        return index;
    }

    public void reset() {
        if (sequence == null)
            throw new NullPointerException(decode(""));
        if (!removable)
            throw new IllegalStateException(decode(""));
        // removable is cleared before free, so a second reset on the same slot throws
        // IllegalStateException and does not free the slot twice.
        removable = false;
        sequence.free(index);
    }

    public static SequenceCursor obtain(PooledObjectList sequence) {
        SequenceCursor cursor = (SequenceCursor)pool.acquire();
        cursor.setOwner(sequence);
        return cursor;
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        // super.recycle runs first, then the fields return to their unbound starting values.
        super.recycle();
        sequence = null;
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
                case 0: key = 21; break;
                case 1: key = 77; break;
                case 2: key = 17; break;
                case 3: key = 103; break;
                default: key = 80; break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

    private static Class pooledClass;
}
