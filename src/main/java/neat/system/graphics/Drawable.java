package neat.system.graphics;

import neat.system.graphics.renderer.Bounds;

/**
 * Interface for objects that take part in drawing.
 */
public interface Drawable
{
	/**
	 * Here is the drawing-related code at display time.
	 */
	public void draw(Bounds coords);
}
