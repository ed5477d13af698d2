/*
 * Pooled keyed container whose entries are TriggerData, as the type of the _default field
 * declares; release and newShadow hand instances back to and out of the same pool.
 */
package app.effects.model;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Trigger areas of a scene effect band, keyed by name.
 */
public class TriggerMap extends DefaultMember {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(TriggerMap.class);

	/**
	 * Type of the entries.
	 */
	public static transient TriggerData _default;

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}
}
