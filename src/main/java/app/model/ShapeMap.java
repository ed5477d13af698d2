/*
 * Pooled keyed container of ShapeNode entries, the type named by the static _default field; it
 * offers newShadow and release but no typed obtain.
 */
package app.model;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Shapes of a scene effect, keyed by name.
 */
public class ShapeMap extends DefaultMember {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(ShapeMap.class);

	/**
	 * Type of the entries.
	 */
	public static transient ShapeNode _default;

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}
}
