/*
 * Pooled record for a ScalingSprite, created by createNode; obtain and newShadow share one static
 * pool, and release returns records to it.
 */
package app.model;

import app.effects.ScalingSprite;
import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Record of a ScalingSprite: it grows to maxValue at riseSpeed, holds for duration ms and shrinks at fallSpeed.
 */
public class ScalingData extends SpriteSpec {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(ScalingData.class);

	public float riseSpeed;
	public int duration;
	public float fallSpeed;
	public float maxValue;

	@Override
	public Sprite createNode() {
		return ScalingSprite.obtain();
	}

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static ScalingData obtain() {
		return (ScalingData) pool.acquire();
	}

	public void reuse() {
		super.reuse();
		// By default it rises and falls at speed 1 to a maximum of 1, with no hold, and it owns
		// nothing that needs freeing.
		riseSpeed = 1;
		duration = 0;
		fallSpeed = 1;
		maxValue = 1;
	}
}
