package app.engine.data;

import app.core.event.BaseTile;

/**
 * Base of every tile whose node is a BaseWidget; tag is the node's depth.
 */
public abstract class WidgetData extends BaseTile {

	public int tag;

	@Override
	public void reuse() {
		super.reuse();
		tag = 0;
	}
}
