/*
 * Animation contract; NodeManager.tick calls prepare once, before a node's first step.
 */
package app.core;

public interface Animatable {
	void step(int delta);
	void prepare();
}
