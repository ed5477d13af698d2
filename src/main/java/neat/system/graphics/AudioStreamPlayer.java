/*
 * Plays sounds by handing InputStreams to the sun.audio AudioPlayer; PlaybackThread.initialize
 * tries this player before the clip player. For each request, the ByteStreamSource handle supplies
 * a stream through openStream, which is given the request's looping flag. Starting a stream
 * rewinds it with reset before passing it to the player. ByteStreamSource.emptyStream is started
 * in reuse and stopped in recycle. As with the clip player, delete returns the instance to the
 * pool only after tryStop succeeds.
 */
package neat.system.graphics;

import java.io.IOException;
import java.io.InputStream;

public class AudioStreamPlayer
	extends PlaybackThread
{

	private static neat.system.PooledInstanceFactory pool = new neat.system.PooledInstanceFactory(AudioStreamPlayer.loadedClass != null ? AudioStreamPlayer.loadedClass : (AudioStreamPlayer.loadedClass = loadClass(decryptString(""))));
	public static AudioStreamPlayer obtain()
	{
		return (AudioStreamPlayer) pool.acquire();
	}
	private static Class loadedClass;

	private void startStream(InputStream stream)
	{
		if (stream != null)
		{
			try
			{
				// Rewinding lets a stream that has already played start again from its beginning.
				// A stream whose reset fails is still started from its current position.
				stream.reset();
			}
			catch (IOException fail)
			{
			}
			sun.audio.AudioPlayer.player.start(stream);
		}
	}

	private void stopStream(InputStream stream)
	{
		if (stream != null)
		{
			sun.audio.AudioPlayer.player.stop(stream);
		}
	}

	protected PlaybackHandle createHandle()
	{
		// The ByteStreamSource returned here is the only handle type that startPlayback and
		// stopPlayback act on.
		return ByteStreamSource.obtain();
	}

	protected void startPlayback(PlaybackRequest element)
	{
		PlaybackHandle handle = element.getHandle();
		if (handle instanceof ByteStreamSource)
		{
			ByteStreamSource stream = (ByteStreamSource) handle;
			startStream(stream.openStream(element.isBusy()));
		}
	}

	protected void stopPlayback(PlaybackRequest element)
	{
		PlaybackHandle handle = element.getHandle();
		if (handle instanceof ByteStreamSource)
		{
			ByteStreamSource stream = (ByteStreamSource) handle;
			// Stopping fetches the stream through openStream with the same busy flag that was used
			// when the stream was started.
			stopStream(stream.openStream(element.isBusy()));
		}
	}

	public void delete()
	{
		if (!tryStop())
		{
			return;
		}
		pool.release(this);
	}

	public void reuse()
	{
		super.reuse();
		// emptyStream is started after the base class has set up the queues and task. recycle
		// stops it first, before the base class releases them.
		startStream(ByteStreamSource.emptyStream);
	}

	public void recycle()
	{
		stopStream(ByteStreamSource.emptyStream);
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
		// Each character is XORed with the key character picked by its index modulo 5; applying
		// the pass twice gives back the input.
		char[] letters = data.toCharArray();
		int counter = 0;
		do
		{
			switch (counter % 5)
			{
				case 0:
					letters[counter] ^= '$';
					break;
				case 1:
					letters[counter] ^= '(';
					break;
				case 2:
					letters[counter] ^= '\\';
					break;
				case 3:
					letters[counter] ^= '@';
					break;
				case 4:
					letters[counter] ^= ')';
					break;
			}
			++counter;
		}
		while (counter < letters.length);
		return new String(letters);
	}

}
