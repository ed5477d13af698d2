/*
 * Pooled record for a PulsingSprite, which createNode obtains from that sprite's own pool. obtain
 * and newShadow draw from one static pool, and release returns the record there. reuse resets
 * every field, and since the record owns no sub-objects it has no recycle.
 */
package app.model;

import app.effects.PulsingSprite;
import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Record of a PulsingSprite: fade-in and fade-out speeds, the pulse between minAlpha and maxAlpha,
 * the delay before the fade-out, the blend mode and the scale relative to the tile map (0 = none).
 */
public class PulsingData extends SpriteSpec {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(PulsingData.class);

	public float fadeInSpeed;
	public float fadeOutSpeed;
	public int delay;
	public float pulseSpeed;
	public float minAlpha;
	public float maxAlpha;
	public int blendMode;
	public float scale;

	@Override
	public Sprite createNode() {
		return PulsingSprite.obtain();
	}

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static PulsingData obtain() {
		return (PulsingData) pool.acquire();
	}

	public void reuse() {
		super.reuse();
		// Defaults are unit fade speeds, no delay, and no pulse (pulseSpeed 0 with both alpha
		// bounds at 1), with blend mode 0 and scale 0.
		fadeInSpeed = 1;
		fadeOutSpeed = 1;
		delay = 0;
		pulseSpeed = 0;
		minAlpha = 1;
		maxAlpha = 1;
		blendMode = 0;
		scale = 0;
	}
}
