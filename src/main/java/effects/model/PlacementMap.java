/*
 * Pooled keyed container of PlacementData entries, the type named by the static _default field. It
 * adds only pooling, through obtain, newShadow and release, and holds no fields of its own.
 */
package effects.model;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * The sprites placed on the pages, keyed by page index.
 */
public class PlacementMap extends DefaultMember {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(PlacementMap.class);

    /**
     * Type of the entries.
     */
    public static transient PlacementData _default;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static PlacementMap obtain() {
        return (PlacementMap) pool.acquire();
    }
}
