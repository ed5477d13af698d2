/*
 * Pooled widget definition whose getLayer yields a Screen. It owns nineteen requests, a
 * RequestList and two text buffers, and holds ten int offsets and icon positions. reuse resets the
 * ints and recycle gives up every owned member, so a pooled instance carries nothing over between
 * uses.
 */
package app.model;

import app.core.Node;
import app.effects.Screen;
import app.engine.data.WidgetData;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.pool.loader.RequestList;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a Screen: its frames, page fonts, button and icon graphics, offsets and click sound.
 */
public class ParticleSystem extends WidgetData {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(ParticleSystem.class);

	/** the six frames (ImageNode) of the dialog, one per screen state */
	public TaskRequest colorTrack = null;
	public TaskRequest alphaTrack = null;
	public TaskRequest sizeTrack = null;
	public TaskRequest velocityTrack = null;
	public TaskRequest forceTrack = null;
	public TaskRequest rotationTrack = null;
	/** page fonts */
	public TaskRequest alternatePageRef = null;
	public TaskRequest valueRef = null;
	public TaskRequest thirdRef = null;
	public TextBuffer mainStage = null;
	/** sprite name to TaskRequest */
	public RequestList curveTrack = null;
	public TaskRequest wideBody = null;
	public TaskRequest wideFrame = null;
	public TaskRequest buttonBody = null;
	public TaskRequest buttonEnd = null;
	public TaskRequest buttonRight = null;
	public TaskRequest buttonBottom = null;
	public TaskRequest checkboxIcon = null;
	public TaskRequest radioIcon = null;
	public TaskRequest pageLeftIcon = null;
	public TaskRequest pageRightIcon = null;
	public int offsetX;
	public int offsetY;
	public int buttonOffsetX;
	public int buttonOffsetY;
	public int checkboxIconX;
	public int checkboxIconY;
	public int radioIconX;
	public int radioIconY;
	public int pageIconX;
	public int pageIconY;
	public TextBuffer clickSound = null;

	@Override
	public Node getLayer() {return Screen.obtain();}

	@Override
	public void release() {pool.release(this);}

	public static Member newShadow() {return (Member) pool.acquire();}

	public static ParticleSystem obtain() {return (ParticleSystem) pool.acquire();}

	@Override
	public void reuse() {
		super.reuse();
		// All ten ints become 0, so a reused instance places every offset and icon position at (0,
		// 0) until they are assigned again.
		offsetX = 0;
		offsetY = 0;
		buttonOffsetX = 0;
		buttonOffsetY = 0;
		checkboxIconX = 0;
		checkboxIconY = 0;
		radioIconX = 0;
		radioIconY = 0;
		pageIconX = 0;
		pageIconY = 0;
	}

	@Override
	public void recycle() {
		// The nineteen request fields all go through drop and take back what it returns. The list
		// and the two text buffers below are deleted directly instead.
		colorTrack = drop(colorTrack);
		alphaTrack = drop(alphaTrack);
		sizeTrack = drop(sizeTrack);
		velocityTrack = drop(velocityTrack);
		forceTrack = drop(forceTrack);
		rotationTrack = drop(rotationTrack);
		alternatePageRef = drop(alternatePageRef);
		valueRef = drop(valueRef);
		thirdRef = drop(thirdRef);
		wideBody = drop(wideBody);
		wideFrame = drop(wideFrame);
		buttonBody = drop(buttonBody);
		buttonEnd = drop(buttonEnd);
		buttonRight = drop(buttonRight);
		buttonBottom = drop(buttonBottom);
		checkboxIcon = drop(checkboxIcon);
		radioIcon = drop(radioIcon);
		pageLeftIcon = drop(pageLeftIcon);
		pageRightIcon = drop(pageRightIcon);
		// curveTrack, mainStage and clickSound each need the null check because any of them may be
		// unset. Nulling them after delete means a repeated recycle skips them.
		if (curveTrack != null) {
			curveTrack.delete();
			curveTrack = null;
		}
		if (mainStage != null) {
			mainStage.delete();
			mainStage = null;
		}
		if (clickSound != null) {
			clickSound.delete();
			clickSound = null;
		}
		// super.recycle runs last, after every member this class owns has been handled.
		super.recycle();
	}
}
