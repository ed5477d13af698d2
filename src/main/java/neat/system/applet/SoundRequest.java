/*
 * A pooled handle for one sound decode job. start stores the data, length, format values and
 * target, then passes the request to one SoundLoader kept in a static field. The package-private
 * flags belong to that loader and are changed under its lock. The public status methods forward to
 * the loader and report false or 0 when the request is not in use. reuse clears the state for the
 * next use, and recycle deletes any target still held.
 */
package neat.system.applet;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.SourceInfo;

public class SoundRequest implements Recyclable
{
    public static final boolean DEBUG = false;

    /**
     * Created on the first start and shared by every request afterwards.
     */
    private static SoundLoader loader = null;
    private static PooledInstanceFactory pool
        = new PooledInstanceFactory(
            SoundRequest.implClass != null
            ? SoundRequest.implClass
            : (SoundRequest.implClass = classForName(decodeString(""))));

    /**
     * Set by start and cleared by reuse; a second start while set does nothing.
     */
    private boolean inUse;

    byte[] data = null;
    /**
     * Number of bytes of data to decode; zero makes the decode fail.
     */
    int length;

    public int channels;
    public int bufferSize;

    /**
     * Receives the decoded sound; the loader only decodes into TextureData targets.
     */
    SourceInfo target = null;

    boolean queued;
    boolean busy;
    boolean loaded;
    boolean stopped;
    int progress;

    /**
     * Set when delete meets a busy request; the loader then deletes it after decoding.
     */
    boolean cancelled;

    public void start(
        byte[] data,
        int length,
        boolean async,
        int channels,
        int bufferSize,
        SourceInfo target)
    {       
        if (inUse) return;

        inUse = true;

        this.data = data;
        this.length = length;

        this.channels = channels;
        this.bufferSize = bufferSize;

        this.target = target;

        if (loader == null)
        {
            loader = SoundLoader.getInstance();
        }

        // async is passed as submit's now flag: true decodes on the calling thread before
        // returning, false queues the request for the worker.
        loader.submit(this, async);
    }

    public boolean isInUse()
    {
        return inUse;
    }

    public boolean isQueued()
    {
        // Before start, or without a loader, each status call reports false or 0.
        return inUse && loader != null ? loader.isQueued(this) : false;
    }

    public boolean isLoaded()
    {
        return inUse && loader != null ? loader.isLoaded(this) : false;
    }

    public int getProgress()
    {
        return inUse && loader != null ? loader.getProgress(this) : 0;
    }

    public boolean isStopped()
    {
        return inUse && loader != null ? loader.isStopped(this) : false;
    }

    void returnToPool()
    {
        pool.release(this);
    }

    // Hands the target over to the caller once the request has left the queue.
    public SourceInfo takeTarget()
    {
        // Returns null while still queued; afterwards the field is cleared, so recycle will not
        // delete a target the caller now holds.
        if (isQueued())
        {
            return null;
        }

        SourceInfo target = this.target;
        this.target = null;
        return target;
    }

    public static SoundRequest obtain()
    {
        return (SoundRequest)pool.acquire();
    }

    /**
     * A request never started goes straight to the pool; otherwise the loader decides, flagging a
     * busy request for later deletion.
     */
    public void delete()
    {
        if (!inUse || loader == null)
        {
            pool.release(this);
            return;
        }

        if (loader.tryRemove(this))
        {
            pool.release(this);
        }
    }

    /**
     * Clears length and every flag; data and target are left as they are, and the target is
     * handled by recycle.
     */
    public void reuse()
    {
        inUse = false;

        length = 0;

        queued = false;
        busy = false;
        loaded = false;
        stopped = false;
        progress = 0;

        cancelled = false;
    }

    public void recycle()
    {
        if (target != null)
        {
            target.delete();
            target = null;
        }
    }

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
                    key = 44;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 37;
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
