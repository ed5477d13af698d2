/*
 * Runs one audio worker that plays and stops sounds away from the caller's thread. initialize
 * chooses a single instance once. PlaybackRequest.begin and end add requests to the play and stop
 * queues under the lock and wake the worker. run waits while both queues are empty, then copies
 * and clears them under the lock. Outside the lock it calls the subclass's startPlayback for each
 * copy, then stopPlayback, and pauses 100 ms between rounds. reuse creates the queues and
 * schedules run on a named ThreadedTask, and tryStop sets the flag that ends the loop.
 */
package neat.system.graphics;

import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;
import neat.pool.ThreadedTask;
import neat.system.Recyclable;

/**
 * This defines a thread to use for playing audio data.
 */
public abstract class PlaybackThread
	implements Recyclable, Runnable
{

	private static PlaybackThread instance = null;
	private boolean running;
	private boolean stopping;
	private ThreadedTask timer = null;
	private Object lock = new Object();
	private PooledArrayList2 playQueue = null;
	private PooledArrayList2 stopQueue = null;
	public static int priority;

	void enqueueStart(PlaybackRequest element)
	{
		// Requests without a handle are ignored. Each queue takes at most 3 entries between
		// rounds, and a fourth is dropped. Queuing a request in one queue removes it from the
		// other, so the later of begin and end wins. The worker is notified even when the request
		// is dropped.
		if (element.getHandle() == null)
		{
			return;
		}
		synchronized (lock)
		{
			if (playQueue.count() < 3)
			{
				stopQueue.remove(element);
				playQueue.add(element);
			}
			lock.notify();
		}
	}

	void enqueueStop(PlaybackRequest element)
	{
		if (element.getHandle() == null)
		{
			return;
		}
		synchronized (lock)
		{
			if (stopQueue.count() < 3)
			{
				playQueue.remove(element);
				stopQueue.add(element);
			}
			lock.notify();
		}
	}

	public static final synchronized void initialize()
	{
		if (instance != null)
		{
			return;
		}
		// The player is chosen by comparing a system property with a constant. Any failure to read
		// it, including a null property, leaves preferClips false and selects the stream player.
		boolean preferClips = false;
		try
		{
			preferClips = System.getProperty(decryptString("")).equals(decryptString(""));
		}
		catch (Throwable fail)
		{
			preferClips = false;
		}
		if (!preferClips)
		{
			try
			{
				// Any Throwable while creating the stream player falls back to the clip player. If
				// that also fails, instance stays null and every request gets a null renderState.
				instance = AudioStreamPlayer.obtain();
			}
			catch (Throwable fail)
			{
				instance = null;
			}
			if (instance != null)
			{
				return;
			}
		}
		try
		{
			instance = AudioClipPlayer.obtain();
		}
		catch (Throwable fail)
		{
			instance = null;
		}
	}

	/**
	 * Returns the audio thread chosen by initialize, may be null
	 */
	public static final synchronized PlaybackThread getInstance()
	{
		return instance;
	}

	protected abstract PlaybackHandle createHandle();

	protected abstract void startPlayback(PlaybackRequest element);

	protected abstract void stopPlayback(PlaybackRequest element);

	public void run()
	{
		PooledArrayList2 builtPlayQueue = PooledArrayList2.obtain();
		PooledArrayList2 builtStopQueue = PooledArrayList2.obtain();
		do
		{
			boolean aborting;
			synchronized (lock)
			{
				// stopping is read under the same lock that guards the queues, so a stop request
				// and newly queued work are seen together.
				aborting = stopping;
				if (!aborting)
				{
					if (playQueue.isEmpty() && stopQueue.isEmpty())
					{
						// The worker waits only when nothing is queued. A notify from
						// enqueueStart, enqueueStop or tryStop ends the wait, and an interrupt
						// just lets the loop continue.
						try
						{
							lock.wait();
						}
						catch (InterruptedException fail)
						{
						}
					}

					// Copies are taken so the lock can be released before the slow audio calls;
					// callers may redraw or delete their own requests in the meantime.
					Poolable iterator = playQueue.iterator();
					while (iterator.isInUse())
					{
						PlaybackRequest element = (PlaybackRequest) iterator.getValue();
						builtPlayQueue.add(element.createCopy());
					}
					iterator.delete();

					iterator = stopQueue.iterator();
					while (iterator.isInUse())
					{
						PlaybackRequest element = (PlaybackRequest) iterator.getValue();
						builtStopQueue.add(element.createCopy());
					}
					iterator.delete();

					playQueue.clear();
					stopQueue.clear();
				}
			} // end synchronized

			if (aborting)
			{
				// abort
				builtPlayQueue.delete();
				builtStopQueue.delete();
				boolean confirmed;
				synchronized (lock)
				{
					// stopping is checked again under the lock before delete hands the instance to
					// the subclass's release path.
					confirmed = stopping;
				}
				if (confirmed)
				{
					delete();
				}
				return;
			}

			// In each round every queued start is issued before any stop.
			Poolable iterator = builtPlayQueue.iterator();
			while (iterator.isInUse())
			{
				PlaybackRequest element = (PlaybackRequest) iterator.getValue();
				startPlayback(element);
			}
			iterator.delete();

			iterator = builtStopQueue.iterator();
			while (iterator.isInUse())
			{
				PlaybackRequest element = (PlaybackRequest) iterator.getValue();
				stopPlayback(element);
			}
			iterator.delete();

			builtPlayQueue.clear();
			builtStopQueue.clear();

			Thread.yield();
			try
			{
				// The 100 ms sleep limits the loop to about ten rounds a second, each with up to 3
				// starts and 3 stops.
				Thread.sleep(100);
			}
			catch (InterruptedException fail)
			{
			}
		}
		while (true);
	}

	/**
	 * tryStop returns true only when the worker has not reached the running state. Otherwise it
	 * sets stopping, wakes the worker and returns false.
	 */
	protected boolean tryStop()
	{
		synchronized (lock)
		{
			if (!running)
			{
				return true;
			}
			stopping = true;
			lock.notify();
		}
		return false;
	}

	public void reuse()
	{
		// The queues exist before the task is scheduled, since run uses them as soon as it starts.
		// running becomes true only after scheduling.
		playQueue = PooledArrayList2.obtain();
		stopQueue = PooledArrayList2.obtain();
		synchronized (lock)
		{
			running = false;
			stopping = false;
		}
		TextBuffer text = TextBuffer.obtainFrom(decryptString(""));
		timer = ThreadedTask.createNamed(text);
		text.delete();
		timer.schedule(this);
		synchronized (lock)
		{
			running = true;
		}
	}

	public void recycle()
	{
		// recycle releases the task and both queues; subclasses call it after their own cleanup.
		timer.delete();
		timer = null;
		playQueue.delete();
		playQueue = null;
		stopQueue.delete();
		stopQueue = null;
	}

	public abstract void delete();

	// Reverses the XOR encoding of string constants
	private static String decryptString(String data)
	{
		// Each character is XORed with the key character picked by its index modulo 5, so applying
		// the pass twice restores the input.
		char[] letters = data.toCharArray();
		int counter = 0;
		do
		{
			switch (counter % 5)
			{
				case 0:
					letters[counter] ^= 'W';
					break;
				case 1:
					letters[counter] ^= 'o';
					break;
				case 2:
					letters[counter] ^= 'V';
					break;
				case 3:
					letters[counter] ^= ',';
					break;
				case 4:
					letters[counter] ^= 'J';
					break;
			}
			++counter;
		}
		while (counter < letters.length);
		return new String(letters);
	}

}
