/*
 * Declares access to a text label and an integer center point.
 */
package app.effects;

import neat.pool.TextBuffer;

public interface ItemSource {

	TextBuffer getLabel();
	
	int getCenterX();
	
	int getCenterY();
	
}
