/*
 * Pooled subclass of SpriteFactory with a static pool of its own. obtain takes an instance from
 * it, and delete returns it there.
 */
package app.effects;

import neat.system.PooledInstanceFactory;

/**
 * The blocking strip of a PooledLabel record: a SpriteFactory of its own pool. Its depth is
 * the record's tag (ContentScrollView's border blockers lie one above the view).
 */
public class LabelFactory extends SpriteFactory {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(LabelFactory.class);

	public static LabelFactory obtain() {
		return (LabelFactory) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}
}
