/*
 * Pooled render layer tied to one DxControl, which obtain sets and recycle drops. Drawing puts
 * nothing on the screen itself; it only grows a dirty area by the layer's rectangle when hasScale
 * is true.
 */
package neat.system.graphics;

import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.wrapper.directx.DxControl;

/**
 * The DirectX render layer.
 */
public class DxRenderState extends RenderLayer implements Drawable
{
	private static PooledInstanceFactory pool =
		new PooledInstanceFactory(DxRenderState.class);

	private DxControl control;

	/**
	 * Lets the surface take the transparency the layer has just set on its drawable.
	 */
	protected void onApply()
	{
		// The drawable is invalidated so that it picks up the new state at once.
		getDrawable().onInvalidate();
	}

	protected void onRevert()
	{
	}

	/**
	 * Adds the layer's screen area to the given bounds when it draws with transparency.
	 * RenderLayer's getWidth()/getHeight() give its position, getX()/getY() its size.
	 */
	public void draw(Bounds coords)
	{
		if (this.hasScale())
		{
			// An empty coords is set from the layer's rectangle; a non-empty one grows to the box
			// around both, and include skips the layer when its size is not positive.
			if (!coords.isSet())
				coords.set(getWidth(), getHeight(), getX(), getY());
			else
				coords.include(getWidth(), getHeight(), getX(), getY());
		}
	}

	public static DxRenderState obtain(DxControl control)
	{
		DxRenderState instance = (DxRenderState) pool.acquire();
		// Assigned after acquire, since recycle cleared the control before the instance went back
		// to the pool.
		instance.control = control;
		return instance;
	}

	public void delete()
	{
		pool.release(this);
	}

	public void recycle()
	{
		this.control = null;
		super.recycle();
	}
}
