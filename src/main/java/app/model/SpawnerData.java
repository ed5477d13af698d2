/*
 * Pooled record for a Spawner, which createNode obtains. It owns the spawnSpec request, which
 * recycle deletes, and two ints that reuse resets to 0.
 */
package app.model;

import app.effects.Spawner;
import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

/**
 * Record of a Spawner: every spawnInterval ms it makes a sprite from spawnSpec and hands it to its
 * owner with spawnArgument.
 */
public class SpawnerData extends SpriteSpec {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(SpawnerData.class);

	/**
	 * Request for the spec of spawned sprites; this record owns it, so recycle deletes it.
	 */
	public TaskRequest spawnSpec = null;
	public int spawnArgument;
	public int spawnInterval;

	@Override
	public Sprite createNode() {
		return Spawner.obtain();
	}

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static SpawnerData obtain() {
		return (SpawnerData) pool.acquire();
	}

	public void reuse() {
		super.reuse();
		spawnArgument = 0;
		spawnInterval = 0;
	}

	/**
	 * spawnSpec is nulled after delete so a repeated recycle leaves it alone; super.recycle runs
	 * last.
	 */
	public void recycle() {
		if (spawnSpec != null) {
			spawnSpec.delete();
			spawnSpec = null;
		}
		super.recycle();
	}
}
