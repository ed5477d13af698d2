/*
 * Pooled definition of the ActionSequencer widget: getLayer obtains a pooled sequencer, and
 * recycle deletes the owned step list before the base recycle.
 */
package app.engine.defs;

import app.core.Node;
import app.engine.ActionSequencer;
import app.engine.data.WidgetData;
import app.model.ItemList;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Definition of the ActionSequencer widget: its steps, ActionDefs run in order.
 */
public class SequenceDef extends WidgetData {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(SequenceDef.class);

	/**
	 * Null until set; recycle tolerates a record that never got a list.
	 */
	public ItemList steps = null;

	@Override
	public Node getLayer() {
		return ActionSequencer.obtain();
	}

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	@Override
	public void recycle() {
		if (steps != null) {
			steps.delete();
			steps = null;
		}
		super.recycle();
	}
}
