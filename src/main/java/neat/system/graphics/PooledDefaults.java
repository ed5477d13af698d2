package neat.system.graphics;

public class PooledDefaults
	extends neat.loader.DefaultMember
{

	public static neat.loader.Member newShadow()
	{
		return (neat.loader.Member) pool.acquire();
	}

	public static transient Bounds _default;
	private static neat.system.PooledInstanceFactory pool = new neat.system.PooledInstanceFactory(PooledDefaults.loadedClass != null ? PooledDefaults.loadedClass : (PooledDefaults.loadedClass = loadClass(decryptString("")))); // pooled object provider
	public static PooledDefaults obtain()
	{
		return (PooledDefaults) pool.acquire();
	}
	private static Class loadedClass;

	public void release()
	{
		pool.release(this);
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
		char[] letters = data.toCharArray();
		int counter = 0;
		do
		{
			switch (counter % 5)
			{
				case 0:
					letters[counter] ^= '\u0015';
					break;
				case 1:
					letters[counter] ^= 'U';
					break;
				case 2:
					letters[counter] ^= 'W';
					break;
				case 3:
					letters[counter] ^= '`';
					break;
				case 4:
					letters[counter] ^= '\u0007';
					break;
			}
			++counter;
		}
		while (counter < letters.length);
		return new String(letters);
	}

}
