package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Releasable;

/**
 * Not synchronized.
 */
public class PooledObjectList extends ReusableBase {

// pool

    private static PooledInstanceFactory POOL;
    static {
            POOL = new PooledInstanceFactory(PooledObjectList.cachedClass != null ? PooledObjectList.cachedClass : (PooledObjectList.cachedClass = loadClass(decode(""))));
    }
    public static final int INITIAL_CAPACITY = 5;
    public static final int DEFAULT_SIZE = 5;
    public static final int MIN_GROWTH = 5;
    public static final int GROW_STEP = 5;

    protected Object[] elements = POOL.newObjectArray(INITIAL_CAPACITY);
    protected int size = 0;

    protected int[] freeSlots = POOL.newIntArray(DEFAULT_SIZE);
    protected int freeCount = 0;

    /**
     * Add an element to the array, reusing a freed slot if there is one.
     * The array grows by 5 slots at a time.
     */
    public int add(Object value) {

        if (value==null) throw new NullPointerException(decode(""));

        //no free slots : 
        if (freeCount==0) {
            ensureCapacity(1);
            elements[size] = value;
            notifyInserted(size);
            return size++;
        }

        //reuse a free slot
        int slot = freeSlots[--freeCount];
        elements[slot] = value;
        notifyInserted(slot);
        return slot;

    }

    /**
     * Reset the array so all elements are null.
     */
    public void clear() {
        for (int i=0; i<size; i++) {
            elements[i] = null;
        }
        size = 0;	//this means the capacity is maintained.
        freeCount = 0; //there are no free slots
        notifyReset();
    }

    /*
     * Returns true if this array contains the specified element.
     */
    public boolean contains(Object value) {
        if (value==null) return false;
        for (int i=0; i<size; i++) {
            if (elements[i]==null) continue;
            if (elements[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Returns true if this array equals another one.
     */
    public boolean equals(Object obj) {

        if (!(obj instanceof PooledObjectList)) return false;
        PooledObjectList a = (PooledObjectList) obj;
        if (a.size!=size) return false;
        for (int i=0; i<size; i++) {
            Object myObj = elements[i];
            Object yourObj = a.elements[i];
            if (myObj==null) {
                if (yourObj!=null) return false;
            } else if (!myObj.equals(yourObj)) {
                return false;
            }
        }
        return true;
    }

    /*
     * Returns an Object at a specific index.
     * Does not check for freed indexes.
     */
    public Object get(int index) {
        if (index<0 || index>=size) throw new ArrayIndexOutOfBoundsException(decode("")+index+decode(""));
        return elements[index];
    }

    /*
     * Returns the index of the first occurrence of the specified element in this list,
     * or -1 if this list does not contain the element.
     */
    public int indexOf(Object value) {
        for (int i=0; i<size; i++) {
            if (elements[i]==null) continue;
            if (elements[i].equals(value)) return i;
        }
        return -1;
    }

    /** 
     * Does the array have entries.
     */
    public boolean isEmpty() {
        return (size==freeCount);  //if these are the same, no entries exist.
    }

    public Poolable iterator() {
        SequenceCursor cursor = SequenceCursor.obtain(this);
        register(cursor);
        return cursor;
    }

    /*
     * Returns the index of the last occurrence of the specified element in this list,
     * or -1 if this list does not contain the element.
     */
    public int lastIndexOf(Object value) {
        for (int i=size-1; i>=0; i--) {
            if (elements[i]==null) continue;
            if (elements[i].equals(value)) return i;
        }
        return -1;
    }

    /**
     * Remove an object from a specific slot
     */
    public Object free(int slot) {
        Object removed = get(slot);
        if (freeCount>=freeSlots.length ) {
            int[] newFree =  POOL.newIntArray(freeCount+GROW_STEP);
            System.arraycopy(freeSlots, 0, newFree, 0, freeCount);
            POOL.releaseIntArray(freeSlots);
            freeSlots = newFree;
        }
        freeSlots[freeCount++] = slot; //each removal adds another free slot.
        elements[slot]=null;
        notifyRemoved(slot);
        return removed;
    }

    /*
     * Removes the first occurrence of the specified element in this list.
     */
    public boolean remove(Object value) {
        int index = indexOf(value);
        if (index==-1) return false;
        free(index);
        return true;
    }


    /*
     * Assigns an object at a specific slot
     */
    public Object set(int index, Object value) {
        if (value==null) throw new NullPointerException(decode(""));
        if (index<0) throw new ArrayIndexOutOfBoundsException(decode("")+index+decode(""));
        if (index>=size) {
            ensureCapacity(index-size+1);
            size = index+1;
        }
        Object old = get(index);
        if (old==null) {
            for (int i=0; i<freeCount; i++) {
                if (freeSlots[i]==index) {
                    freeSlots[i] = freeSlots[--freeCount]; //the slot is in use again
                    break;
                }
            }
        }
        elements[index] = value;
        return old;
    }

    /*
     * Returns the size of the array.
     */
    public int count() {
        return (size-freeCount);
    }

    public int highWaterMark() {
        return size;
    }

    /**
     * Delete all entries
     */
    public void deleteAll() {
        Poolable itr = iterator();
        while (itr.isInUse()) {
            Object obj = itr.getValue();
            if (obj instanceof Releasable) {
                itr.reset();
                ((Releasable) obj).delete();
            }
        }
        itr.delete();
        clear();
    }

//private

    /**
     * Ensure the table has room to hold a minimum 
     * number of additional elements
     */
    private void ensureCapacity(int minCapacity) {
        //if it fits, ignore
        if (size+minCapacity<=elements.length) return;

        Object[] newArray = POOL.newObjectArray(size+minCapacity+GROW_STEP);
        System.arraycopy(elements, 0, newArray, 0, size);
        POOL.releaseObjectArray(elements);
        elements = newArray;
    }

// For Poolable

    public static PooledObjectList obtain() {
        return (PooledObjectList) POOL.acquire();
    }

    /**
    * For Poolable
    */
    public void delete() {
        POOL.release(this);
    }

    /**
    * For Poolable
    */
    public void reuse() {
        super.reuse();
    }

    /**
    * For Poolable
    */
    public void recycle() {
        super.recycle();
        clear();
    }

//ENCRYPTION

    static Class loadClass(String className) {
        try {
           return Class.forName(className);
        } catch (ClassNotFoundException e) {
           throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decode(String s) {
        char c[] = s.toCharArray();
        int l = c.length;
        int i = 0;
        int j = l <= 1 ? 0 : 1;

        while (true) {
            if (j != 0) {
                if (i >= l) {
                    return new String(c);
                }
                j = 0;
                continue;
            }
            char[] buf = c;
            int pos = i;
            while (true) {
                char ch = buf[pos];
                int key;
                switch (i % 5) {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 121;
                        break;
                    case 2:
                        key = 28;
                        break;
                    case 3:
                        key = 88;
                        break;
                    default:
                        key = 113;
                        break;
                }
                buf[pos] = (char) (ch ^ key);
                i++;
                if (l != 0) {
                    j = 1;
                    break;
                }
                buf = c;
                pos = l;
            }
        }
    }

private static Class cachedClass; //forClass
}
