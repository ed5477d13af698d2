/*
 * Widget state tile whose getLayer builds a new node through the subclass's createState on every
 * call.
 */
package app.engine.base;

import app.core.Node;
import app.engine.data.WidgetData;

/**
 * Base of the state tiles whose node is built by createState().
 */
public abstract class BaseState extends WidgetData {

	public abstract Node createState();

	@Override
	public Node getLayer() {
		return createState();
	}
}
