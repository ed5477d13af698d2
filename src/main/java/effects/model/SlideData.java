/*
 * Pooled record for a SlideEffect, which createNode obtains. It owns no sub-objects, so reuse
 * alone restores its state and there is no recycle.
 */
package effects.model;

import app.effects.SlideEffect;
import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Record of a SlideEffect: it rises for duration ms at a speed going from startSpeed to endSpeed; its alpha
 * stays startAlpha until fadeInEnd, then goes to endAlpha.
 */
public class SlideData extends SpriteSpec {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(SlideData.class);

	public int fadeInEnd;
	public int duration;
	public float startSpeed;
	public float endSpeed;
	public float startAlpha;
	public float endAlpha;

	@Override
	public Sprite createNode() {
		return SlideEffect.obtain();
	}

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static SlideData obtain() {
		return (SlideData) pool.acquire();
	}

	public void reuse() {
		super.reuse();
		// Defaults last 1000 ms, with zero start and end speed, alpha 1 at both ends and fadeInEnd
		// 0.
		fadeInEnd = 0;
		duration = 1000;
		startSpeed = 0;
		endSpeed = 0;
		startAlpha = 1;
		endAlpha = 1;
	}
}
