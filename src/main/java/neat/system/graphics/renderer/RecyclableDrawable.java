/*
 * Drawable whose recycle first detaches from its sprite, so it must still be attached when
 * recycled.
 */
package neat.system.graphics.renderer;

public abstract class RecyclableDrawable extends Drawable
{
	public void recycle()
	{
		detach();
		super.recycle();
	}
	
	public abstract void delete();
}
