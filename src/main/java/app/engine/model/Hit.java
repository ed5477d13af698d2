/*
 * Pooled table entry holding two owned text buffers and an int position. create and newShadow draw
 * from the same pool, reuse zeroes the position, and recycle deletes both buffers.
 */
package app.engine.model;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * One entry of a table: its text, end key and position.
 */
public class Hit extends Member {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(Hit.class);

	public TextBuffer text = null;
	public TextBuffer end = null;
	public int position;

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static Hit create() {
		return (Hit) pool.acquire();
	}

	@Override
	public void reuse() {
		// Only position is reset here; text and end are cleared by recycle instead.
		super.reuse();
		position = 0;
	}

	@Override
	public void recycle() {
		if (text != null) {
			text.delete();
			text = null;
		}
		if (end != null) {
			end.delete();
			end = null;
		}
		super.recycle();
	}
}
