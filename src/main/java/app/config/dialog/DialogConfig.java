/*
 * Pooled holder of a dialog script's command table, variable table and value text. newShadow takes
 * an instance from the class's static pool and release returns it. recycle deletes and nulls the
 * three owned objects before the base recycle; there is no reuse override because the class has no
 * scalar state.
 */
package app.config.dialog;

import app.model.Table;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * A loaded dialog script: its commands in order (each a text or a Table of
 * arguments), its initial variables and its value.
 */
public class DialogConfig extends Member {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(DialogConfig.class);

	public Table commands = null;
	public Table variables = null;
	public TextBuffer value = null;

	/**
	 * Returns the held buffer itself, not a copy. It is deleted when this record is recycled.
	 */
	public TextBuffer getValue() {
		return value;
	}

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	@Override
	public void recycle() {
		if (commands != null) {
			commands.delete();
			commands = null;
		}
		if (variables != null) {
			variables.delete();
			variables = null;
		}
		if (value != null) {
			value.delete();
			value = null;
		}
		super.recycle();
	}
}
