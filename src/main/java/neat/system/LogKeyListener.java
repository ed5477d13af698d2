package neat.system;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * This class defines a key event handler for the logger output window.
 */
class LogKeyListener implements KeyListener {
	
	// Private fields
	
	// Parent log
	private final Logger logger;
	
	/**
	 * Handles a key typed event.
	 * @param e a key event.
	 */
	public void keyTyped(KeyEvent e) {
	}
	
	/**
	 * Handles a key pressed event.
	 * @param e a key event.
	 */
	public void keyPressed(KeyEvent e) {
	}
	
	/**
	 * Handles a key released event.
	 * @param e a key event.
	 */
	public void keyReleased(KeyEvent e) {
	}
	
	// Constructor
	LogKeyListener(Logger logger) {
		this.logger = logger;
	}
}
