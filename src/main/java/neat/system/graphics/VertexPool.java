/*
 * Pooled render layer whose apply and revert hooks do nothing, so drawing with it changes no
 * device state; obtain and delete move instances in and out of its pool.
 */
package neat.system.graphics;

import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

/**
 * The AWT render layer: it needs no device state around a draw.
 */
public class VertexPool extends RenderLayer
{
	private static PooledInstanceFactory pool =
		new PooledInstanceFactory(VertexPool.class);

	protected void onApply()
	{
	}

	protected void onRevert()
	{
	}

	public static VertexPool obtain()
	{
		return (VertexPool) pool.acquire();
	}

	public void delete()
	{
		pool.release(this);
	}
}
