/*
 * Supplies a cursor with no elements. getValue, getKey, getSize and reset all throw
 * NoSuchElementException, while isInUse and isClosed report false. Instances come either from the
 * shared INSTANCE, built directly with new, or from the pool through obtain. delete gives back
 * only pooled instances, so releasing INSTANCE does nothing. The pool's class is resolved by name
 * through loadClass and kept in cachedClass during static initialisation.
 */
package neat.pool;

import java.util.NoSuchElementException;
import neat.system.PooledInstanceFactory;
import neat.system.Releasable;

/**
 * A cursor without any elements; INSTANCE is a shared instance that is
 * never returned to the pool.
 */

public class EmptyCursor implements Poolable, Releasable {
    static private PooledInstanceFactory pool = new PooledInstanceFactory(EmptyCursor.cachedClass != null
                    ? EmptyCursor.cachedClass : (EmptyCursor.cachedClass = loadClass(decodeString(""))));

    /**
     * Built with new rather than taken from the pool, so delete recognises it by identity and
     * never hands it to the pool.
     */
    static public final Poolable INSTANCE = new EmptyCursor();

    public boolean isInUse() {
        return false;
    }

    public Object getValue() {
        throw new NoSuchElementException (decodeString(""));
    }

    public boolean isClosed() {
        return false;
    }

    public Object getKey() {
        throw new NoSuchElementException (decodeString(""));
    }

    public int getSize() {
        throw new NoSuchElementException (decodeString(""));
    }

    public void reset() {
        throw new NoSuchElementException (decodeString(""));
    }

    /**
     * The result is a pooled object, so a caller should drop its reference after delete, because a
     * later obtain may hand the same object out again.
     */
    static public EmptyCursor obtain() {
        return (EmptyCursor)pool.acquire();
    }

    public void delete() {
        if (this != INSTANCE)
            pool.release (this);
    }

    /**
     * This field has no initializer, so the value stored while pool was being initialised above is
     * not overwritten when static initialisation reaches this declaration.
     */
    static private Class cachedClass;

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the call
     * can sit in a static field initializer, which cannot throw checked exceptions.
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
            // The mask cycles through five values by character position, and XORing with the same
            // mask twice restores a character.
            switch (index % 5) {
                case 0:  mask = 9; break;
                case 1:  mask = 84; break;
                case 2:  mask = 93; break;
                case 3:  mask = 125; break;
                default: mask = 75; break;
            }
            array[index] ^= mask;
            index++;
        } while (index < size);
        return new String (array);
    }
}
