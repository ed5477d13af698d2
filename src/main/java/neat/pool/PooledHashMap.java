package neat.pool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import neat.system.PooledInstanceFactory;
import neat.system.Releasable;

/**
	A hashtable implemented as a pooled object.
	Keys are also kept in an order list, in the order they were first put.
	Neither keys nor values may be null.
*/

public class PooledHashMap extends ReusableBase {

// pool

    private static PooledInstanceFactory POOL;
    static {
            POOL = new PooledInstanceFactory(PooledHashMap.cachedClass != null ? PooledHashMap.cachedClass : (PooledHashMap.cachedClass = loadClass(decode(""))));
    }
    private PooledArrayList2 order;

    /**
     * The hash table data.
     */
    private transient HashEntry table[] = null;

    /**
     * The total number of entries in the hash table.
     */
    private transient int size;

    /**
     * Rehashes the table when count exceeds this threshold.
     */
    private int threshold;

    /**
     * The load factor for the hashtable.
     */
    private float loadFactor;

    /**
     * Returns a Cursor on this map.  Ordered based on previous
     * puts to this map.
     */
    public Poolable iterator() {
        NotifyingCursor c1 = NotifyingCursor.obtain(this, order);
        order.register(c1);
        return c1;
    }

    /**
     * Add/replace an entry.
     * The key is added to the order list only when it is new.
     */
    public Object remove(Object key, Object value) {
        Object old = put(key, value); //throws nullpointer if value is null
        if (old == null) order.add(key);
        return old;
    }

    /**
     * Remove an entry, returning the value attached.
     * @param key The key for the entry
     * @return The value removed, <code>null</code> if value was not present.
     */
    public Object removeValue(Object key) {
        Object old = deleteEntry(key);
        if (old != null) order.remove(key);
        return old;
    }

    /**
     * Remove the entry whose key equals this object, and delete the stored key.
     * Fast
     */
    public Object removeKey(Object key) {
        Object eKey = findKey(key);
        if (eKey == null) return null;
        Object old = deleteEntry(eKey);
        if (old != null) {
            order.remove(eKey);
            if (eKey instanceof Releasable) {
                ((Releasable) eKey).delete();
            }
        }
        return old;
    }

    /**
     * Remove an entry and delete both its stored key and its value.
     * Fast
     */
    public boolean removeEntry(Object key) {
        Object eKey = findKey(key);
        if (eKey == null) return false;
        Object old = deleteEntry(eKey);
        if (old != null) {
            order.remove(eKey);
            if (old instanceof Releasable) {
                ((Releasable) old).delete();
            }
            if (eKey instanceof Releasable) {
                ((Releasable) eKey).delete();
            }
        }
        return old != null;
    }

    /**
     * Delete all keys and values, then clear the map.
     * Slow
     */
    public void deleteAllValues() {
        Poolable mapCursor = iterator();
        while (mapCursor.isInUse()) {
            Object val = mapCursor.getValue();
            Object key = get(val);
            if (key instanceof Releasable) {
                ((Releasable)key).delete();
            }
            if (mapCursor.isClosed()) {
                mapCursor.reset();
            }
            if (val instanceof Releasable) {
                ((Releasable)val).delete();
            }
        }
        mapCursor.delete();
        clear();
    }

    /**
     * Delete all keys, then clear the map.
     * Slow
     */
    public void deleteAllKeys() {
        Poolable mapCursor = iterator();
        while (mapCursor.isInUse()) {
            Object val = mapCursor.getValue();
            mapCursor.reset();
            if (val instanceof Releasable) {
                ((Releasable)val).delete();
            }
        }
        mapCursor.delete();
        clear();
    }

    public static PooledHashMap obtain() {
        PooledHashMap map = (PooledHashMap) POOL.acquire();
        map.initDefault();
        return map;
    }

    public static PooledHashMap obtainWithCapacity(int capacity) {
        PooledHashMap map = (PooledHashMap) POOL.acquire();
        map.initTable(capacity, 0.75f);
        return map;
    }

    public static PooledHashMap obtainWithLoadFactor(int capacity, float loadFactor) {
        PooledHashMap map = (PooledHashMap) POOL.acquire();
        map.initTable(capacity,loadFactor);
        return map;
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
        order = PooledArrayList2.obtain();
    }

    /**
    * For Poolable
    */
    public void recycle() {
        super.recycle();
        clear(); //note that clear() removes elements on the order list
        order.delete();
        order = null;
    }


//private initialisation

