/*
 * Input node for key up and key down events; returning true ends that event's dispatch.
 */
package app.core;

import neat.system.applet.PooledMouseEventA;
import neat.system.applet.PooledMouseEventB;

public interface KeyHandler extends InputNode {
	boolean handleKeyUp(PooledMouseEventA event);
	boolean handleKeyDown(PooledMouseEventB event);
}
