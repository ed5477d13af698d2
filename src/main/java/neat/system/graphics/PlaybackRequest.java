/*
 * Carries one sound between the caller and the single audio worker chosen by PlaybackThread. draw
 * takes the next AlphaOverlay from a task request and builds a sound name from its texture and an
 * optional base name. It then asks the worker for a handle set up with that name. begin and end
 * queue the request on the worker, which plays and stops copies made by createCopy. The request
 * owns its name buffer and handle, and deletes both on each redraw and on recycle.
 */
package neat.system.graphics;

import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.graphics.renderer.AlphaOverlay;
import neat.system.graphics.renderer.Painter;

/**
 * This class defines a object that allows playback to switch between threads
 */
public class PlaybackRequest
	implements Painter
{

	/**
	 * obtain runs PlaybackThread.initialize before acquiring, so getInstance, which reuse reads,
	 * has already had its chance to choose a player.
	 */
	private static neat.system.PooledInstanceFactory pool = new neat.system.PooledInstanceFactory(PlaybackRequest.loadedClass != null ? PlaybackRequest.loadedClass : (PlaybackRequest.loadedClass = loadClass(decryptString("")))); // pooled object provider
	public static PlaybackRequest obtain()
	{
		PlaybackThread.initialize();
		return (PlaybackRequest) pool.acquire();
	}
	/**
	 * The audio worker this request queues on. When it is null, begin and end do nothing and draw
	 * creates no handle.
	 */
	private PlaybackThread renderState = null;
	private TextBuffer sound = null;
	private boolean looping;
	private PlaybackHandle handle = null;
	private static Class loadedClass; // used for object loading

	PlaybackHandle getHandle()
	{
		return handle;
	}

	public void draw(neat.system.applet.ResourceProvider soundFilter, TaskRequest request)
	{
		// draw consumes exactly one member. A missing member, or one that is not an AlphaOverlay,
		// raises a RuntimeException naming it. The consumed overlay is deleted after use.
		Member element = request.pollNext();
		if (element == null)
		{
			throw new RuntimeException(decryptString("") + request);
		}
		if (!(element instanceof AlphaOverlay))
		{
			throw new RuntimeException(decryptString("") + element);
		}
		AlphaOverlay temp = (AlphaOverlay) element;
		draw(soundFilter, temp, request.getBaseName());
		temp.delete();
	}

	public void draw(neat.system.applet.ResourceProvider soundFilter, AlphaOverlay sockets, TextBuffer preftext)
	{
		// Buffers from an earlier draw are released first, so the request can be redrawn without
		// leaking pooled objects.
		if (sound != null)
		{
			sound.delete();
			sound = null;
		}

		if (handle != null)
		{
			handle.delete();
			handle = null;
		}

		if (sockets.texture != null && renderState != null)
		{
			// a sound to load
			TextBuffer combination;
			// With a base name, the texture is combined with it; without one, the texture is
			// copied. Either way the temporary combination is deleted below, and sound keeps its
			// own duplicate.
			if (preftext != null)
			{
				combination = neat.pool.Errors.combine(sockets.texture, preftext);
			}
			else
			{
				combination = sockets.texture.duplicate();
			}

			handle = renderState.createHandle();
			handle.setup(soundFilter, combination);
			sound = combination.duplicate();

			combination.delete();
		}
		else
		{
			handle = null;
		}

		// The overlay's dirty flag becomes the looping flag that isBusy reports, even when no
		// handle was made.
		looping = sockets.dirty;
	}

	/**
	 * Puts this request on the audio thread to start playback
	 */
	public void begin()
	{
		if (renderState != null)
			renderState.enqueueStart(this);
	}

	/**
	 * Puts this request on the audio thread to stop playback
	 */
	public void end()
	{
		if (renderState != null)
			renderState.enqueueStop(this);
	}

	/**
	 * Returns the sound buffer used by this request
	 */
	public TextBuffer getBuffer()
	{
		return sound;
	}

	public boolean isBusy()
	{
		return looping;
	}

	/**
	 * Required by painter
	 */
	public void setAlpha(float alpha)
	{
	}

	/**
	 * Required by painter
	 */
	public Painter createCopy()
	{
		// A copy gets its own duplicated name buffer and handle, so the worker can delete its
		// copies without touching the original. renderState is not copied here.
		PlaybackRequest attached = PlaybackRequest.obtain();
		if (sound != null)
		{
			attached.sound = sound.duplicate();
		}
		if (handle != null)
		{
			attached.handle = handle.duplicate();
		}
		attached.looping = looping;
		return attached;
	}

	public int getLayer()
	{
		return 0;
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		// The request binds to the current worker on each reuse, so it picks up a player chosen
		// after it was first pooled.
		renderState = PlaybackThread.getInstance();
		looping = false;
	}

	public void recycle()
	{
		renderState = null;
		if (sound != null)
		{
			sound.delete();
			sound = null;
		}
		if (handle != null)
		{
			handle.delete();
			handle = null;
		}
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
		// Each character is XORed with the key character picked by its index modulo 5; the pass
		// undoes itself when applied twice.
		char[] letters = data.toCharArray();
		int counter = 0;
		do
		{
			switch (counter % 5)
			{
				case 0:
					letters[counter] ^= 'v';
					break;
				case 1:
					letters[counter] ^= 's';
					break;
				case 2:
					letters[counter] ^= ']';
					break;
				case 3:
					letters[counter] ^= 's';
					break;
				case 4:
					letters[counter] ^= '_';
					break;
			}
			++counter;
		}
		while (counter < letters.length);
		return new String(letters);
	}

}
