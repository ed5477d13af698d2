/*
 * Pooled widget definition whose getLayer yields a PuzzleScene. It holds three int timings and
 * three spawn points as x and y pairs, and owns one text key and four requests. reuse zeroes all
 * nine ints and recycle deletes the five owned members, so an instance can cycle through the pool
 * without keeping old values.
 */
package app.model;

import app.core.Node;
import app.effects.PuzzleScene;
import app.engine.data.WidgetData;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a PuzzleScene: round durations, hint timing, spawn points and the overlays it shows.
 */
public class ParticleEffect extends WidgetData {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(ParticleEffect.class);

	public int checkDuration;
	public int playDuration;
	public int hintInterval;
	public int spawnX1;
	public int spawnY1;
	public int spawnX2;
	public int spawnY2;
	public int spawnX3;
	public int spawnY3;
	public TextBuffer hintKey = null;
	/** resolves to the ButtonData of the scene's button */
	public TaskRequest buttonRef = null;
	public TaskRequest frameOverlay = null;
	public TaskRequest lockedOverlay = null;
	public TaskRequest unlockedOverlay = null;

	@Override
	public Node getLayer() {return PuzzleScene.obtain();}

	@Override
	public void release() {pool.release(this);}

	public static Member newShadow() {return (Member) pool.acquire();}

	public static ParticleEffect obtain() {return (ParticleEffect) pool.acquire();}

	@Override
	public void reuse() {
		super.reuse();
		// All nine ints become 0, so after reuse the three spawn points all sit at (0, 0) until
		// assigned again.
		checkDuration = 0;
		playDuration = 0;
		hintInterval = 0;
		spawnX1 = 0;
		spawnY1 = 0;
		spawnX2 = 0;
		spawnY2 = 0;
		spawnX3 = 0;
		spawnY3 = 0;
	}

	@Override
	public void recycle() {
		// Each owned member is deleted and nulled behind a null check, so a tile with some
		// references unset recycles without error and a repeated recycle deletes nothing twice.
		if (hintKey != null) {
			hintKey.delete();
			hintKey = null;
		}
		if (buttonRef != null) {
			buttonRef.delete();
			buttonRef = null;
		}
		if (frameOverlay != null) {
			frameOverlay.delete();
			frameOverlay = null;
		}
		if (lockedOverlay != null) {
			lockedOverlay.delete();
			lockedOverlay = null;
		}
		if (unlockedOverlay != null) {
			unlockedOverlay.delete();
			unlockedOverlay = null;
		}
		super.recycle();
	}
}
