/*
 * Pooled record of a key text, a line cache and a shuffled flag. reuse clears the flag, and
 * recycle deletes the owned buffer and cache and nulls them before the base recycle.
 */
package app.model;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.pool.loader.SourceCache;
import neat.system.PooledInstanceFactory;

/**
 * The letter key of a search layer and the candidate lines of each occurrence.
 */
public class TextSource extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(TextSource.class);
    public TextBuffer keyText = null;
    public SourceCache lines = null;
    /**
     * Set to false by reuse; nothing in this class sets it true.
     */
    public boolean shuffled;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static TextSource obtain() {
        return (TextSource) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        shuffled = false;
    }

    /**
     * Each owned object is nulled after delete, so a repeated recycle skips it.
     */
    public void recycle() {
        if (keyText != null) {
            keyText.delete();
            keyText = null;
        }
        if (lines != null) {
            lines.delete();
            lines = null;
        }
        super.recycle();
    }
}
