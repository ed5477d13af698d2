/*
 * A pooled position object that owns a text buffer and a PooledDefaults draw state through public
 * fields. Instances come from a pool built on a class resolved by name. newShadow and obtain both
 * acquire from that pool, and newShadow returns the instance typed as a loader Member. recycle
 * deletes both owned objects before the base class clears its own state, so anything placed in
 * these fields becomes this object's to release.
 */
package neat.system.graphics;

import neat.pool.TextBuffer;

public class PooledShadow
	extends AbstractPosition
{

	public static neat.loader.Member newShadow()
	{
		return (neat.loader.Member) pool.acquire();
	}

	private static neat.system.PooledInstanceFactory pool = new neat.system.PooledInstanceFactory(PooledShadow.loadedClass != null ? PooledShadow.loadedClass : (PooledShadow.loadedClass = loadClass(decryptString("")))); // pooled object provider
	public static PooledShadow obtain()
	{
		return (PooledShadow) pool.acquire();
	}
	public TextBuffer bufferData = null;
	public PooledDefaults drawState = null;
	private static Class loadedClass;

	public void reuse()
	{
		super.reuse();
	}

	public void release()
	{
		pool.release(this);
	}

	public void recycle()
	{
		// Each field is null-checked and then reset to null, so recycling with nothing attached,
		// or recycling again, deletes nothing twice.
		if (bufferData != null)
		{
			bufferData.delete();
			bufferData = null;
		}
		if (drawState != null)
		{
			drawState.delete();
			drawState = null;
		}
		super.recycle();
	}

	// Used for dynamic class instantiation
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Reverses the XOR encoding of string constants
	private static String decryptString(String data)
	{
		// Each character is XORed with one of five key characters picked by its index modulo 5;
		// the same pass reverses itself.
		char[] letters = data.toCharArray();
		int counter = 0;
		do
		{
			switch (counter % 5)
			{
				case 0:
					letters[counter] ^= 't';
					break;
				case 1:
					letters[counter] ^= 'B';
					break;
				case 2:
					letters[counter] ^= ';';
					break;
				case 3:
					letters[counter] ^= 'p';
					break;
				case 4:
					letters[counter] ^= '"';
					break;
			}
			++counter;
		}
		while (counter < letters.length);
		return new String(letters);
	}

}
