/*
 * Pooled model tile with no fields of its own. getLayer yields an app.effects.PassiveActor from
 * its obtain method, and obtain and newShadow both draw from this class's pool, with obtain
 * returning the typed instance.
 */
package app.model;

import app.core.Node;
import app.effects.model.ModelData;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a PassiveActor; the scene also makes one at run time to spawn its tester actor.
 */
public class ActorData extends ModelData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ActorData.class);

    public Node getLayer() {
        return app.effects.PassiveActor.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static ActorData obtain() {
        return (ActorData) pool.acquire();
    }
}
