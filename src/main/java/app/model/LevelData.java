/*
 * Pooled model tile whose getLayer yields an app.effects.FlashActor. It owns two event text
 * buffers and holds an int frameLimit. reuse sets frameLimit back to 0, and recycle deletes both
 * buffers before the parent's recycle runs.
 */
package app.model;

import app.core.Node;
import app.effects.model.ModelData;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a FlashActor: the events posted when it is hit and when it leaves, and the
 * number of piece types its flash hands out (below 1 = all of them).
 */
public class LevelData extends ModelData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(LevelData.class);
    public TextBuffer exitEvent = null;
    public TextBuffer hitEvent = null;
    public int frameLimit;

    public Node getLayer() {
        return app.effects.FlashActor.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static LevelData obtain() {
        return (LevelData) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // Zero is the value a reused tile keeps if nothing assigns frameLimit afterwards.
        frameLimit = 0;
    }

    public void recycle() {
        if (exitEvent != null) {
            exitEvent.delete();
            exitEvent = null;
        }
        if (hitEvent != null) {
            hitEvent.delete();
            hitEvent = null;
        }
        super.recycle();
    }
}
