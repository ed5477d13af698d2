/*
 * Pooled widget definition whose getLayer yields a RenderLayer from RenderLayer.obtain. Its only
 * owned value is the source overlay, which recycle deletes before WidgetData's own recycle runs.
 */
package app.engine.model;

import app.core.Node;
import app.engine.RenderLayer;
import app.engine.data.WidgetData;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.Overlay;

/**
 * Definition of the RenderLayer widget: the overlay its render context is
 * loaded from.
 */
public class Frame2 extends WidgetData {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(Frame2.class);

	public Overlay source = null;

	@Override
	public Node getLayer() {
		return RenderLayer.obtain();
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
		// Nulling the field after delete lets a second recycle skip the overlay instead of
		// deleting it again.
		if (source != null) {
			source.delete();
			source = null;
		}
		super.recycle();
	}
}
