package neat.system;

/**
 * This class owns the log window.
 */
public class Logger {

	// Private static data
	
	// Line count
	private static final int MAX_LINES = 10;
	
	// Seconds per minute
	private static final int SECONDS_PER_MINUTE = 60;
	
	// Window width
	private static final int WINDOW_WIDTH = 1600;
	
	// Maximum log characters
	private static final int MAX_LOG_CHARS = 10000;

	// Window height
	private static final int WINDOW_HEIGHT = 200;

	// Reporting levels
	private static final int LEVEL_NONE = 0;
	private static final int LEVEL_ERROR = 1;
	private static final int LEVEL_WARN = 2;
	
	// Default level
	private static final int DEFAULT_LEVEL = 2;

	// Static instance
	private static final Logger DEFAULT_LOGGER = null;
	
	public static void show() {
	}
	public static void hide() {
	}
	
	// Window instance
	LogWindow window;
	
	public static void log(String message) {
	}
	
	public static void logThrowable(Throwable throwable) {
	}
	
	public static void clear() {
	}

	static int getDefaultLevel() {
		return DEFAULT_LEVEL;
	}
	static int getLevelError() {
		return LEVEL_ERROR;
	}
	static int getWindowWidth() {
		return WINDOW_WIDTH;
	}
	static int getLevelWarn() {
		return LEVEL_WARN;
	}
	static int getLevelNone() {
		return LEVEL_NONE;
	}
	static int getSecondsPerMinute() {
		return SECONDS_PER_MINUTE;
	}
	static int getWindowHeight() {
		return WINDOW_HEIGHT;
	}
	static int getMaxLogChars() {
		return MAX_LOG_CHARS;
	}
	static int getMinLines() {
		return MAX_LINES;
	}
	
	// Constructor
	public Logger() {
		window = new LogWindow(this);
	}
}
