/*
 * A render object with no drawing of its own. Instances come from one shared pool through obtain
 * and go back through delete. Its prepare and finish hooks do nothing, and reuse and recycle only
 * defer to RenderObject.
 */
package neat.system.graphics;

import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderObject;

/**
 * Pooled render object with no behaviour of its own.
 */
public class PooledNode extends RenderObject
{
	/**
	 * Built during class initialization, so a failed lookup in findClass surfaces as a
	 * NoClassDefFoundError when the class is first used.
	 */
	private static PooledInstanceFactory pool =
		new PooledInstanceFactory(findClass(decode("")));

	protected void prepare()
	{
	}

	protected void finish()
	{
	}

	public static PooledNode obtain()
	{
		return (PooledNode) pool.acquire();
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		super.reuse();
	}

	public void recycle()
	{
		super.recycle();
	}

	/**
	 * Loads a class by name.
	 */
	static Class findClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// Wrapping the checked exception in an Error lets it escape the static initializer.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Decodes an encoded string constant.
	 */
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		int length = chars.length;
		int index = 0;

		do
		{
			int key;
			// The key repeats every five characters; for example, index 7 gives 7 % 5 = 2, so key
			// 28.
			switch (index % 5)
			{
				case 0:
					key = 100;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 87;
					break;
				default:
					key = 18;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while (index < length);

		return new String(chars);
	}
}
