/*
 * Abstract widget definition whose getLayer delegates to the subclass's createNode, so each call
 * yields what createNode builds.
 */
package app.engine.spec;

import app.core.Node;
import app.engine.data.WidgetData;

/**
 * Base of the pooled tiles whose node is built by createNode().
 */
public abstract class PoolEntry extends WidgetData {

	public abstract Node createNode();

	@Override
	public Node getLayer() {
		return createNode();
	}
}
