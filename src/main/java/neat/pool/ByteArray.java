/*
 * Pooled holder for a single byte array. allocate takes an instance from the shared factory and
 * gives it a new array of the requested size, and delete returns the instance. recycle drops the
 * array so a pooled instance never keeps old bytes reachable, and reuse has nothing left to reset.
 * The pool factory is built from a class looked up by name and cached in classCache.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class ByteArray implements Recyclable
{
	
	// Object pool
	private static PooledInstanceFactory pool = new PooledInstanceFactory(ByteArray.classCache != null? ByteArray.classCache : (ByteArray.classCache = ByteArray.loadClass(ByteArray.decodeString(""))) );

	/**
	 * A new array is created on every call, so no contents carry over from an earlier use, and a
	 * negative aSize throws NegativeArraySizeException.
	 */
	static ByteArray allocate(int aSize)
	{
		ByteArray allocated = (ByteArray) pool.acquire();
		allocated.bytes = new byte [aSize];
		return allocated;
	}

	// Instance-Variables
	byte[] bytes = null;

	public void delete()
	{
		pool.release(this);
	}
	
	/**
	 * Empty because allocate always replaces bytes, so there is no per-use state to reset here.
	 */
	public void reuse()
	{
		
	}
	
	public ByteArray()
	{
		
	}

	public void recycle()
	{
		bytes = null;
	}

    /**
     * Turns the checked ClassNotFoundException into an unchecked error so that this method can run
     * inside a static field initializer.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

	private static String decodeString(String aString)
	{
		char chars[] = aString.toCharArray();

		int k = 0; 
		// each char is XORed with a key chosen by its position modulo 5; at least one pass always runs
        do
        {
            switch (k % 5)
            {
	            case 0:
	            	chars[k] = (char) (chars[k] ^ 0x0015);
	            	break;
	            case 1:
	            	chars[k] = (char) (chars[k] ^ 0x0073);
	            	break;
	            case 2:
	            	chars[k] = (char) (chars[k] ^ 0x0017);
	            	break;
	            case 3:
	            	chars[k] = (char) (chars[k] ^ 0x0078);
	            	break;
	            default:
	            	chars[k] = (char) (chars[k] ^ 0x0001);
	            	break; 
            }
            k++;
        }
        while (k < chars.length);
        return new String(chars);
	}

    // Cached class object for the pool factory
    private static Class classCache;

}
