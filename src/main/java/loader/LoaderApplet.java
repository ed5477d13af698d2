/*
 * Lets one applet class run either in a browser or as a desktop program, and draws a black loading
 * or failure screen until the game takes over. init, called only by a browser or viewer, clears
 * the standalone flag, and the stub-dependent overrides fall back to a working-directory URL, null
 * or a stub-free audio clip. getDisplayComponent frames a standalone applet once and hides the
 * loader; showFailure brings the loader back in red.
 */
package loader;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Applet base that also runs without a browser (standalone: no browser gave
 * an AppletStub and called init()) and paints a loader/status screen until
 * the game owns the display, and again after a failure.
 */
public abstract class LoaderApplet extends Applet {

	private static final int STANDALONE_WIDTH = 800;
	private static final int STANDALONE_HEIGHT = 600;

	/**
	 * Stays true unless init runs, so every stub-dependent override checks it first.
	 */
	private boolean standalone = true;
	private Frame frame = null;
	private boolean loaderVisible = true;
	/**
	 * Once set, it is never cleared here, so the status text stays on the failure message.
	 */
	private boolean failed = false;

	/**
	 * A browser or applet viewer calls init() after it gave the AppletStub;
	 * an applet nothing initialised runs standalone.
	 */
	public void init() {
		standalone = false;
	}

	public boolean isStandalone() {
		return standalone;
	}

	/**
	 * The component the game renders into and takes input from. In standalone
	 * mode the first call puts the applet into a shown frame. The game owns the
	 * display from now on, so the loader screen ends.
	 */
	public Component getDisplayComponent() {
		if (isStandalone() && frame == null) {
			frame = new Frame();
			// Closing disposes the window; AWT then sends windowClosed, which exits the JVM.
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					e.getWindow().dispose();
				}

				public void windowClosed(WindowEvent e) {
					System.exit(0);
				}
			});
			// The preferred size is set before pack so the frame is sized to hold the 800x600
			// applet plus its decorations.
			setPreferredSize(new Dimension(STANDALONE_WIDTH, STANDALONE_HEIGHT));
			setSize(STANDALONE_WIDTH, STANDALONE_HEIGHT);
			frame.add(this);
			frame.setResizable(false);
			frame.pack();
			frame.validate();
			frame.setVisible(true);
		}
		// Cleared in both modes, even when no frame was made.
		loaderVisible = false;
		return this;
	}

	public boolean isLoaderVisible() {
		return loaderVisible;
	}

	/**
	 * Paints the whole loader screen: background, then the status part.
	 */
	public void paintLoader(Graphics g) {
		Dimension size = getSize();
		g.setColor(Color.black);
		g.fillRect(0, 0, size.width, size.height);
		updateLoader(g);
	}

	/**
	 * Repaints the status part of the loader screen: progress, or the failure.
	 */
	public void updateLoader(Graphics g) {
		Dimension size = getSize();
		String text = failed ? "Start failed" : "Loading...";
		FontMetrics fm = g.getFontMetrics();
		// Band height is the font height plus 4 px above and below. With a 15 px font on a 600 px
		// applet, the band is 23 px high at y = 288, and an 80 px string on an 800 px width starts
		// at x = 360.
		int boxHeight = fm.getHeight() + 8;
		int boxY = (size.height - boxHeight) / 2;
		// Only the band is cleared, so redrawing the status leaves the rest of the screen
		// untouched.
		g.setColor(Color.black);
		g.fillRect(0, boxY, size.width, boxHeight);
		g.setColor(failed ? Color.red : Color.white);
		g.drawString(text, (size.width - fm.stringWidth(text)) / 2, boxY + 4 + fm.getAscent());
	}

	public void handleStandaloneFailure() {
		showFailure();
	}

	public void handleAppletFailure() {
		showFailure();
	}

	private void showFailure() {
		failed = true;
		loaderVisible = true;
		repaint();
	}

	public String getParameter(String name) {
		if (isStandalone()) {
			// A standalone applet has no stub, so every parameter reads as null and callers need
			// their own defaults.
			return null;
		}
		return super.getParameter(name);
	}

	public URL getCodeBase() {
		if (isStandalone()) {
			return workingDirectory();
		}
		return super.getCodeBase();
	}

	public URL getDocumentBase() {
		if (isStandalone()) {
			return workingDirectory();
		}
		return super.getDocumentBase();
	}

	public AppletContext getAppletContext() {
		if (isStandalone()) {
			return null;
		}
		return super.getAppletContext();
	}

	public AudioClip getAudioClip(URL url) {
		if (isStandalone()) {
			// The static newAudioClip needs no stub.
			return newAudioClip(url);
		}
		return super.getAudioClip(url);
	}

	private static URL workingDirectory() {
		try {
			return new File(System.getProperty("user.dir")).toURI().toURL();
		} catch (MalformedURLException e) {
			// A null here makes getCodeBase and getDocumentBase return null as well.
			return null;
		}
	}
}
