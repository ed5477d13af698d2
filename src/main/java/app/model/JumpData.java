/*
 * Pooled StateData tile holding a repeat count, whose getLayer yields a node from
 * app.effects.JumpingActor.obtainJumping.
 */
package app.model;

import app.core.Node;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a JumpingActor: how many times it repeats its jump.
 */
public class JumpData extends StateData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(JumpData.class);
    public int repeatCount;

    public Node getLayer() {
        return app.effects.JumpingActor.obtainJumping();
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static JumpData obtain() {
        return (JumpData) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // The count resets to 1 rather than 0, so a reused tile that nothing assigns afterwards
        // keeps repeatCount at 1.
        repeatCount = 1;
    }
}
