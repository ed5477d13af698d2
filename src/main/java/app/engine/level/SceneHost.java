/*
 * Pooled root record of the start module that owns its two requests and deletes each one that is
 * present on recycle.
 */
package app.engine.level;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

/**
 * Root object of the start module: content refers to the display root,
 * holder to the level.
 */
public class SceneHost extends Member {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(SceneHost.class);

	public TaskRequest content = null;
	public TaskRequest holder = null;

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	@Override
	public void recycle() {
		// Each request is checked and cleared on its own, so a host holding only one of them still
		// recycles without error.
		if (content != null) {
			content.delete();
			content = null;
		}
		if (holder != null) {
			holder.delete();
			holder = null;
		}
		super.recycle();
	}
}
