/*
 * Pooled model tile whose getLayer yields an app.effects.MissileEffect. It owns one trail text
 * buffer, deleted in recycle, and MissileData chains to this recycle so the trail is deleted for
 * it too.
 */
package app.model;

import app.core.Node;
import app.effects.model.ModelData;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a MissileEffect: the part that draws its trail.
 */
public class MissileSpec extends ModelData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(MissileSpec.class);
    public TextBuffer trail = null;

    public Node getLayer() {
        return app.effects.MissileEffect.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static MissileSpec obtain() {
        return (MissileSpec) pool.acquire();
    }

    public void recycle() {
        if (trail != null) {
            trail.delete();
            trail = null;
        }
        super.recycle();
    }
}
