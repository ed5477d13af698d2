/*
 * Single callback through which an owner applies its object clip to the given render layer.
 */
package neat.system.graphics.renderer;

interface LayerOwner
{
  public abstract void applyObjectClip(RenderLayer paramRenderLayer);
}
