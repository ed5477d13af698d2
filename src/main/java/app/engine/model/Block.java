/*
 * Pooled document table that owns its four text buffers and its hit list. create and newShadow
 * both take from the pool, reuse zeroes capacity, and recycle deletes every owned part before the
 * base recycle.
 */
package app.engine.model;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * One table of a document: its keys, content and at most capacity hits.
 */
public class Block extends Member {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(Block.class);

	public TextBuffer header = null;
	public TextBuffer content = null;
	public TextBuffer startKey = null;
	public TextBuffer endKey = null;
	public int capacity;
	public HitList hits = null;

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static Block create() {
		return (Block) pool.acquire();
	}

	@Override
	public void reuse() {
		super.reuse();
		// Only capacity is reset here; the owned references are cleared by recycle instead.
		capacity = 0;
	}

	@Override
	public void recycle() {
		if (header != null) {
			header.delete();
			header = null;
		}
		if (content != null) {
			content.delete();
			content = null;
		}
		if (startKey != null) {
			startKey.delete();
			startKey = null;
		}
		if (endKey != null) {
			endKey.delete();
			endKey = null;
		}
		if (hits != null) {
			hits.delete();
			hits = null;
		}
		super.recycle();
	}
}
