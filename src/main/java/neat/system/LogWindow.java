/*
 * Holds the logger's output text in an AWT frame. The Logger constructor creates one LogWindow and
 * passes itself in, and LogWindowCloser reaches it through the logger's window field and calls
 * dispose when the frame is closing. A new window starts hidden, with scrolling on, reporting
 * level 1, a zero flush timestamp and empty output, error and message buffers.
 */
package neat.system;

import java.awt.Frame;
import java.awt.TextArea;

/**
 * This class defines a frame which holds the logger's text area.
 */
class LogWindow extends Frame {
	
	// Private fields
	
	// Text being displayed
	private TextArea textArea;
	
	// Scroll flag
	private boolean scrolling;
	
	// Dialog state
	private boolean hidden;
	
	// Reporting level
	private int level;
	
	// Flush timestamp
	private long timestamp;
	
	// Output buffer
	private StringBuffer buffer;
	
	// Pending flag
	private boolean pending;
	
	// Error buffer
	private StringBuffer errorBuffer;

	// Message buffer
	private StringBuffer messageBuffer;

	// Parent log
	private final Logger logger;
	
	/**
	 * Obtains the displayed text.
	 * @return the displayed text.
	 */
	public String getText() {
		// Reads straight from the text area, so it returns whatever the area holds right now.
		return textArea.getText();
	}
	
	public void dispose() {
	}
	
	public void clear() {
	}
	
	public void flush() {
	}
	
	private void appendThrowable(StringBuffer stringBuffer, Throwable throwable) {
	}
	
	private void append(String text, boolean multiLine, boolean thread) {
	}
	
	public void print(String text) {
	}
	
	public void printThrowable(Throwable throwable) {
	}
	
	public void update() {
	}
	
	// Constructor
	public LogWindow(Logger logger) {
		// The frame title is passed through decodeString before the Frame constructor receives it.
		super(decodeString(""));
		this.logger = logger;
		textArea = new TextArea();
		scrolling = true;
		hidden = false;
		level = 1;
		timestamp = 0L;
		buffer = new StringBuffer();
		pending = false;
		errorBuffer = new StringBuffer();
		messageBuffer = new StringBuffer();
		// The window stays hidden until something makes it visible.
		super.setVisible(false);
	}
	
	/**
	 * Works on a copy of the text from toCharArray and XORs each character with one of five
	 * constants, picked by the character's position mod 5, then returns the result as a new
	 * String.
	 */
	private static String decodeString(String text) {
      char[] cachedData = text.toCharArray();
      int cachedCount = cachedData.length;
      boolean cachedErrored = false;
      // For text of two or more characters the flag starts true, so the first pass only clears it;
      // single-character text goes straight to the transform branch.
      if (cachedCount <= 1)
         cachedErrored = false;
      else
         cachedErrored = true;
      int cachedIndex = 0;
      for (;;) {
         if (cachedErrored) {
            if (cachedIndex >= cachedCount)
               return new String(cachedData);
            cachedErrored = false;
         }
         else {
            char[] cachedBuffer = cachedData;
            int cachedOffset = cachedIndex;
            // This inner loop always breaks after one character, so each outer pass transforms at
            // most one position.
            for (;;) {
               char cachedChar = cachedBuffer[cachedOffset];
               int cachedMod;
               // Example: the character at index 7 gives 7 % 5 = 2 and uses the case 2 constant.
               switch (cachedIndex % 5) {
                  case 0:
                  	cachedMod = 69;
                  	break;
                  case 1:
                  	cachedMod = 54;
                  	break;
                  case 2:
                  	cachedMod = 104;
                  	break;
                  case 3:
                  	cachedMod = 127;
                  	break;
                  default:
                  	cachedMod = 1;
                  	break;
               }
               cachedBuffer[cachedOffset] = (char) (cachedChar ^ cachedMod);
               cachedIndex++;
               if (cachedCount == 0)
                  break;
               // Setting the flag makes the next outer pass check the index against the length,
               // and the method returns once every character is done.
               cachedErrored = true;
               break;
            }
            cachedBuffer = cachedData;
            cachedOffset = cachedCount;
         }
      }
   }
}
