/*
 * Pooled definition of the EffectPlayer widget. getLayer obtains a new pooled player, and reuse
 * resets play to a single non-looping, non-auto-started run with no hold. Recycle deletes the
 * owned overlay.
 */
package app.engine.defs;

import app.core.Node;
import app.engine.EffectPlayer;
import app.engine.data.WidgetData;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.AlphaOverlay;

/**
 * Definition of the EffectPlayer widget: the overlay its painters draw, how
 * many painters it cycles through and how it plays them.
 */
public class EffectDef extends WidgetData {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(EffectDef.class);

	public AlphaOverlay source = null;
	public int repeatCount;
	public boolean loop;
	public int holdMs;
	public boolean autoStart;
	public boolean keepLoaded;

	@Override
	public Node getLayer() {
		return EffectPlayer.obtain();
	}

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	@Override
	public void reuse() {
		super.reuse();
		repeatCount = 1;
		loop = false;
		holdMs = 0;
		autoStart = false;
		keepLoaded = false;
	}

	@Override
	public void recycle() {
		// The overlay is owned by this record, so it is deleted here and the field cleared before
		// the base recycle.
		if (source != null) {
			source.delete();
			source = null;
		}
		super.recycle();
	}
}
