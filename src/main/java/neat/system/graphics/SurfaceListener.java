package neat.system.graphics;

import neat.system.graphics.renderer.Drawable;
import neat.system.wrapper.directx.DxSurface;

/**
 * Interface that controls the behavior of
 * surface related resources held in DirectX based objects.
 */
public interface SurfaceListener
{
	/**
	 * Binds the listener to the surface of the given target.
	 */
	public void attach(Drawable renderer, DxSurface surface);

	/**
	 * Releases the binding to the surface of the given target.
	 */
	public void detach(Drawable renderer, DxSurface surface);
}
