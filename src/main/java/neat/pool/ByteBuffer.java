/*
 * Byte storage handle whose bytes live in one static BlockCache shared by every ByteBuffer, and
 * each handle reaches its bytes only through its BufferSlot node. wrap takes a handle from the
 * pool and writes the given range into the cache. read obtains the data from the cache and release
 * hands it back. reuse creates the cache entry and recycle removes it, so node is non-null only
 * between those two calls. clearPool flushes the shared cache for all handles at once. Each trace
 * print is guarded by the constant debug flag.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class ByteBuffer implements Recyclable
{ 
	public static final boolean debug = false;
    /**
     * Because true & debug is just debug, this flag always has the same value as debug.
     */
    public static final boolean traceEnabled = true & debug;

    /**
     * A single cache instance serves every handle, so its contents are shared state across all
     * ByteBuffers.
     */
    private static BlockCache chunks = new BlockCache(20000);

	private static PooledInstanceFactory pool = new PooledInstanceFactory(ByteBuffer.classCache != null? ByteBuffer.classCache : (ByteBuffer.classCache = loadClass(decodeString(""))) );

	private BufferSlot node = null;

	/**
	 * The length is read from the slot kept in the cache, because the handle keeps no size of its
	 * own.
	 */
	public int size()
	{
		return node.length;
	}
	
	public void write(byte[] aArray, int aStart, int aLength)
	{
		chunks.writeBytes(node,aArray, aStart, aLength);
	}
	
	/**
	 * The returned array comes from the cache through the slot, and release is the matching call
	 * that gives it back.
	 */
	public byte[] read()
	{
		if (debug) System.err.println(decodeString("") + node + decodeString(""));
		byte[] lData = chunks.acquireData(node);
		if (debug) System.err.println(decodeString("") + node + decodeString("") + lData);
		return lData;
	}
	
	public void release()
	{
		
		if (debug) System.err.println(decodeString("") + node + decodeString("") + node.data);
		chunks.releaseData(node);
		
		if (debug) System.err.println(decodeString("") + node + decodeString("") + node.state);
	}
	
	static ByteBuffer wrap(byte[] aBuffer, int aStart, int aLength)
	{
		if (debug) System.err.println(decodeString("") + aBuffer + decodeString("") + aStart + decodeString("") + aLength);
		// The handle's node comes from reuse, so the write below targets the cache entry made for
		// this handle.
		ByteBuffer buff = (ByteBuffer) pool.acquire();
		if (debug) System.err.println(decodeString("") + buff.node + decodeString(""));
		
		buff.write(aBuffer, aStart, aLength);
		
		if (debug) System.err.println(decodeString("") + buff.node + decodeString(""));
		
		return buff;
	}
	
	public void delete()
	{
		if (debug) System.err.println(decodeString("") + node + decodeString(""));
		pool.release(this);
	}
	
	public ByteBuffer()
	{
		
	}
	
	public void reuse()
	{
		// The entry is registered with this handle as its owner, which gives the slot a back
		// reference to the buffer.
		node = chunks.createEntry(this);	
	}
	
	public void recycle()
	{
		// The entry is removed from the shared cache before node is cleared, because after that
		// the handle has no path to it.
		chunks.removeEntry(node);
		node = null;
	}
	
	/**
	 * This flushes the cache that every ByteBuffer shares, not just the entries of one handle.
	 */
	public static void clearPool()
	{
		chunks.flush();
	}
	

public static void main(String[] args)
{
	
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
				a[t] ^= 'p';
				break;
		
			case 1:
				a[t] ^= 18;
				break;
			
			case 2:
				a[t] ^= '^';
				break;
			
			case 3:
				a[t] ^= 'j';
				break;
		
			default:
				a[t] ^= 21;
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
