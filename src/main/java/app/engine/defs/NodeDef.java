/*
 * Definition tile whose layer is a new renderer from the subclass on every call; it owns a
 * RequestIndex that recycle deletes.
 */
package app.engine.defs;

import app.core.Node;
import app.engine.data.WidgetData;

/**
 * Definition tile whose node is built by createRenderer(); index maps a name
 * to its request entry.
 */
public abstract class NodeDef extends WidgetData {

	public RequestIndex index = null;

	public abstract Node createRenderer();

	@Override
	public Node getLayer() {
		return createRenderer();
	}

	@Override
	public void recycle() {
		if (index != null) {
			index.delete();
			index = null;
		}
		super.recycle();
	}
}
