/*
 * Pooled event definition with no fields of its own; release returns it to its pool and newShadow
 * takes one from it.
 */
package app.engine.defs;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Event definition handed to EventResolver.onEvent.
 */
public class EventDef extends Member {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(EventDef.class);

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}
}
