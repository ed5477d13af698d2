/*
 * Pooled loader record that pairs an owned key request with a frame and an x/y position. reuse
 * zeroes the ints, and recycle deletes and nulls the key before the base recycle.
 */
package effects.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

/**
 * A sprite placed on a page: its renderer, frame and position.
 */
public class PlacementData extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(PlacementData.class);
    public TaskRequest key = null;
    public int frame;
    public int x;
    public int y;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static PlacementData obtain() {
        return (PlacementData) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // Frame and position default to 0, the origin.
        frame = 0;
        x = 0;
        y = 0;
    }

    public void recycle() {
        // The key is nulled after delete so a repeated recycle leaves it alone.
        if (key != null) {
            key.delete();
            key = null;
        }
        super.recycle();
    }
}
