/*
 * Receives a TextBuffer value tagged with an integer id.
 */
package app.engine;

import neat.pool.TextBuffer;

public interface ValueCallback {
	
	public void onData(int id,TextBuffer value);

}