    private void initTable(int capacity, float loadFactor) {
        if (capacity < 0) throw new IllegalArgumentException(
            decode("")+capacity);
        if (loadFactor <= 0.0) throw new IllegalArgumentException( 
            decode("")+loadFactor);
        if (capacity==0) capacity = 1;
        this.loadFactor = loadFactor;
        if (table == null) {
            table = new HashEntry[capacity];
        } else if (table.length < capacity) {
            table = new HashEntry[capacity];
        } else {
            capacity = table.length;
        }
        threshold = (int)(capacity * loadFactor);
    }

    private void initWithCapacity(int initialCapacity) {
        initTable(initialCapacity, 0.75f);
    }

    private void initDefault() {
        initTable(101, 0.75f);
    }

// public methods

    /**
     * Returns the number of keys in this hashtable.
     *
     * @return  the number of keys in this hashtable.
     */
    public int size() {
        return size;
    }

    /**
     * Tests if this hashtable maps no keys to values.
     *
     * @return  <code>true</code> if this hashtable maps no keys to values;
     *          <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return (size == 0);
    }

    /**
     * Returns a key in this hashtable for which the specified value is the
     * the value object.
     * <p>
     * Slow.
     * @param   value   a value of type <code>Object</code>.
     * @return  a key for which the specified value is the
     *          value object of; <code>null</code> if the value is
     *          <code>null</code> or not present.
     */
    public Object getKeyForValue(Object value) {

        if (value==null) return null;

        HashEntry tab[] = table;
        for (int i = tab.length ; i-- > 0 ;) {
            for (HashEntry e = tab[i] ; e != null ; e = e.next) {
                if (e.value.equals(value)) {
                    return e.key;
                }
            }
        }
        return null;
    }


