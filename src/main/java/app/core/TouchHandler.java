/*
 * Input node for touch start and move events; returning true ends that event's dispatch.
 */
package app.core;

import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;

public interface TouchHandler extends InputNode {
	boolean handleTouchStart(PooledMouseEventC event);
	boolean handle(PooledMouseEventD event);
}
