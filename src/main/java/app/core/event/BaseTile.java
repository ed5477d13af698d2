/*
 * Abstract pooled effect that can own a TextBuffer surface. On recycle it deletes that surface and
 * clears the reference before the parent recycle runs.
 */
package app.core.event;

import app.core.Node;
import app.model.EffectData;

import neat.pool.TextBuffer;

public abstract class BaseTile extends EffectData {

	public TextBuffer surface = null;

	public static int instanceCount = 0;

	public BaseTile() {
		super();
	}

	@Override
	public void recycle() {
		if(surface != null) {
			surface.delete();
			surface = null;
		}
		super.recycle();
	}

	public abstract Node getLayer();
	
	@Override
	public void reuse() {
		super.reuse();
	}
	
}
