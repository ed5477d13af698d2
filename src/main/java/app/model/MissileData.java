/*
 * Pooled missile record that extends MissileSpec, so it inherits the trail buffer and the getLayer
 * that yields a MissileEffect. Its own static pool hides the parent's, and release sends instances
 * back to this pool, not to MissileSpec's.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Skin of a missile: its layer, the spec it loads and the path it follows.
 * As a MissileSpec it is also a missile's tile, whose path SteeringObject loads.
 */
public class MissileData extends MissileSpec {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(MissileData.class);
    public TaskRequest layerSpec = null;
    public TaskRequest spec = null;
    public TextBuffer pathKey = null;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static MissileData obtain() {
        return (MissileData) pool.acquire();
    }

    public void recycle() {
        if (layerSpec != null) {
            layerSpec.delete();
            layerSpec = null;
        }
        if (spec != null) {
            spec.delete();
            spec = null;
        }
        if (pathKey != null) {
            pathKey.delete();
            pathKey = null;
        }
        // After this class's three fields are deleted, super.recycle lets MissileSpec delete the
        // inherited trail.
        super.recycle();
    }
}
