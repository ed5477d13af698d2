package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Releasable;

/**
 * Not synchronized.
 */
public class PooledArrayList2 extends ReusableBase {

// pool

    private static PooledInstanceFactory POOL;
    static {
            POOL = new PooledInstanceFactory(PooledArrayList2.cachedClass != null ? PooledArrayList2.cachedClass : (PooledArrayList2.cachedClass = loadClass(decode(""))));
    }
    public static final int INITIAL_CAPACITY = 5;
    public static final int DEFAULT_SIZE = 5;

    protected Object[] elements = POOL.newObjectArray(INITIAL_CAPACITY);
    protected int size = 0;

    /**
     * Add an element to the end of the array.
     * The array grows by 5 slots at a time.
     */
    public void add(Object value) {
        if (value==null) throw new NullPointerException(decode(""));
        ensureCapacity(1);
        elements[size++] = value;
        notifyInserted(size-1);
    }

    public void insert(int index, Object value) {
        if (value==null) throw new NullPointerException(decode(""));
        ensureCapacity(1);
        for (int i=size-1; i>=index; i-- ) {
            elements[i+1] = elements[i];
        }
        elements[index] = value;
        size++;
        notifyInserted(index);
    }

    /**
     * Reset the array so all elements are null.
     */
    public void clear() {
        for (int i=0; i<size; i++) {
            elements[i] = null;
        }
        size = 0;	//this means the capacity is maintained.
        notifyReset();
    }

    /*
     * Returns true if this array contains the specified element.
     */
    public boolean contains(Object value) {
        for (int i=0; i<size; i++) {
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

        if (!(obj instanceof PooledArrayList2)) return false;
        PooledArrayList2 a = (PooledArrayList2) obj;
        if (a.size!=size) return false;
        for (int i=0; i<size; i++) {
            if (!elements[i].equals(a.elements[i])) return false;
        }
        return true;
    }

    public Object get(int index) {
        return elements[index];
    }

    public Object peek() {
        if (size==0) return null;
        return elements[size-1];
    }

    /*
     * Returns the index of the first occurrence of the specified element in this list,
     * or -1 if this list does not contain the element.
     */
    public int indexOf(Object value) {
        for (int i=0; i<size; i++) {
            if (elements[i].equals(value)) return i;
        }
        return -1;
    }

    /** 
     * Does the array have entries.
     */
    public boolean isEmpty() {
        return (size==0);
    }

    public Poolable iterator() {
        ForwardCursor cursor = ForwardCursor.obtain(this);
        register(cursor);
        return cursor;
    }

    /*
     * Returns the index of the last occurrence of the specified element in this list,
     * or -1 if this list does not contain the element.
     */
    public int lastIndexOf(Object value) {
        for (int i=size-1; i>=0; i--) {
            if (elements[i].equals(value)) return i;
        }
        return -1;
    }


    /*
     * Removes the element at the specified position in this list.
     */
    public Object removeAt(int index) {
        if (index<0 || index>=size) throw new ArrayIndexOutOfBoundsException(decode("")+index+decode(""));
        size--;
        Object removed = elements[index];
        for (int i=index; i<size; i++) {
            elements[i] = elements[i+1];
        }
        elements[size] = null;
        notifyRemoved(index);
        return removed;
    }

    /*
     * Removes the last element in this list.
     */
    public Object removeLast() {
        if (size==0) return null;
        return removeAt(size-1);
    }

    /*
     * Removes the last element in this list.
     */
    public Object pop() {
        if (size==0) return null;
        return removeAt(size-1);
    }


    /*
     * Removes the first occurrence of the specified element in this list.
     */
    public boolean remove(Object value) {
        int index = indexOf(value);
        if (index==-1) return false;
        removeAt(index);
        return true;
    }


    /*
     * Assigns an object at a specific slot
     */
    public Object set(int index, Object value) {
        if (value==null) throw new NullPointerException(decode(""));
        Object old = get(index);
        elements[index] = value;
        return old;
    }

    /*
     * Returns the size of the array.
     */
    public int count() {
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

    /*
     * Removes the first occurrence of the specified element in this list
     * and deletes it.
     */
    public boolean removeAndDelete(Object value) {
        int index = indexOf(value);
        if (index==-1) return false;
        Object old = removeAt(index);
        if (old instanceof Releasable) {
            ((Releasable) old).delete();
        }
        return true;
    }


//private

    /**
     * Ensure the array has room to hold a minimum 
     * number of additional elements
     */
    private void ensureCapacity(int minCapacity) {
        //if it fits, ignore
        if (size+minCapacity<=elements.length) return;

        Object[] newArray = POOL.newObjectArray(size+minCapacity+5);
        System.arraycopy(elements, 0, newArray, 0, size);
        POOL.releaseObjectArray(elements);
        elements=newArray;       
    }

// For Poolable

    public static PooledArrayList2 obtain() {
        return (PooledArrayList2) POOL.acquire();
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
                        key = 1;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 37;
                        break;
                    default:
                        key = 61;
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
