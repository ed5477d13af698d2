/*
 * Pooled widget record that configures a PlayStage, which getLayer returns through obtainInstance
 * on each call. It holds six board and slot coordinates, a row limit, fourteen owned TaskRequests
 * and four owned text buffers. reuse sets the coordinates to 0 and the limit to -1, and recycle
 * passes all eighteen owned fields through the inherited drop before the base recycle.
 */
package effects.model;

import app.core.Node;
import app.effects.PlayStage;
import app.engine.data.WidgetData;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a PlayStage: board placement, its layers, sprites, overlays, music texts and intro/outro dialogs.
 */
public class StageData extends WidgetData {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(StageData.class);

	public int boardX;
	public int boardY;
	public int slotZeroX;
	public int slotZeroY;
	public int slotTwoX;
	public int slotTwoY;
	/** rows above the bottom that count; <0 = all */
	public int rowsLimit;
	public TaskRequest backdropName = null;
	public TaskRequest boardName = null;
	public TaskRequest bannerName = null;
	public TaskRequest startRendererName = null;
	public TaskRequest endRendererName = null;
	public TaskRequest slideName = null;
	public TaskRequest slideAltName = null;
	public TaskRequest trailName = null;
	public TaskRequest sparkName = null;
	public TaskRequest enterOverlay = null;
	public TaskRequest exitOverlay = null;
	public TaskRequest endOverlay = null;
	public TaskRequest introRequest = null;
	public TaskRequest outroRequest = null;
	public TextBuffer bonusEffect = null;
	public TextBuffer musicOn = null;
	public TextBuffer musicOff = null;
	public TextBuffer separator = null;

	@Override
	public Node getLayer() {return PlayStage.obtainInstance();}

	@Override
	public void release() {pool.release(this);}

	public static Member newShadow() {return (Member) pool.acquire();}

	public static StageData obtain() {return (StageData) pool.acquire();}

	@Override
	public void reuse() {
		super.reuse();
		boardX = 0;
		boardY = 0;
		slotZeroX = 0;
		slotZeroY = 0;
		slotTwoX = 0;
		slotTwoY = 0;
		// The limit defaults to -1, not 0, so a record that never sets it takes the negative case.
		rowsLimit = -1;
	}

	@Override
	public void recycle() {
		// drop is applied to both the request and the text fields, and each field is overwritten
		// with its result, in declaration order.
		backdropName = drop(backdropName);
		boardName = drop(boardName);
		bannerName = drop(bannerName);
		startRendererName = drop(startRendererName);
		endRendererName = drop(endRendererName);
		slideName = drop(slideName);
		slideAltName = drop(slideAltName);
		trailName = drop(trailName);
		sparkName = drop(sparkName);
		enterOverlay = drop(enterOverlay);
		exitOverlay = drop(exitOverlay);
		endOverlay = drop(endOverlay);
		introRequest = drop(introRequest);
		outroRequest = drop(outroRequest);
		bonusEffect = drop(bonusEffect);
		musicOn = drop(musicOn);
		musicOff = drop(musicOff);
		separator = drop(separator);
		super.recycle();
	}
}
