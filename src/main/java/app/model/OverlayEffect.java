/*
 * Pooled widget definition that owns two requests and two text buffers, all deleted and nulled in
 * recycle. Unlike its sibling definitions, getLayer takes its node from
 * OverlayController.getInstance rather than an obtain call. Instances of this definition still
 * come from and go back to the class's own pool.
 */
package app.model;

import app.core.Node;
import app.effects.OverlayController;
import app.engine.data.WidgetData;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of an OverlayController: the button that opens the overlay, the dialog it shows and the two
 * dialog variables its buttons set (not app.effects.OverlayEffect, the bubble script).
 */
public class OverlayEffect extends WidgetData {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(OverlayEffect.class);

	/** the ButtonData of the opening button */
	public TaskRequest topTrack = null;
	/** the dialog line the screen starts */
	public TaskRequest bottomTrack = null;
	/** dialog variable of the leave button */
	public TextBuffer leftTrack = null;
	/** dialog variable of the close button */
	public TextBuffer rightTrack = null;

	@Override
	public Node getLayer() {return OverlayController.getInstance();}

	@Override
	public void release() {pool.release(this);}

	public static Member newShadow() {return (Member) pool.acquire();}

	public static OverlayEffect obtain() {return (OverlayEffect) pool.acquire();}

	/**
	 * No reuse override is needed because every field is an owned reference that recycle clears.
	 * The null checks let a tile with only some of the four set be recycled.
	 */
	@Override
	public void recycle() {
		if (topTrack != null) {
			topTrack.delete();
			topTrack = null;
		}
		if (bottomTrack != null) {
			bottomTrack.delete();
			bottomTrack = null;
		}
		if (leftTrack != null) {
			leftTrack.delete();
			leftTrack = null;
		}
		if (rightTrack != null) {
			rightTrack.delete();
			rightTrack = null;
		}
		super.recycle();
	}
}
