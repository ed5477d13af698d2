/*
 * Plays sounds through java.applet.AudioClip for the shared audio worker. PlaybackThread drains
 * its queues and calls startPlayback or stopPlayback for each queued PlaybackRequest, and this
 * subclass acts only when the request's handle is a SoundClip whose clip is loaded. Instances come
 * from a pool; delete returns one to the pool only when tryStop reports the worker is not running.
 */
package neat.system.graphics;

import java.applet.AudioClip;

public class AudioClipPlayer
	extends PlaybackThread
{

	/**
	 * The pooled factory is built on the class named by a decoded constant, and loadedClass caches
	 * that lookup so it is done once.
	 */
	private static neat.system.PooledInstanceFactory pool = new neat.system.PooledInstanceFactory(AudioClipPlayer.loadedClass != null ? AudioClipPlayer.loadedClass : (AudioClipPlayer.loadedClass = loadClass(decryptString(""))));
	public static AudioClipPlayer obtain()
	{
		return (AudioClipPlayer) pool.acquire();
	}
	private static Class loadedClass;

	/**
	 * Every request routed to this player gets a SoundClip handle, the only handle type
	 * startPlayback and stopPlayback act on.
	 */
	protected PlaybackHandle createHandle()
	{
		return SoundClip.obtain();
	}

	protected void startPlayback(PlaybackRequest element)
	{
		PlaybackHandle handle = element.getHandle();
		if (handle instanceof SoundClip)
		{
			SoundClip stream = (SoundClip) handle;
			AudioClip temp = stream.getClip();
			if (temp != null)
			{
				// A busy request, whose flag comes from the overlay's dirty field, repeats until
				// stopped; any other request plays the clip once.
				if (element.isBusy())
				{
					temp.loop();
				}
				else
				{
					temp.play();
				}
			}
		}
	}

	protected void stopPlayback(PlaybackRequest element)
	{
		PlaybackHandle handle = element.getHandle();
		if (handle instanceof SoundClip)
		{
			SoundClip stream = (SoundClip) handle;
			AudioClip temp = stream.getClip();
			if (temp != null)
			{
				temp.stop();
			}
		}
	}

	public void delete()
	{
		// While the worker is still running, tryStop only flags it to stop and wakes it, and this
		// instance stays out of the pool.
		if (!tryStop())
		{
			return;
		}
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
		// for example index 7 uses the case 2 key. Running the same pass again restores the input.
		char[] letters = data.toCharArray();
		int counter = 0;
		do
		{
			switch (counter % 5)
			{
				case 0:
					letters[counter] ^= '%';
					break;
				case 1:
					letters[counter] ^= '?';
					break;
				case 2:
					letters[counter] ^= '!';
					break;
				case 3:
					letters[counter] ^= '5';
					break;
				case 4:
					letters[counter] ^= 'C';
					break;
			}
			++counter;
		}
		while (counter < letters.length);
		return new String(letters);
	}

}
