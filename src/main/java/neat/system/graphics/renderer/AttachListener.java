/*
 * Callbacks a drawable invokes on each registered listener when it reports attach or detach; getId
 * identifies the listener.
 */
package neat.system.graphics.renderer;

interface AttachListener
{
	public void onAttached(Drawable drawable);
	public void onDetached(Drawable drawable);
	public int getId();
}
