/*
 * Pooled request entry: a TaskRequest that returns to its own pool on release and comes from it
 * through newShadow.
 */
package app.engine.defs;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

/**
 * An entry of NodeDef.index that points at a handler definition.
 */
public class RequestInfo extends TaskRequest {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(RequestInfo.class);

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}
}
