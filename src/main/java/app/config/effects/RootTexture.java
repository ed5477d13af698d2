/*
 * Pooled record holding one image name and a layer number. It comes from its class pool through
 * obtain or newShadow, and release returns it. reuse resets the layer to 0, and recycle deletes
 * the name buffer before the base recycle.
 */
package app.config.effects;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * The image shown on the renderer's root node, and its layer.
 */
public class RootTexture extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(RootTexture.class);
    public TextBuffer imageName = null;
    public int layer;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static RootTexture obtain() {
        return (RootTexture) pool.acquire();
    }

    /**
     * The name field is not reset here; it is null because recycle cleared it.
     */
    public void reuse() {
        super.reuse();
        layer = 0;
    }

    public void recycle() {
        if (imageName != null) {
            imageName.delete();
            imageName = null;
        }
        super.recycle();
    }
}
