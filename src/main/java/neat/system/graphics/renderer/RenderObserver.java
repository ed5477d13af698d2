/*
 * Receives each RenderObject synchronously from its notifyChange, while hasState reports the
 * change code.
 */
package neat.system.graphics.renderer;

interface RenderObserver
{
  public abstract void onChanged(RenderObject paramRenderObject);
}
