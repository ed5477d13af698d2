package app.effects;

import neat.pool.TextBuffer;

public interface ItemSource {

	TextBuffer getVariable();
	
	int getIndex();
	
	int getCount();
	
}
