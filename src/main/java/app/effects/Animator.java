/*
 * Declares a single update callback that takes an int, a read-only vector and a float.
 */
package app.effects;

import neat.geometry.ReadableVector2;

public interface Animator {
	
	void update(int w, ReadableVector2 x, float y);
	
}
