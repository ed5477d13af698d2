/*
 * A ForwardCursor whose reset, the step that would remove the current element, always throws a
 * RuntimeException, so it can walk a list but not change it. obtainReadOnly takes an instance from
 * this class's own pool and binds the list, and delete returns the instance to that pool.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;

public class ReadOnlyCursor
extends ForwardCursor
{
    private static PooledInstanceFactory pool
     = new PooledInstanceFactory(ReadOnlyCursor.pooledClass != null
     ? ReadOnlyCursor.pooledClass
     : (ReadOnlyCursor.pooledClass = loadCursorClass(decode(""))) 
    );
    
    /**
     * Throws whatever the cursor's state, and leaves the list and the cursor position unchanged.
     */
    public void reset() {
        throw new RuntimeException(decode(""));
    }

    public static ReadOnlyCursor obtainReadOnly(PooledArrayList2 list) {
        // Draws from this class's pool, not ForwardCursor's, and does not register the cursor with
        // the list.
        ReadOnlyCursor cursor = (ReadOnlyCursor)pool.acquire();
        cursor.setOwner(list);
        return cursor;
    }

    public void delete() {
        pool.release(this);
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
                case 1: key = 96; break;
                case 2: key = 43; break;
                case 3: key = 87; break;
                default: key = 99; break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

    private static Class pooledClass;
}
