/*
 * Pooled record of an effect's text, timing and sound settings; reuse restores the defaults and
 * recycle deletes the two owned text buffers before the base recycle.
 */
package app.effects.model;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Record of an AnimatedEffect: its text, hold times (below 0 = none), sound and sound fades.
 */
public class EffectSpec extends Member {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(EffectSpec.class);

	public TextBuffer label = null;
	public int holdMs;
	public int minHoldMs;
	public int fadeInMs;
	public int fadeOutMs;
	public boolean fadeSoundOnEnd;
	public boolean hasAux;
	public TextBuffer soundName = null;

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static EffectSpec obtain() {
		return (EffectSpec) pool.acquire();
	}

	public void reuse() {
		super.reuse();
		// Minus one marks both holds as absent while the fades start at zero, so an untouched
		// record has neither a hold nor a fade.
		holdMs = -1;
		minHoldMs = -1;
		fadeInMs = 0;
		fadeOutMs = 0;
		fadeSoundOnEnd = false;
		hasAux = false;
	}

	public void recycle() {
		if (label != null) {
			label.delete();
			label = null;
		}
		if (soundName != null) {
			soundName.delete();
			soundName = null;
		}
		super.recycle();
	}
}
