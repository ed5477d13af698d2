/*
 * Told by Sprite.recycle when one of its sprites is removed.
 */
package app.engine;

public interface SpriteOwner {
	
	public void onSpriteRemoved(Sprite s);

}
