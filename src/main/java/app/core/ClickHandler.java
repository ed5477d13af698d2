/*
 * Input node for click and release events; returning true ends that event's dispatch.
 */
package app.core;

import neat.system.applet.PooledKeyPress;
import neat.system.applet.PooledKeyRelease;

public interface ClickHandler extends InputNode {
	boolean handleClick(PooledKeyPress event);
	boolean handleRelease(PooledKeyRelease event);
}
