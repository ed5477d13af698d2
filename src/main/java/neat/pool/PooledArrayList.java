/*
 * A growable list backed by a pooled Object array, where removal leaves a null hole and does not
 * shift later elements, so add fills the lowest hole before growing. size is the slot count
 * including holes, while count() tallies only non-null slots. Changes reach registered cursors
 * through ReusableBase: removeAt calls notifyRemoved, clear calls notifyReset, and iterator
 * registers the ListCursor it returns. Instances come from a pool through obtain and go back
 * through delete, with reuse and recycle resetting state around each use.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Releasable;

public class PooledArrayList
extends ReusableBase
{
    
    private static PooledInstanceFactory pool
     = new PooledInstanceFactory(
        PooledArrayList.pooledClass != null
        ? PooledArrayList.pooledClass
        : (PooledArrayList.pooledClass = loadClass(decode("")))
       );
    
    public static final int DEFAULT_SIZE = 5;
    public static final int INITIAL_SIZE = DEFAULT_SIZE;
    /**
     * Starts with five slots taken from the pool; ensureCapacity swaps in a larger pooled array
     * when needed.
     */
    protected Object [] elements = pool.newObjectArray(INITIAL_SIZE);
    protected int size = 0;
    
    /**
     * Nulls the live slots but leaves size unchanged, so afterwards every slot is a hole and
     * count() is 0; registered cursors are then reset to the start.
     */
    public void clear() {
        for (int i = 0; i < size; i++)
            elements[i] = null;
        notifyReset();
    }
    
    public boolean contains(Object object)
    {
        // A null argument never matches, because holes are null and must not count as members.
        if (object == null) return false;
        for (int i = 0; i < size; i++) {
            if (elements[i] != null && elements[i].equals(object))
                return true;
        }
        return false;
    }

    /**
     * Equal when both lists have the same size and the same element or hole at each position;
     * capacity and registered cursors are ignored.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof PooledArrayList)) return false;
        PooledArrayList other = (PooledArrayList)o;
        if (other.size != size) return false;
        
        for (int i = 0; i < size; i++) {
            Object thisObject = elements[i];
            Object otherObject = other.elements[i];
            if (thisObject == null) {
                if (otherObject != null) return false;
            } else {
                if (!thisObject.equals(otherObject)) return false;
            }
        }
        return true;
    }
    
    public Object get(int index)
    {
        // Only the size bound is checked, so reading a hole returns null instead of throwing.
        if (index < 0 || index >= size)
            throw new ArrayIndexOutOfBoundsException(
              decode("")+index+decode(""));
        return elements[index];
    }
    
    public int indexOf(Object object)
    {
        for (int i = 0; i < size; i++) {
            if (elements[i] != null && elements[i].equals(object))
                return i;
        }
        return -1;
    }

    public Poolable iterator() {
        ListCursor cursor = ListCursor.obtain(this);
        // Registering the cursor means removeAt and clear notify it, so its position stays
        // consistent with the array.
        register(cursor);
        return cursor;
    }

    public int lastIndexOf(Object object)
    {
        for (int i = size-1; i >= 0; i--) {
            if (elements[i] != null && elements[i].equals(object))
                return i;
        }
        return -1;
    }

    public Object removeAt(int index) {
        Object ret = get(index);
        // The slot becomes a hole and nothing shifts, so the indexes of other elements stay valid.
        elements[index] = null;
        notifyRemoved(index);
        return ret;
    }

    public boolean remove(Object object) {
        int index = indexOf(object);
        if (index == -1) return false;
        
        removeAt(index);
        return true;
    }

    public Object set(int index, Object object)
    {
        // A null value is rejected because a null slot would read as a hole.
        if (object == null)
            throw new NullPointerException(decode(""));
        if (index < 0)
            throw new ArrayIndexOutOfBoundsException(
              decode("")+index+decode(""));
        
        // Setting past the end extends size to index+1; e.g. size 2 and set(5, x) calls
        // ensureCapacity(4) and gives size 6, with slots 2 to 4 not initialized.
        if (index >= size) {
            // increase size but don't initialize
            ensureCapacity(index+1-size);
            size = index+1;
        }
        
        // Read after size is extended, so get accepts the index and returns the slot's previous
        // content.
        Object ret = get(index);
        
        elements[index] = object;
        
        return ret;
    }

    public int add(Object object)
    {
        if (object == null)
            throw new NullPointerException(decode(""));
        
        // Finds the first hole below size; e.g. slots [a, null, c] make add return 1 without
        // growing, while a list with no holes appends at index size.
        int index = 0;
        for (index = 0;
             index < size && elements[index] != null;
             index++
            );
        
        if (index >= size) {
            // increase size but don't initialize
            ensureCapacity(index+1-size);
            size = index+1;
        }
        
        elements[index] = object;
        
        return index;
    }

    /**
     * Visits every slot, so the cost grows with size, not with the number of elements.
     */
    public int count()
    {
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (elements[i] != null) {
                count++;
            }
        }
        return count;
    }
    
    public void setSize(int newSize) {
        if (newSize < 0)
            throw new ArrayIndexOutOfBoundsException(
              decode("")
              +newSize
              +decode("")
            );
        if (newSize == size)
            return;
        // Shrinking nulls the cut slots so their references can be collected; growing only ensures
        // capacity and leaves the new slots uninitialized.
        if (newSize <= size) {
            // clear object references for garbage collection
            for (int i = newSize; i < size; i++) {
                elements[i] = null;
            }
        } else {
            ensureCapacity(newSize - size);
        }
        size = newSize;
    }

    public int size()
    {
        return size;
    }

    /**
     * Each Releasable element is deleted during the walk; the walking cursor is deleted only after
     * the loop, and clear then nulls the slots and resets the other cursors.
     */
    public void deleteAll() {
        // delete releasable elements
        Poolable it;
        for (it = iterator();
             it.isInUse();
             )
        {
            Object value = it.getValue();
            if (value instanceof Releasable) {
                ((Releasable)value).delete();
            }
        }
        it.delete();
        clear();
    }
    
    /**
     * increase counts slots to add past size, and five slots of slack are added on top; e.g. size
     * 5, increase 1 and length 5 fail the check and yield a length-11 array. Only the first size
     * slots are copied, and the old array goes back to the pool.
     */
    private void ensureCapacity(int increase)
    {
        if (size + increase <= elements.length)
            return;
        Object [] temp = pool.newObjectArray(
         size + increase + DEFAULT_SIZE);
        
        // copy into new array
        System.arraycopy(elements, 0, temp, 0, size);
        
        // clean up old array
        pool.releaseObjectArray(elements);
        
        // hook up new array
        elements = temp;
    }

    public static PooledArrayList obtain()
    {
        return (PooledArrayList)pool.acquire();
    }
    
    public void delete()
    {
        pool.release(this);
    }
    
    /**
     * Only size is zeroed; clearing the slots is left to recycle.
     */
    public void reuse() {
        super.reuse();
        size = 0;
    }
    
    public void recycle() {
        // super.recycle drops the listener list first, so the notifyReset inside clear finds no
        // cursors to reset.
        super.recycle();
        clear();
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
                case 0: key = 6; break;
                case 1: key = 110; break;
                case 2: key = 92; break;
                case 3: key = 112; break;
                default: key = 64; break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

    private static Class pooledClass;
}
