/*
 * Pooled widget definition without fields. getLayer yields a node from SearchController.obtain,
 * and newShadow and release take instances from and return them to the class's own pool.
 */
package app.engine.model;

import app.core.Node;
import app.engine.SearchController;
import app.engine.data.WidgetData;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Definition of the SearchController widget.
 */
public class Query extends WidgetData {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(Query.class);

	@Override
	public Node getLayer() {
		return SearchController.obtain();
	}

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}
}
