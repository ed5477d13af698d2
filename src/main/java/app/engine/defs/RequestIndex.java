/*
 * Pooled keyed container whose entry type is given by the _default field; release and newShadow
 * use the same pool.
 */
package app.engine.defs;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * A definition's request entries, keyed by name.
 */
public class RequestIndex extends DefaultMember {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(RequestIndex.class);

	/**
	 * Type of the entries.
	 */
	public static transient RequestInfo _default;

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}
}
