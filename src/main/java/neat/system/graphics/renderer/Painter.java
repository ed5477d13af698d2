/*
 * Pooled drawing backend contract: it draws task requests or overlays with a matrix between begin
 * and end, exposes its buffer, busy state, alpha and layer, and can copy itself.
 */
package neat.system.graphics.renderer;

import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.Recyclable;
import neat.system.applet.ResourceProvider;

public interface Painter extends Recyclable
{
	public void draw(ResourceProvider provider, TaskRequest taskRequest);

	void draw(ResourceProvider provider, AlphaOverlay overlay, TextBuffer matrix);

	public TextBuffer getBuffer();

	public void begin();

	public void end();

	public boolean isBusy();

	public void setAlpha(float value);

	public Painter createCopy();

	public int getLayer();
}
