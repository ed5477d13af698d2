/*
 * Pooled DefaultMember whose only overrides are for pooling. obtain returns a typed instance and
 * newShadow returns one as a Member, both from one static pool.
 */
package app.model;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * An ordered loaded list: its values are the elements, its names their keys.
 */
public class ItemList extends DefaultMember {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ItemList.class);

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static ItemList obtain() {
        return (ItemList) pool.acquire();
    }
}
