package neat.system.graphics;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.Errors;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.applet.ResourceProvider;
import neat.system.graphics.renderer.AlphaOverlay;
import neat.system.graphics.renderer.Painter;
import neat.system.graphics.renderer.SourceInfo;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxSound;

/**
 * Class that manages sound effects loaded from the loader.
 * 
 * @see neat.system.graphics.renderer.Scene
 * @see neat.system.graphics.MusicPlayer
 */
public class SoundPlayer
	implements Painter
{
	private static PooledInstanceFactory pool =
		new PooledInstanceFactory(findClass(decode("")));

	private TextBuffer handle = null;
	private byte[] data = null;
	private int length;
	private TextureData texture = null;
	private DxControl control = null;
	private DxSound sound = null;
	private boolean looping;
	private float volume;

	/**
	 * Takes the next member of the request as sound settings and loads
	 * the sound it describes.
	 */
	public void draw(ResourceProvider provider, TaskRequest boss)
	{
		Member member = boss.pollNext();

		if (member == null)
		{
			throw new RuntimeException(decode("") + boss);
		}
		else if (!(member instanceof AlphaOverlay))
		{
			throw new RuntimeException(decode("") + member);
		}

		AlphaOverlay overlay = (AlphaOverlay) member;

		this.draw(provider, overlay, boss.getBaseName());

		overlay.delete();
	}

	/**
	 * Load sound data obtained in Scene.
	 * If sound data is loaded when sound is already loaded,
	 * it is deleted once and then loading proceeds.
	 */
	public void draw(
		ResourceProvider pool,
		AlphaOverlay request,
		TextBuffer path)
	{
		if (this.handle != null)
		{
			this.handle.delete();
			this.handle = null;
		}
		this.data = null;
		this.length = 0;
		this.texture = null;
		if (this.sound != null)
		{
			this.control.deleteSound(this.sound);
			this.sound = null;
		}

		if (request.texture != null)
		{
			TextBuffer filePath;
			if (path != null)
			{
				filePath = Errors.combine(request.texture, path);
			}
			else
			{
				filePath = request.texture.duplicate();
			}
			SourceInfo cache = pool.findLayer(filePath);
			if (cache instanceof TextureData)
			{
				this.handle =
					filePath.duplicate();

				TextureData instance =
					(TextureData) cache;
				this.texture = instance;
				this.sound =
					this.control.getSound(instance.getResource());
			}
			filePath.delete();
		}

		this.looping = request.dirty;
		if (this.sound != null)
		{
			this.sound.setLooping(this.looping);
		}

		this.volume = request.alpha;
		if (this.sound != null && this.volume != 1)
		{
			this.sound.setVolume(this.volume);
		}
	}

	/**
	 * Instructs you to start playing the sound.
	 */
	public void begin()
	{
		if (this.sound != null)
		{
			this.sound.reset();
			this.sound.play();
		}
	}

	/**
	 * Instructs you to stop playing.
	 */
	public void end()
	{
		if (this.sound != null)
		{
			this.sound.stop();
		}
	}

	/**
	 * Returns the management name of this sound manager.
	 */
	public TextBuffer getBuffer()
	{
		return this.handle;
	}

	/**
	 * Returns whether the sound loops.
	 */
	public boolean isBusy()
	{
		return this.looping;
	}

	/**
	 * Sound volume is treated as alpha value.
	 */
	public void setAlpha(float alpha)
	{
		if (this.volume != alpha)
		{
			this.volume = alpha;

			if (this.sound != null)
			{
				this.sound.setVolume(alpha);
			}
		}
	}

	/**
	 * Creates a copy that shares this player's data
	 * and has its own sound.
	 */
	public Painter createCopy()
	{
		SoundPlayer clone = SoundPlayer.obtain(this.control);

		if (this.handle != null)
		{
			clone.handle = this.handle.duplicate();
		}
		clone.data = this.data;
		clone.length = this.length;
		if (clone.length > 0)
		{
			clone.sound = this.control.getSound(clone.data, clone.length);
		}
		clone.texture = this.texture;
		if (clone.texture != null)
		{
			clone.sound =
				this.control.getSound(clone.texture.getResource());
		}
		clone.looping = this.looping;
		if (clone.sound != null)
		{
			clone.sound.setLooping(clone.looping);
		}
		clone.setAlpha(this.volume);

		return clone;
	}

	/**
	 * Returns the size of the allocated data.
	 */
	public int getLayer()
	{
		if (this.sound == null)
		{
			return 0;
		}

		return this.control.getSoundAllocatedLength(this.sound);
	}

	/**
	 * Obtain instance.
	 */
	public static SoundPlayer obtain(DxControl ctrl)
	{
		SoundPlayer instance = (SoundPlayer) pool.acquire();

		instance.control = ctrl;

		return instance;
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		this.looping = false;
		this.volume = 1;
		this.length = 0;
	}

	public void recycle()
	{
		if (this.handle != null)
		{
			this.handle.delete();
			this.handle = null;
		}
		if (this.data != null)
		{
			this.data = null;
		}
		if (this.sound != null)
		{
			this.control.deleteSound(this.sound);
			this.sound = null;
		}
		this.texture = null;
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
					key = 75;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 68;
					break;
				default:
					key = 114;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while (index < length);

		return new String(chars);
	}
}
