/*
 * Decodes queued SoundRequest data into the target's resource, either on a worker thread scheduled
 * through a ThreadedTask or on the caller's thread when submit is asked to act now. One static
 * lock guards the queue and every request flag across all loader instances. submit resets a
 * request and queues it, run takes requests from the head of the queue one at a time, and decode
 * marks a request busy, streams its data in blocks, then publishes loaded, stopped and progress.
 * stop and tryRemove act at once on idle requests but only set flags on a busy one, leaving decode
 * to finish. reuse starts the worker; delete and recycle ask it to end.
 */
package neat.system.applet;

import neat.pool.PooledArrayList;
import neat.pool.TextBuffer;
import neat.pool.ThreadedTask;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.TextureData;
import neat.system.wrapper.directx.DxOggDecoder;
import neat.system.wrapper.directx.DxResource;

public class SoundLoader
    implements Recyclable, Runnable
{
    /**
     * Static, so every loader and every request shares one monitor for flags, queue and wake-ups.
     */
    private static Object lock = new Object();

    /**
     * The implementation class is resolved once and cached in implClass; every pooled instance is
     * of that class.
     */
    private static PooledInstanceFactory pool
        = new PooledInstanceFactory(
            SoundLoader.implClass != null
            ? SoundLoader.implClass
            : (SoundLoader.implClass = classForName(decodeString(""))));

    /**
     * Set by delete or recycle; run reads it under the lock and leaves its loop.
     */
    private volatile boolean stopRequested = false;
    /**
     * FIFO of pending requests; it is null until reuse obtains it.
     */
    private PooledArrayList queue = null;
    /**
     * Task that runs this loader's run on its own thread.
     */
    private ThreadedTask bridge = null;
    /**
     * True from reuse until run exits; delete uses it to choose between releasing now and leaving
     * release to the worker.
     */
    private boolean running;

    /**
     * True while a decode is streaming data; any second decode waits on it.
     */
    private volatile boolean decoding = false;

    /**
     * An already queued request is ignored. With now true the decode runs on the calling thread
     * with a 10000 ms wait limit, outside the lock because decode takes the lock itself; its
     * result is dropped.
     */
    void submit(SoundRequest request, boolean now)
    {
        synchronized (lock)
        {
            if (request.queued)
                return;

            request.queued = true;
            request.busy = false;
            request.loaded = false;
            request.stopped = false;
            request.progress = 0;
            request.cancelled = false;

            if (!now)
            {
                queue.add(request);
                lock.notify();
            }
        }

        if (now)
        {
            decode(request, 10000);
        }
    }

    /**
     * The notify also wakes a thread waiting on the lock, so polling nudges the worker.
     */
    public boolean isQueued(SoundRequest request)
    {
        synchronized (lock)
        {
            lock.notify();
            return request.queued;
        }
    }

    public boolean isLoaded(SoundRequest request)
    {
        synchronized (lock)
        {
            lock.notify();
            return request.loaded;
        }
    }

    public int getProgress(SoundRequest request)
    {
        synchronized (lock)
        {
            // A loaded request reports 100 whatever its stored progress.
            return request.loaded ? 100 : request.progress;
        }
    }

    public boolean isStopped(SoundRequest request)
    {
        synchronized (lock)
        {
            lock.notify();
            return request.stopped;
        }
    }

    /**
     * A busy request is only flagged; decode deletes it when it finishes. An idle one leaves the
     * queue and goes straight back to the pool.
     */
    boolean tryRemove(SoundRequest request)
    {
        synchronized (lock)
        {
            if (request.busy)
            {
                // The decoding code deletes it once it is no longer busy.
                request.cancelled = true;
                lock.notify();
                return false;
            }

            queue.remove(request);
            request.returnToPool();
            return false;
        }
    }

    /**
     * An idle request is removed and reset so submit accepts it again. A busy one is only flagged,
     * and decode then reports it not loaded.
     */
    void stop(SoundRequest request)
    {
        synchronized (lock)
        {
            if (!request.busy)
            {
                queue.remove(request);
                request.queued = false;
                request.loaded = false;
                request.progress = 0;
            }
            request.stopped = true;
            lock.notify();
        }
    }

    private boolean decode(SoundRequest request, int timeout)
    {
        synchronized (lock)
        {
            // Waits in 100 ms steps; with timeout 1000 the check after waited reaches 1000 gives
            // up, after about eleven waits.
            if (decoding)
            {
                for (int waited = 0; ; waited += 100)
                {
                    try{lock.wait(100);}
                    catch (InterruptedException e){}
                    Thread.yield();
                    if (!decoding) break;
                    if (waited >= timeout) return false;
                }
            }

            // A null argument means the worker is calling, so the head of the queue is taken.
            if (request == null)
            {
                request = (SoundRequest)queue.removeAt(0);
            }

            if (request == null) return false;

            // busy is only set while decoding is true, so a busy request here breaks that rule and
            // fails loudly.
            if (request.busy) throw new RuntimeException(decodeString(""));

            // Both are set before the lock is released, so stop and tryRemove see busy and only
            // set flags.
            decoding = true;
            request.busy = true;

            // Requests stopped or cancelled while waiting are dropped undecoded; stopped ones are
            // reset so they can be resubmitted.
            if (request.stopped || request.cancelled)
            {
                queue.remove(request);
                if (request.cancelled)
                {
                    request.delete();
                }
                else
                {
                    request.queued = false;
                    request.loaded = false;
                    request.stopped = true;
                    request.progress = 0;
                }
                request.busy = false;
                decoding = false;
                return false;
            }
        }

        // Decoding runs outside the lock so status calls and stop stay responsive.
        boolean failed = true;
        DxOggDecoder decoder = null;

    try {
        // Each break leaves failed true; only reaching the end of the block clears it, and any
        // Throwable also counts as failure.
        do {
                if (request.length == 0) break;
                // Only TextureData targets are decoded; any other target fails.
                if (!(request.target instanceof TextureData)) break;
                DxResource handle = ((TextureData)request.target).getResource();
                decoder = DxOggDecoder.newDxOggDecoder();
                if (!decoder.load(request.data, request.length)) break;
                int blocksize = 100000;
                int decoded = 0;
                int headerSize = decoder.getHeaderSize();
                boolean needSkip = true;
                while (true) {
                    // The first pass moves the offset past the header. With a 44-byte header and
                    // writes of 100000, 5000, then 0, decoded goes 44, 100044, 105044.
                    if (needSkip)
                    {
                        decoded += headerSize;
                        needSkip = false;
                    }
                    int wrote = decoder.decode2(handle, decoded, blocksize);
                    // A negative write marks an error; zero marks the end of the data.
                    if (wrote < 0) {decoded = -1; break;}
                    if (wrote == 0) break;
                    decoded += wrote;
                    Thread.yield();
                }
                if (decoded < 0) break;
                if (!decoder.getHeader2(handle)) break;
                decoder.close();
                failed = false;
        } while (false);
    } catch (Throwable x) {
        failed = true;
    }

        // Runs on success, failure and exception alike.
        if (decoder != null) decoder.delete();

        boolean loaded = !failed;

        synchronized (lock)
        {
            decoding = false;
            request.busy = false;

            // A request cancelled during decoding is deleted here instead of reporting a result.
            if (request.cancelled)
            {
                request.delete();
            }
            else
            {
                // A stop during decoding overrides success. Progress is only ever published as 0
                // or 100.
                if (request.stopped)
                {
                    loaded = false;
                }
                request.queued = false;
                request.loaded = loaded;
                request.stopped = !loaded;
                request.progress = loaded ? 100 : 0;
            }
        }
        return loaded;
    }

    /**
     * Checks the stop flag under the lock, sleeps up to one second when the queue is empty (notify
     * ends it early), then decodes outside the lock. On exit running is false, so delete releases
     * the loader.
     */
    public void run()
    {
        while (true)
        {
            synchronized (lock)
            {
                if (stopRequested)
                {
                    running = false;
                    break;
                }

                if (queue.count() == 0)
                {
                    try {lock.wait(1000);} catch (InterruptedException x) {}
                    continue;
                }
            }

            decode(null, 1000);
        }

        delete();
    }

    public static SoundLoader getInstance()
    {
        return (SoundLoader)pool.acquire();
    }

    /**
     * While the worker runs, delete only requests a stop; run calls delete again on exit.
     */
    public void delete()
    {
        synchronized (lock)
        {
            if (running)
            {
                // The worker thread returns the loader to the pool when it stops.
                stopRequested = true;
                return;
            }
        }

        pool.release(this);
    }

    /**
     * Holding the lock until running is set keeps the new worker from seeing stale state before
     * its first check.
     */
    public void reuse()
    {
        synchronized (lock)
        {
            stopRequested = false;

            queue = PooledArrayList.obtain();
            decoding = false;

            TextBuffer name = TextBuffer.obtainFrom(decodeString(""));
            bridge = ThreadedTask.createNamed(name);
            name.delete();
            bridge.schedule(this);
            running = true;
        }
    }

    /**
     * Stops the worker, drops its task and wakes any wait so the stop is seen promptly.
     */
    public void recycle()
    {
        synchronized (lock)
        {
            stopRequested = true;

            if (bridge != null)
            {
                bridge.delete();
                bridge = null;
            }

            lock.notify();
        }
    }

    /**
     * Turns the checked exception into an error so the call can sit in a static initializer.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // XORs each character with a five-value repeating key.
    private static String decodeString(String s)
    {
        char[] chars = s.toCharArray();
        int n = chars.length;
        int i = 0;
        do
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        while (i < n);

        return new String(chars);
    }

    private static Class implClass;
}
