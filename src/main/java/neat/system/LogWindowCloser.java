package neat.system;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This class defines an event handler which disposes the log window when it is closing.
 */
class LogWindowCloser extends WindowAdapter {
   
	// Private fields
	
	// Parent log
	private final Logger logger;
	
	/**
	 * Handles a window closing event.
	 * @param e a window event.
	 */
	public void windowClosing(WindowEvent e) {
		logger.window.dispose();
	}
	
	// Constructor
	LogWindowCloser(Logger logger) {
		this.logger = logger;
	}
}
