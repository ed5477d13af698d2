/*
 * Wraps a single float in an object taken from a pool, so the float can be stored where an Object
 * is needed. obtain acquires an instance and always sets its value, so a value left by an earlier
 * user never shows. delete hands the instance back to the pool, after which the caller should stop
 * using it, since a later obtain may return the same object.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Releasable;

/**
 * A simple, pooled float that can be put into collections and such.
 */

 public class PooledFloat implements Releasable {
    static private PooledInstanceFactory pool = new PooledInstanceFactory(PooledFloat.cachedClass != null
                    ? PooledFloat.cachedClass : (PooledFloat.cachedClass = loadClass(decodeString(""))));

    /**
     * The value is mutable and not cleared on delete, and only obtain or setValue change it.
     */
    private float value;

    public void setValue (float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    static public PooledFloat obtain (float value) {
        PooledFloat pooledFloat = (PooledFloat)pool.acquire();
        pooledFloat.setValue (value);
        return pooledFloat;
    }

    public void delete() {
        pool.release (this);
    }

/**
 * This field has no initializer, so the class resolved for pool during static initialisation
 * survives this declaration.
 */
static private Class cachedClass;

/**
 * Converts the checked lookup failure into an Error so it can be thrown from the static pool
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
        // The mask repeats every five characters, and applying the same XOR twice gives back the
        // original character.
        switch (index % 5) {
            case 0:  mask = 98; break;
            case 1:  mask = 56; break;
            case 2:  mask = 77; break;
            case 3:  mask = 50; break;
            default: mask = 20; break;
        }
        array[index] ^= mask;
        index++;
    } while (index < size);
    return new String (array);
}
} // end class PooledFloat
