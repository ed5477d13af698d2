/*
 * Pooled model record whose getLayer obtains a SparkEffect on each call; the record has no fields
 * of its own, only pooling methods sharing one static pool.
 */
package app.model;

import app.core.Node;
import app.effects.model.ModelData;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a SparkEffect.
 */
public class SparkSpec extends ModelData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(SparkSpec.class);

    public Node getLayer() {
        return app.effects.SparkEffect.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static SparkSpec obtain() {
        return (SparkSpec) pool.acquire();
    }
}
