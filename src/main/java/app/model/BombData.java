/*
 * Pooled EffectData that owns two requests, layerSpec and spec. obtain and newShadow take
 * instances from the class's pool and release returns them to it. recycle deletes and nulls each
 * request that is set, then runs the parent's recycle.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

/**
 * Skin of a bomb: its layer and the spec it loads.
 */
public class BombData extends EffectData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(BombData.class);
    public TaskRequest layerSpec = null;
    public TaskRequest spec = null;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static BombData obtain() {
        return (BombData) pool.acquire();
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
        super.recycle();
    }
}
