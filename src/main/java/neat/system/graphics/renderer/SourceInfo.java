/*
 * Pooled handle to a loaded texture, giving its id, width and height.
 */
package neat.system.graphics.renderer;

import neat.system.Recyclable;

public interface SourceInfo extends Recyclable
{
	public int getSourceId();
	public int getWidth();
	public int getHeight();
}
