/*
 * Runs BaseScreen as a standalone host with no applet stub and checks its parameters, code base,
 * loader screen, window closing and sound loading. The tests need a display, so AWT is told not to
 * run headless, and the tests are skipped where no display exists.
 */
package app.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.effects.BaseScreen;

/**
 * The host as Main starts it: no browser, so no AppletStub. An applet needs no
 * display until it is shown or painted, so AWT is asked not to run headless;
 * nothing here opens a window (getDisplayComponent is only asked once init()
 * ran) or paints.
 */
class StandaloneHostTest {

	@BeforeAll
	static void allowApplets() {
		// Set before the first headless query, since GraphicsEnvironment reads the property once
		// and keeps the result.
		System.setProperty("java.awt.headless", "false");
		// Skips every test instead of failing when the machine has no display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@Test
	void withoutABrowserParametersAreUnsetAndTheCodeBaseIsTheWorkingDirectory() throws Exception {
		BaseScreen host = new BaseScreen();
		// Before init the host counts as standalone; after init, as the next test shows, it does
		// not.
		assertTrue(host.isStandalone());
		assertNull(host.getParameter("width"));
		// With no stub, the code base is the working directory as a file URL.
		assertEquals(new File(System.getProperty("user.dir")).toURI().toURL(), host.getCodeBase());
		assertNull(host.getBuffer());
		assertNull(host.getAppletContext());
	}

	@Test
	void theLoaderScreenShowsUntilTheGameTakesTheDisplayAndAgainAfterAFailure() {
		BaseScreen host = new BaseScreen();
		host.init();
		assertFalse(host.isStandalone());
		assertTrue(host.isLoaderVisible());
		// Asking for the display component returns the host itself and hides the loader screen.
		assertSame(host, host.getDisplayComponent());
		assertFalse(host.isLoaderVisible());

		// A failure brings the loader screen back.
		host.handleAppletFailure();
		assertTrue(host.isLoaderVisible());
	}

	@Test
	void closingTheWindowStopsTheHostWithoutEndingTheProcess() {
		BaseScreen host = new BaseScreen();
		// A null event is enough here; only the host's stopped state is checked.
		new WindowCloseListener(host).windowClosing(null);
		assertTrue(AppletHost.isStopped(host));
	}

	@Test
	void aSoundClipLoadsWithoutABrowser(@TempDir Path dir) throws Exception {
		File wav = dir.resolve("beep.wav").toFile();
		// 8000 Hz, 8-bit, signed, mono PCM: the 800 zero bytes are 800 frames, a tenth of a second
		// of silence.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800),
				AudioFileFormat.Type.WAVE, wav);
		assertNotNull(new BaseScreen().getAudioClip(wav.toURI().toURL()));
	}
}
