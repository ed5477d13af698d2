package neat.system.graphics;

import java.applet.AudioClip;
import java.awt.Graphics;
import java.awt.Image;

import neat.system.Recyclable;
import neat.system.graphics.renderer.SourceInfo;

/**
 * Simply holds references to an image and/or audioclip
 */
public class ImageBuffer
	implements Recyclable, SourceInfo
{

	private static neat.system.PooledInstanceFactory pool = new neat.system.PooledInstanceFactory(ImageBuffer.loadedClass != null ? ImageBuffer.loadedClass : (ImageBuffer.loadedClass = loadClass(decryptString("")))); // pooled object provider
	public static ImageBuffer obtain()
	{
		return (ImageBuffer) pool.acquire();
	}
	private Image image = null;
	private Graphics graphics = null;
	private byte[] data = null;
	private int size;
	private AudioClip audioClip = null;
	private static Class loadedClass; // used for object loading

	/**
	 * Stores an image reference
	 */
	public void setImage(Image newImage)
	{
		image = newImage;
	}

	/**
	 * Returns the image reference if loaded, null if not
	 */
	public Image getImage()
	{
		return image;
	}

	/**
	 * Returns the graphics reference to the image, may be null
	 */
	public Graphics getGraphics()
	{
		return graphics;
	}

	/**
	 * Stores an array of bytes to this image buffer
	 */
	public void setData(byte[] array, int length)
	{
		size = length;
		data = new byte[size];
		if (array != null)
		{
			System.arraycopy(array, 0, data, 0, size);
		}
	}

	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return size;
	}

	public void setAudioClip(AudioClip newClip)
	{
		audioClip = newClip;
	}

	/**
	 * Returns the audio clip, or null if not loaded
	 */
	public AudioClip getAudioClip()
	{
		return audioClip;
	}


	public int getSourceId()
	{
		return image == null ? 0 : image.getWidth(null);
	}

	public int getWidth()
	{
		return image == null ? 0 : image.getHeight(null);
	}

	public int getHeight()
	{
		int size = 0;
		if (image != null)
		{
			size += getSourceId() * getWidth();
		}
		if (data != null)
		{
			size += data.length;
		}
		return size;
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		size = 0;
	}

	public void recycle()
	{
		if (image != null)
		{
			image.flush();
			image = null;
		}
		graphics = null;
		data = null;
		audioClip = null;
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
					letters[counter] ^= '@';
					break;
				case 1:
					letters[counter] ^= '\u0003';
					break;
				case 2:
					letters[counter] ^= '_';
					break;
				case 3:
					letters[counter] ^= ':';
					break;
				case 4:
					letters[counter] ^= ';';
					break;
			}
			++counter;
		}
		while (counter < letters.length);
		return new String(letters);
	}

}
