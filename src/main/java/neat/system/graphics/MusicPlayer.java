package neat.system.graphics;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.Errors;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.applet.ResourceProvider;
import neat.system.graphics.renderer.Overlay;
import neat.system.graphics.renderer.RenderContext;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxMusic;

/**
 * 
 * Music is managed by this class, loaded with sound effects from the
 * loader.
 * 
 * @see neat.system.graphics.SoundPlayer
 */
public class MusicPlayer
	implements RenderContext
{
	private static PooledInstanceFactory pool =
		new PooledInstanceFactory(findClass(decode("")));

	private TextBuffer handle = null;
	private DxControl control = null;
	private DxMusic music = null;

	/**
	 * Takes the next member of the request as music settings and loads
	 * the music it describes.
	 */
	public void bind(ResourceProvider provider, TaskRequest result)
	{
		Member overlay = result.pollNext();

		if (overlay == null)
		{
			throw new RuntimeException(decode("") + result);
		}
		else if (!(overlay instanceof Overlay))
		{
			throw new RuntimeException(decode("") + overlay);
		}

		Overlay request = (Overlay) overlay;

		this.loadFrom(provider, request, result.getBaseName());

		request.delete();
	}

	/**
	 * Load music data obtained in Scene.
	 * If music data is loaded when music is already loaded,
	 * it is deleted once and then loading proceeds.
	 */
	public void loadFrom(
		ResourceProvider provider,
		Overlay activeArea,
		TextBuffer baseName)
	{
		if (this.handle != null)
		{
			this.handle.delete();
			this.handle = null;
		}
		if (this.music != null)
		{
			this.control.deleteMusic(this.music);
			this.music = null;
		}
		if (activeArea.texture != null)
		{
			TextBuffer activeAreaName;
			if (baseName != null)
			{
				activeAreaName =
					Errors.combine(
						activeArea.texture,
						baseName);
			}
			else
			{
				activeAreaName = activeArea.texture.duplicate();
			}
			this.music = this.control.getMusic(activeAreaName);
			activeAreaName.delete();
		}

		if (this.music != null)
		{
			this.music.setLooping(activeArea.dirty);
		}
	}

	/**
	 * Returns the management name of this music player.
	 */
	public TextBuffer getData()
	{
		return this.handle;
	}

	/**
	 * Instructs playback to begin.
	 */
	public void flushData()
	{
		if (this.music != null)
		{
			this.music.play();
		}
	}

	/**
	 * Instructs you to stop playing.
	 */
	public void clearData()
	{
		if (this.music != null)
		{
			this.music.stop();
		}
	}

	/**
	 * Returns whether the music is playing.
	 */
	public boolean isLoaded()
	{
		if (this.music != null)
		{
			return this.music.isPlaying();
		}

		return false;
	}

	/**
	 * Obtain instance.
	 */
	public static MusicPlayer obtain(DxControl ctrl)
	{
		MusicPlayer instance = (MusicPlayer) pool.acquire();

		instance.control = ctrl;

		return instance;
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
	}

	public void recycle()
	{
		if (this.handle != null)
		{
			this.handle.delete();
			this.handle = null;
		}
		if (this.music != null)
		{
			this.control.deleteMusic(this.music);
			this.music = null;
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
					key = 31;
					break;
				case 1:
					key = 103;
					break;
				case 2:
					key = 127;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 13;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while (index < length);

		return new String(chars);
	}
}
