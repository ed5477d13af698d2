/*
 * Pooled keyed container of Blocks, with the entry type given by the _default field; create and
 * newShadow both acquire from the one pool, and release returns to it.
 */
package app.engine.model;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * A document's keyed list of Blocks.
 */
public class BlockList extends DefaultMember {

	public static transient Block _default;

	private static PooledInstanceFactory pool = new PooledInstanceFactory(BlockList.class);

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static BlockList create() {
		return (BlockList) pool.acquire();
	}
}
