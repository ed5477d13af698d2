/*
 * Pooled StateData tile without fields of its own. getLayer yields a node from
 * app.effects.FlyingActor.obtainFlying, and obtain and newShadow take instances from this class's
 * own pool.
 */
package app.model;

import app.core.Node;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a FlyingActor.
 */
public class FlyData extends StateData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(FlyData.class);

    public Node getLayer() {
        return app.effects.FlyingActor.obtainFlying();
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static FlyData obtain() {
        return (FlyData) pool.acquire();
    }
}
