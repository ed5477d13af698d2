/*
 * Pooled record describing one stored byte range for a ByteBuffer: it holds the owning buffer,
 * start/end positions, a length, a state code, prev/next links and a data array. obtainFor takes
 * an instance from the shared factory and binds it to its owner, and delete hands it back. reuse
 * and recycle split the reset work: reuse zeroes the counters for a fresh use, and recycle drops
 * every object reference.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class BufferSlot implements Recyclable
{
	/**
	 * The conditional reuses classCache once it is set, and otherwise loads the class by name and
	 * stores it before the factory is built.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(BufferSlot.classCache != null? BufferSlot.classCache : (BufferSlot.classCache = loadClass(decodeString(""))) );

	/**
	 * Only the owner is set here, and the counters come from whatever reuse left.
	 */
	static BufferSlot obtainFor(ByteBuffer aByteBuffer)
	{
		BufferSlot sl = (BufferSlot) pool.acquire();
		sl.owner = aByteBuffer;
		return sl;
	}
	
	public void delete()
	{
		pool.release(this);
	}
	
	// Instance-Variables
	public int length;
	ByteBuffer owner = null;
	int start, end;
	BufferSlot prev = null, next = null;
	byte[] data = null;
	int state;
	
	public void reuse()
	{
		length = 0;
		// A value of -1 marks start and end as not yet placed, unlike length, which starts at 0.
		start = end = -1;
		state = 0;
	}
	
	public BufferSlot()
	{}
	
	public void recycle()
	{
		// Clearing references lets the owner, neighbours and data be collected while this instance
		// sits idle in the pool.
		owner = null;
		prev = next = null;
		data = null;
	}

	public String toString()
	{
		return  decodeString("") + start + decodeString("") + end + decodeString("") + length + decodeString("") + state;
	}


    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

	private static String decodeString(String s)
	{
		char a[] = s.toCharArray();
		int len = a.length;
		int t = 0;

		// each char is XORed with a key chosen by its position modulo 5; at least one pass always runs
		do
		{
			switch(t%5)
			{
			case 0:
				a[t] ^= '*';
				break;
		
			case 1:
				a[t] ^= 1;
				break;
			
			case 2:
				a[t] ^= '\026';
				break;
			
			case 3:
				a[t] ^= '1';
				break;
		
			default:
				a[t] ^= 106;
				break;
			}
			t++;
		}
		while(t < len);
		return new String(a);
	}

	// Cached class object for the pool factory
	private static Class classCache;
}
