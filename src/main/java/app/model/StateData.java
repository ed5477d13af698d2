/*
 * Pooled model record with no fields of its own; getLayer obtains a StateActor on each call, and
 * obtain, newShadow and release move records in and out of one static pool.
 */
package app.model;

import app.core.Node;
import app.effects.model.ModelData;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a StateActor; the actor reads its animations from the skin.
 */
public class StateData extends ModelData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(StateData.class);

    public Node getLayer() {
        return app.effects.StateActor.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static StateData obtain() {
        return (StateData) pool.acquire();
    }
}
