/*
 * Provides pooled entries for a chained hash table. obtain takes an instance from the pool and
 * fills its hash, key, value and next link through init, and delete returns it to the pool.
 * recycle clears the references an entry holds. The fields are package-private, so classes in this
 * package can read and relink chains directly. Equality looks at key and value only, while
 * hashCode mixes the stored hash with the value's hash.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * A pooled hash table entry holding a hash, a key, a value and the next
 * entry in the same chain.
 */

public class HashEntry implements Recyclable {
    static private PooledInstanceFactory pool = new PooledInstanceFactory(HashEntry.cachedClass != null
                    ? HashEntry.cachedClass : (HashEntry.cachedClass = loadClass(decodeString(""))));

    /**
     * This is the hash that init stores, not one recomputed from key, and the fields are non-final
     * so callers in the package can relink next.
     */
    int hash;
    Object key = null;
    Object value = null;
    HashEntry next = null;

    /**
     * The entry comes from the pool and is filled before it is returned, so no field keeps a value
     * from an earlier user.
     */
    static HashEntry obtain (
                int hash, Object key, Object value, HashEntry next
            ) {
        HashEntry pooled = (HashEntry)pool.acquire();
        pooled.init (hash, key, value, next);
        return pooled;
    }

    public void delete() {
        pool.release (this);
    }

    public void reuse() {
        // nothing to do
    }

    /**
     * Drops the key, value and chain references so an entry resting in the pool keeps none of them
     * reachable. hash is left in place and is overwritten by the next init.
     */
    public void recycle() {
        key = value = null;
        next = null;
    }

    protected void init (
                int hash, Object key, Object value, HashEntry next
            ) {
        this.hash = hash;
        this.key = key;
        this.value = value;
        this.next = next;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Rejects null, so this method never stores a null value, and returns the previous value,
     * which may be null if init stored one.
     */
    public Object setValue (Object object) {
        if (object == null)
            throw new NullPointerException();

        Object oldValue = value;

        value = object;
        return oldValue;
    }

    /**
     * Compares key and value with null-aware equality. hash and next play no part, so entries from
     * different chains can be equal.
     */
    public boolean equals (Object o) {
        if (!(o instanceof HashEntry))
          return false;

        HashEntry e = (HashEntry)o;

        return (key == null
                    ? e.getKey() == null : key.equals (e.getKey()))
            && (value == null
                    ? e.getValue() == null : value.equals (e.getValue()));
    }

    /**
     * Uses the stored hash instead of key.hashCode(). For example, hash 5 with a value whose
     * hashCode is 3 gives 5 ^ 3 = 6, and a null value leaves the hash unchanged.
     */
    public int hashCode() {
      return hash ^ (value == null ? 0 : value.hashCode());
    }

    public String toString() {
        return key.toString() + "" + value.toString();
    }

static private Class cachedClass;

/**
 * Turns the checked lookup failure into an Error so it can be raised from the static pool
 * initializer.
 */
static Class loadClass (String name) {
    try { return Class.forName (name); }
    catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError (e.getMessage());
    }
}

// Reverses the XOR masking of string constants; the first character is always decoded
static private String decodeString (String marker) {
    char[] array = marker.toCharArray();
    int size = array.length;
    int index = 0;
    do {
        int mask;
        switch (index % 5) {
            case 0:  mask = 42; break;
            case 1:  mask = 70; break;
            case 2:  mask = 54; break;
            case 3:  mask = 97; break;
            default: mask = 96; break;
        }
        array[index] ^= mask;
        index++;
    } while (index < size);
    return new String (array);
}
} // end class HashEntry
