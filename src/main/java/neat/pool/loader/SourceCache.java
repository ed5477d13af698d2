/*
 * Pooled list of TextBuffer entries read by the loader, with get narrowed to TextBuffer. obtain
 * and newShadow both take from the same pool, the first for code and the second for the loader.
 */
package neat.pool.loader;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * A loaded list of texts, kept in load order.
 */
public class SourceCache extends DefaultMember {
	
	private static PooledInstanceFactory pool = new PooledInstanceFactory(SourceCache.class);
	
	/**
	 * Type of the entries.
	 */
	public static transient TextBuffer _default;
	
	public TextBuffer get(int index) {
		// The cast holds as long as every stored value is a TextBuffer, as _default declares.
		return (TextBuffer) super.get(index);
	}
	
	public static SourceCache obtain() {
		return (SourceCache) pool.acquire();
	}
	
	public static Member newShadow() {
		return (Member) pool.acquire();
	}
	
	public void release() {
		pool.release(this);
	}
}
