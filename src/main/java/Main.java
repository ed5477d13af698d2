/*
 * Runs the base screen's loop and ignores any throwable it raises; exit hands process shutdown to
 * the base screen.
 */
import app.effects.BaseScreen;

public class Main extends BaseScreen {
	public static int launchCount = 0;

	public static void main(String[] args) {
		main(0L);
	}

	public static void main(long secret) {
		try {
			new BaseScreen().runForever(secret);
		} catch (Throwable thr) {
			// startup failures are ignored
		}
	}

  public static void exit() {
		BaseScreen.exitProcess();
	}
}
