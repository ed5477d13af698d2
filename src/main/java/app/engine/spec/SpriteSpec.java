/*
 * Abstract loaded member that owns a layerName request and leaves building the Sprite to
 * subclasses. recycle deletes the request before Member's recycle runs.
 */
package app.engine.spec;

import app.engine.Sprite;

import neat.loader.Member;
import neat.loader.TaskRequest;

/**
 * Loaded description of an app.engine.Sprite; createNode() builds the sprite.
 */
public abstract class SpriteSpec extends Member {

	public TaskRequest layerName = null;

	public abstract Sprite createNode();

	@Override
	public void recycle() {
		if (layerName != null) {
			layerName.delete();
			layerName = null;
		}
		super.recycle();
	}
}
