package neat.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Reporter's change notification. Everything that builds or sends a payload
 * needs a pooled TextBuffer, whose class set-up decodes a hidden string, so
 * only the publishing rule is run here.
 */
class ReporterTest {

	private static class CountingReporter extends Reporter {
		int published;

		public void publish() {
			published++;
		}

		public void delete() {
		}
	}

	@Test
	void changesPublishOnlyUnderAutoFlush() {
		CountingReporter reporter = new CountingReporter();
		reporter.notifyChange(0);
		assertEquals(0, reporter.published);
		reporter.setAutoFlush(true);
		reporter.notifyChange(1);
		reporter.notifyChange(2);
		assertEquals(2, reporter.published);
		reporter.setAutoFlush(false);
		reporter.notifyChange(3);
		assertEquals(2, reporter.published);
	}
}
