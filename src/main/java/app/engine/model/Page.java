/*
 * Pooled widget definition with no fields of its own. getLayer hands back a node from
 * PageController.obtain, and release returns this instance to the class's pool for newShadow to
 * hand out again.
 */
package app.engine.model;

import app.core.Node;
import app.engine.PageController;
import app.engine.data.WidgetData;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Definition of the PageController widget, the scene's toolbar.
 */
public class Page extends WidgetData {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(Page.class);

	@Override
	public Node getLayer() {
		return PageController.obtain();
	}

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}
}
