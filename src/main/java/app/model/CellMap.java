/*
 * Pooled DefaultMember with no per-instance fields. Its static transient _default field of type
 * CellInfo is shared by all instances and is not part of any pooled instance's state.
 */
package app.model;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * The cells of a mask effect, keyed by path.
 */
public class CellMap extends DefaultMember {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(CellMap.class);

	/**
	 * Type of the entries.
	 */
	public static transient CellInfo _default;

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}
}
