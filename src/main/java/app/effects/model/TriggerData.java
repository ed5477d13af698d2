/*
 * Pooled trigger zone record: reuse returns it to an empty box with kind zero and no key, and
 * recycle deletes the key buffer.
 */
package app.effects.model;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * A trigger zone of a TriggerAnimator scene: its box (x below 0 = none), kind and key.
 */
public class TriggerData extends Member {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(TriggerData.class);

	public int x;
	public int y;
	public int width;
	public int height;
	public int kind;
	public TextBuffer key = null;

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static TriggerData obtain() {
		return (TriggerData) pool.acquire();
	}

	public void reuse() {
		super.reuse();
		// Minus one in x is the no-box marker, so an entry whose x is never set counts as having
		// no zone.
		x = -1;
		y = -1;
		width = 0;
		height = 0;
		kind = 0;
	}

	public void recycle() {
		if (key != null) {
			key.delete();
			key = null;
		}
		super.recycle();
	}
}
