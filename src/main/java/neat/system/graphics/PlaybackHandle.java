/*
 * A pooled sound source that a player creates, sets up from a provider and a name, and can
 * duplicate.
 */
package neat.system.graphics;

import neat.pool.TextBuffer;
import neat.system.Recyclable;

public interface PlaybackHandle
	extends Recyclable
{

	void setup(neat.system.applet.ResourceProvider soundFilter, TextBuffer encoder);

	PlaybackHandle duplicate();

}
