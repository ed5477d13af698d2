/*
 * Pooled widget record that configures the TriggerAnimator; getLayer returns that animator's
 * single instance rather than a new node. It owns eight sub-objects (a request, text buffers, a
 * list and maps) that recycle deletes one by one. reuse resets only the two ints and leaves the
 * references for recycle to clear.
 */
package app.model;

import app.core.Node;
import app.effects.TriggerAnimator;
import app.effects.model.TriggerMap;
import app.engine.data.WidgetData;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.pool.loader.RequestList;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a TriggerAnimator: its camera font, the bubble scripts, the trigger zones and idle timings.
 */
public class SceneEffect extends WidgetData {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(SceneEffect.class);

	public TaskRequest cameraTrack = null;
	public TextBuffer lightTrack = null;
	/** key to TaskRequest of a DialogConfig */
	public RequestList shadowTrack = null;
	/** key to ShapeNode */
	public ShapeMap rootTrack = null;
	/** key to TriggerData: zones entered by hovering */
	public TriggerMap leftBand = null;
	/** TriggerData picked at random when idle */
	public TriggerMap rightBand = null;
	public TextBuffer fogTrack = null;
	public TextBuffer skyTrack = null;
	public int zoomLevel;
	public int fadeTime;

	@Override
	public Node getLayer() {return TriggerAnimator.getInstance();}

	@Override
	public void release() {pool.release(this);}

	public static Member newShadow() {return (Member) pool.acquire();}

	public static SceneEffect obtain() {return (SceneEffect) pool.acquire();}

	@Override
	public void reuse() {
		super.reuse();
		zoomLevel = 0;
		fadeTime = 0;
	}

	@Override
	public void recycle() {
		// Each owned field is deleted and then nulled, so a repeated recycle deletes nothing
		// twice; super.recycle runs only after all eight are cleared.
		if (cameraTrack != null) {
			cameraTrack.delete();
			cameraTrack = null;
		}
		if (lightTrack != null) {
			lightTrack.delete();
			lightTrack = null;
		}
		if (shadowTrack != null) {
			shadowTrack.delete();
			shadowTrack = null;
		}
		if (rootTrack != null) {
			rootTrack.delete();
			rootTrack = null;
		}
		if (leftBand != null) {
			leftBand.delete();
			leftBand = null;
		}
		if (rightBand != null) {
			rightBand.delete();
			rightBand = null;
		}
		if (fogTrack != null) {
			fogTrack.delete();
			fogTrack = null;
		}
		if (skyTrack != null) {
			skyTrack.delete();
			skyTrack = null;
		}
		super.recycle();
	}
}