    /**
     * Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the <code>hasKey</code>
     * method.
     * <p>
     * Slow.
     * @param value a value to search for.
     * @return  <code>true</code> if some key maps to the
     *          <code>value</code> argument in this hashtable as
     *          determined by the <tt>equals</tt> method;
     *          <code>false</code> otherwise.
     * @exception  NullPointerException  if the value is <code>null</code>.
     */
    public boolean containsKey(Object value) {
        if (value==null) throw new NullPointerException();

        HashEntry tab[] = table;
        for (int i = tab.length ; i-- > 0 ;) {
            for (HashEntry e = tab[i] ; e != null ; e = e.next) {
                if (e.value.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the <code>hasKey</code>
     * method.
     * @param value a value to search for.
     * @return  <code>true</code> if some key maps to the
     *          <code>value</code> argument in this hashtable as
     *          determined by the <tt>equals</tt> method;
     *          <code>false</code> otherwise.
     * @exception  NullPointerException  if the value is <code>null</code>.
     */
    public boolean contains(Object value) {
        return containsKey(value);
    }


    /**
     * Tests if the specified object is a key in this hashtable.  The
     * object is tested using the equals method.
     * @param   key   possible key.
     * @return  <code>true</code> if the specified key is in this hashtable
     *          <code>false</code> otherwise.
     * @see     java.lang.Object#equals
     */
    public boolean hasKey(Object key) {
        return (findEntry(key) != null);
    }

    /**
     * Returns the value to which the key is mapped in this hashtable.
     *
     * @param key A key, not necessarily in the hashtable
     * @return  the value to which the key is mapped in this hashtable;
     *          <code>null</code> if the key is not mapped to any value.
     */
    public Object get(Object key) {
        HashEntry e = findEntry(key);
        if (e != null) return e.value;
        return null;
    }

    /**
     * Rehashes the contents of the hashtable into a hashtable with a
     * larger capacity. This method is called automatically when the
     * number of keys in the hashtable exceeds this hashtable's capacity
     * and load factor.
     */
    protected void rehash() {
        int oldCapacity = table.length;
        HashEntry oldMap[] = table;

        int newCapacity = oldCapacity * 2 + 1;
        HashEntry newMap[] = new HashEntry[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        table = newMap;

        for (int i = oldCapacity ; i-- > 0 ;) {
            for (HashEntry old = oldMap[i] ; old != null ; ) {
                HashEntry e = old;
                old = old.next;

                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

// private methods

    /** 
     * Fast lookup of the internal hash entry for a key.
     * @param key The entity reference key.
     */
    private HashEntry findEntry(Object key) {

        HashEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (HashEntry e = tab[index] ; e != null ; e = e.next) {
            if ((e.hash == hash)) {
                if (e.key == key) {
                    return e;
                } else if (e.key.equals(key)) {
                      return e;
                }
            }
        }
        return null;  
    }

    /**
    * Lookup of the stored key that equals the given key.
    * Not Synchronized.
    *
    * @param	key	The searchkey
    * @return	The stored key, <code>null</code> if not present.
    */
    private Object findKey(Object key) {
        HashEntry e = findEntry(key);
        if (e == null) return null;
        return e.key; 
    }

    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable. The key cannot be
     * <code>null</code>.
     * <p>
     * The value can be retrieved by calling the <code>get</code> method
     * with the given key.
     * @param   key     The key
     * @param   value   The value to be associated with the key.
     *             <code>null</code> → throw nullpointer
     * @return  the previous value of the specified key in this hashtable, or
     * 	            <code>null</code> if it did not have one.
     */
    Object put(Object key, Object value) {

        if (value==null) throw new NullPointerException();

        HashEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (HashEntry e = tab[index] ; e != null ; e = e.next) {
            if ((e.hash == hash) && ((e.key == key) || (e.key.equals(key)))) {
                Object old = e.value;
                e.value = value;
               	return old;
            }
        }

        if (size >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            tab = table;
            index = (hash & 0x7FFFFFFF) % tab.length;
        }

        // Creates the entry 
        tab[index] = HashEntry.obtain(hash, key, value, tab[index]);
        size++;
        return null;
    }

    /**
     * Remove an entry for a <em>key</em> from the internal hash table.
     * Not synchronized.
     * @param	key	The searchkey.
     * @return	The value removed, <code>null</code> if value was not present.
     */
    Object deleteEntry(Object key) {

        HashEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        HashEntry prev = null;
        for (HashEntry e = tab[index] ; e != null ; e = e.next) {
            if ((e.hash == hash) && ((e.key == key) || (e.key.equals(key)))) {
                if (prev != null) {
                    prev.next = e.next;
                } else {									
                    tab[index] = e.next;
                }
                size--;
                Object val = e.value;
                e.delete(); //back to the pool
                return val;	
            }
            prev = e;
        }
        return null;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public void clear() {
        HashEntry tab[] = table;
        HashEntry next;
        for (int index = tab.length; --index >= 0; ) {

            for (HashEntry e = tab[index]; e != null; e = next) {
                next = e.next;
                e.delete();
            }
            tab[index] = null;
        }
        size = 0;
        order.clear();
    }


    /**
     * Returns an empty string.
     */
    public String toString() {
        int max = size() - 1;
        StringBuffer buf = new StringBuffer();

        return buf.toString();
    }

    /**
     * A map is only equal to itself.
     *
     * @param obj object to be compared for equality with this hashtable.
     * @return true if the specified Object is this Map.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        return false;
    }

    /**
     * Returns the sum of the hash codes of the keys.
     */
    public int hashCode() {
        int hcode = 0;
        Poolable itr = iterator();
        while (itr.isInUse()) {
            hcode += itr.getValue().hashCode();
        }
        itr.delete();
        return hcode;
    }

    /**
     * Save the state of the Hashtable to a stream (i.e., serialize it).
     * @serialData The <i>capacity</i> of the Hashtable (the length of the
     * 		bucket array) is emitted (int), followed  by the
     * 		<i>size</i> of the Hashtable (the number of key-value
     * 		mappings), followed by the key (Object) and value (Object)
     * 		pairs.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException
        {
            // Write out element count, and any hidden stuff
        s.defaultWriteObject();

            // Write out bucket array length
        s.writeInt(table.length);

            // Write out element count
        s.writeInt(size);

            // Write out keys and values (alternating)
        for (int index = table.length-1; index >= 0; index--) {
            HashEntry entry = table[index];

            while (entry != null) {
                s.writeObject(entry.key);
                s.writeObject(entry.value);
                entry = entry.next;
            }
        }
    }

    /**
     * Reconstitute the Hashtable from a stream (i.e., deserialize it).
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
        {
            // Read in element count, and any hidden stuff
            s.defaultReadObject();

	    // Read in bucket array length
            int buckets = s.readInt();	

            // Read in element count
            int elements = s.readInt();

            // Compute new size with a bit of room 5% to grow
            int newsize = (int)(elements * loadFactor) + (elements / 20) + 3;
            if (newsize > elements && (newsize & 1) == 0)
                newsize--;
            
            if (buckets > 0 && newsize > buckets)
                newsize = buckets;

            // Create new entry array using proper size
            this.table = new HashEntry[newsize];	

            // Read in keys and values
            this.size = 0;
            while (elements > 0) {
                Object key = s.readObject();
                Object value = s.readObject();
                put(key, value);
                elements--;
            }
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
                        key = 23;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 46;
                        break;
                    default:
                        key = 66;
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
