/*
 * Pooled widget definition whose getLayer yields a PointerController. It owns nine path text
 * buffers, a highlight layer name, a CellMap and a helper sprite request, and holds two int
 * delays. reuse zeroes the delays, and recycle releases every owned member so the instance can be
 * handed out again from the class's pool.
 */
package app.model;

import app.core.Node;
import app.effects.PointerController;
import app.engine.data.WidgetData;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a PointerController: the hint paths the pointer runs, their delays and the per-path cells.
 */
public class MaskEffect extends WidgetData {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(MaskEffect.class);

	public TextBuffer startPath = null;
	public TextBuffer repeatPath = null;
	public TextBuffer cancelPath = null;
	public TextBuffer enterPath = null;
	public TextBuffer enterEmptyPath = null;
	public TextBuffer enterNodesPath = null;
	public TextBuffer enterSpacerPath = null;
	public TextBuffer enterClickablePath = null;
	public TextBuffer hintPath = null;
	public int repeatDelay;
	public int savedDelay;
	/** path name to CellInfo */
	public CellMap cells = null;
	public TaskRequest helperSprite = null;
	public TextBuffer highlightLayer = null;

	@Override
	public Node getLayer() {return PointerController.obtain();}

	@Override
	public void release() {pool.release(this);}

	public static Member newShadow() {return (Member) pool.acquire();}

	public static MaskEffect obtain() {return (MaskEffect) pool.acquire();}

	@Override
	public void reuse() {
		super.reuse();
		repeatDelay = 0;
		savedDelay = 0;
	}

	@Override
	public void recycle() {
		// Each text field is passed to drop and takes back whatever drop returns, so drop, not
		// this method, decides the field's final value.
		startPath = drop(startPath);
		repeatPath = drop(repeatPath);
		cancelPath = drop(cancelPath);
		enterPath = drop(enterPath);
		enterEmptyPath = drop(enterEmptyPath);
		enterNodesPath = drop(enterNodesPath);
		enterSpacerPath = drop(enterSpacerPath);
		enterClickablePath = drop(enterClickablePath);
		hintPath = drop(hintPath);
		highlightLayer = drop(highlightLayer);
		// cells and helperSprite are deleted directly rather than through drop, with the same null
		// check and nulling used by the other classes here.
		if (cells != null) {
			cells.delete();
			cells = null;
		}
		if (helperSprite != null) {
			helperSprite.delete();
			helperSprite = null;
		}
		super.recycle();
	}
}
