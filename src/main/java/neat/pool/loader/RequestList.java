/*
 * Pooled list of TaskRequest entries that the loader fills as attributes; the _default field gives
 * the entry type, and newShadow is the factory the loader calls.
 */
package neat.pool.loader;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

/**
 * A loaded list of requests, kept in load order.
 */
public class RequestList extends DefaultMember {
	
	private static PooledInstanceFactory pool = new PooledInstanceFactory(RequestList.class);
	
	/**
	 * Type of the entries.
	 */
	public static transient TaskRequest _default;
	
	public static Member newShadow() {
		return (Member) pool.acquire();
	}
	
	public void release() {
		pool.release(this);
	}
}
