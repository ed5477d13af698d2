/*
 * Pools grid blockers whose TileSprite probe is made in reuse, placed and sized from a
 * PooledSprite in loadFrom, and registered with the scene camera from onAttach to onDetach. The
 * cell accessors read the probe's position, so they report the record's pixel origin.
 */
package app.effects;

import app.config.Probe;
import app.core.event.BaseTile;
import app.grid.TileSprite;
import app.model.PooledSprite;
import neat.system.PooledInstanceFactory;

/**
 * A rectangle of the grid that blocks movable objects, made from a PooledSprite record
 * (origin and size in pixels). It puts itself in the tile map while attached, so that
 * MovableObject.collidesWith finds it as a Session.
 */
public class SpriteFactory extends BaseEffect implements Session {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(SpriteFactory.class);

	/**
	 * Null outside the span between reuse and recycle; loadFrom, onAttach and the accessors all
	 * dereference it, so reuse must run before any of them.
	 */
	private TileSprite probe = null;

	protected void loadFrom(BaseTile tile) {
		super.loadFrom(tile);
		PooledSprite sprite = (PooledSprite) tile;
		probe.setPosition(sprite.originX, sprite.originY);
		probe.setSize(sprite.sizeW, sprite.sizeH);
	}

	protected void onAttach() {
		super.onAttach();
		ownerScene.getCamera().addAll(this, probe);
	}

	protected void onDetach() {
		ownerScene.getCamera().removeAll(this, probe);
		super.onDetach();
	}

	public Probe getProbe() {
		return probe;
	}

	public int getCellX() {
		return probe.getX();
	}

	public int getCellY() {
		return probe.getY();
	}

	public static SpriteFactory obtain() {
		return (SpriteFactory) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		probe = TileSprite.obtain();
	}

	public void recycle() {
		probe.delete();
		probe = null;
		super.recycle();
	}
}
