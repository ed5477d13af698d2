package neat.system.graphics;

import neat.pool.Errors;
import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.Scene;
import neat.system.graphics.renderer.SourceInfo;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxResource;

/**
 * Manages resource data of the basic unit that stores the read file
 * as a byte array.
 */
public class TextureData
	implements Recyclable, SourceInfo
{
	/**
	 * Enables recording where each instance was obtained.
	 */
	public static boolean tracking = false;
	private static PooledInstanceFactory pool =
		new PooledInstanceFactory(findClass(decode("")));
	public static String traceTag = null;
	private static PooledArrayList2 leakTracker =
		PooledArrayList2.obtain();

	private DxControl control = null;
	private DxResource resource = null;
	private int width;
	private int height;

	private String trace = null;

	/**
	 * Read textures from pixel arrays .
	 */
	public boolean loadFromArray(
		int[] argb,
		int width,
		int height)
	{
		if (argb != null)
		{
			this.resource =
				this.control.getResource(argb, width, height);

			if (this.resource == null)
			{
				return false;
			}
		}

		this.width = width;
		this.height = height;

		return true;
	}

	/**
	 * Loads the resource from binary data of the given length,
	 * choosing the format from the suffix of the file name.
	 * Returns false if the file name or the data is missing.
	 */
	public boolean loadWithFormat(TextBuffer path, byte[] data, int len)
	{
		if (data != null && path != null)
		{
			int type = -1;

			if (path.endsWith(Scene.firstKey))
			{
				type = 0;
			}
			else if (path.endsWith(Scene.thirdKey))
			{
				type = 2;
			}

			this.resource = this.control.getResource(type, data, len);
			if (this.resource == null)
			{
				return false;
			}

			this.width = this.control.getResouceBitmapWidth(this.resource);
			this.height = this.control.getResouceBitmapHeight(this.resource);

			return true;
		}

		return false;
	}

	/**
	 * Loads the resource from binary data of the given length.
	 */
	public boolean loadFromBytes(byte[] data, int len)
	{
		this.resource = this.control.getResource(data, len);

		return this.resource != null;
	}

	/**
	 * Returns the loaded resource.
	 */
	public DxResource getResource()
	{
		return this.resource;
	}

	/**
	 * Returns the width.
	 */
	public int getSourceId()
	{
		return this.width;
	}

	/**
	 * Returns the height.
	 */
	public int getWidth()
	{
		return this.height;
	}

	/**
	 * Returns the allocated length of the resource,
	 * or 0 if no resource is loaded.
	 */
	public int getHeight()
	{
		if (this.resource == null)
		{
			return 0;
		}

		return this.control.getResourceAllocatedLength(resource);
	}

	/**
	 * Obtain instance.
	 */
	public static TextureData obtain(DxControl ctrl)
	{
		TextureData instance = (TextureData) pool.acquire();

		instance.control = ctrl;

		return instance;
	}

	public void delete()
	{
		pool.release(this);
	}

	public static void prepare()
	{
	}

	public void reuse()
	{
		this.width = 0;
		this.height = 0;

		if (tracking)
		{
			leakTracker.add(this);

			try
			{
				throw new RuntimeException();
			}
			catch (Throwable error)
			{
				if (this.trace == null)
				{
					this.trace = "";
				}

				if (traceTag != null)
				{
					this.trace +=
						(decode("") + traceTag + "\n");
				}

				this.trace += Errors.describe(error);
			}
		}
	}

	public void recycle()
	{
		if (tracking)
		{
			leakTracker.remove(this);
			this.trace = null;
		}

		if (this.resource != null)
		{
			this.control.deleteResource(this.resource);
			this.resource = null;
		}

		this.control = null;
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
			switch (index % 5)
			{
				case 0:
					key = 92;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 100;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while (index < length);

		return new String(chars);
	}
}
