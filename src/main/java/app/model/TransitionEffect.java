/*
 * Pooled widget record that configures a BonusGame; getLayer hands one out through
 * BonusGame.obtain4 on each call. It holds eight int settings, which reuse resets to 0, and eight
 * owned sub-objects (a Table, requests, a text buffer and two item lists). recycle deletes and
 * nulls those sub-objects before the base recycle.
 */
package app.model;

import app.core.Node;
import app.effects.BonusGame;
import app.engine.data.WidgetData;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a BonusGame: countdown, sprite placement, the board label, the particle icon and the sound tracks.
 */
public class TransitionEffect extends WidgetData {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(TransitionEffect.class);

	/**
	 * These eight int settings are all zeroed by reuse, so any value left unset reads 0.
	 */
	public int directionValue;
	public int gapValue;
	public int stepValue;
	public int durationValue;
	public int delayValue;
	public int endFrame;
	public int loopValue;
	public int startFrame;
	/** countdown value to sound name */
	public Table fillTrack = null;
	/** each resolves to a ButtonData */
	public TaskRequest fromTrack = null;
	public TaskRequest toTrack = null;
	/** resolves to a PooledIcon */
	public TaskRequest maskTrack = null;
	public TaskRequest easeTrack = null;
	public TextBuffer pathTrack = null;
	/** track names played when the board shrinks (head) or grows (tail) */
	public ItemList headTrack = null;
	public ItemList tailTrack = null;

	@Override
	public Node getLayer() {return BonusGame.obtain4();}

	@Override
	public void release() {pool.release(this);}

	public static Member newShadow() {return (Member) pool.acquire();}

	public static TransitionEffect obtain() {return (TransitionEffect) pool.acquire();}

	@Override
	public void reuse() {
		super.reuse();
		directionValue = 0;
		gapValue = 0;
		stepValue = 0;
		durationValue = 0;
		delayValue = 0;
		endFrame = 0;
		loopValue = 0;
		startFrame = 0;
	}

	@Override
	public void recycle() {
		// Each owned sub-object is deleted and nulled, so a repeated recycle skips it;
		// super.recycle runs only after all eight are cleared.
		if (fillTrack != null) {
			fillTrack.delete();
			fillTrack = null;
		}
		if (fromTrack != null) {
			fromTrack.delete();
			fromTrack = null;
		}
		if (toTrack != null) {
			toTrack.delete();
			toTrack = null;
		}
		if (maskTrack != null) {
			maskTrack.delete();
			maskTrack = null;
		}
		if (easeTrack != null) {
			easeTrack.delete();
			easeTrack = null;
		}
		if (pathTrack != null) {
			pathTrack.delete();
			pathTrack = null;
		}
		if (headTrack != null) {
			headTrack.delete();
			headTrack = null;
		}
		if (tailTrack != null) {
			tailTrack.delete();
			tailTrack = null;
		}
		super.recycle();
	}
}
