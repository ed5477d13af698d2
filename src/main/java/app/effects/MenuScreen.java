/*
 * Pooled effect that, when loaded from an ItemMetrics tile, resolves the tile's ownerBox into a
 * render layer through the scene. It keeps that layer until recycle hands it back to the scene.
 * Loading from any other tile type throws.
 */
package app.effects;

import app.core.event.BaseTile;
import app.model.ItemMetrics;

import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

/**
 * The menu screen an ItemMetrics record describes: it shows the record's box
 * (ownerBox) from its load until it is removed.
 */
public class MenuScreen extends BaseEffect {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(MenuScreen.class);

	private RenderLayer box = null;

	protected void loadFrom(BaseTile tile) {
		super.loadFrom(tile);
		// The type check comes after super.loadFrom, so the handle is already stored when a wrong
		// tile type throws.
		if (!(tile instanceof ItemMetrics)) {
			throw new RuntimeException("Not an ItemMetrics: " + tile);
		}
		ItemMetrics metrics = (ItemMetrics) tile;
		// A record without ownerBox leaves box null, and recycle then releases nothing.
		if (metrics.ownerBox != null) {
			box = ownerScene.resolveOverlay(metrics.ownerBox);
		}
	}

	public static MenuScreen obtain() {
		return (MenuScreen) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	public void recycle() {
		// The overlay goes back to the scene before the base recycle, while ownerScene is still
		// set.
		if (box != null) {
			ownerScene.releaseOverlay(box);
			box = null;
		}
		super.recycle();
	}
}
