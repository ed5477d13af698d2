/*
 * Checks Node's removal and scheduling flags directly, in the order tick and detach use them,
 * without going through NodeManager. A pending removal only counts once queue has run, and
 * consumePending clears it; markDeferred takes effect only on a Dormant node, and any other node
 * is forced instead.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The per-node flags NodeManager.tick and detach run on. NodeManager makes its
 * pool in its class initialiser, which decodes a hidden string, so the flags
 * are driven here in the order tick and detach use them.
 */
class NodeTest {

	/**
	 * delete does nothing, so no test node is handed to a pool.
	 */
	private static class Plain extends Node {
		public void delete() {
		}
	}

	private static class Sleeper extends Node implements Dormant {
		public boolean isDormant() {
			return false;
		}

		public void stop() {
		}

		public void delete() {
		}
	}

	@Test
	void aRemovalAskedForDuringTheStepIsHeldUntilTheStepEnds() {
		Node node = new Plain();
		node.markPending();
		assertTrue(node.isPending());
		node.queue();
		assertTrue(node.consumePending());
		assertFalse(node.isPending());

		// Marked again but not queued, the flag is not consumed.
		node.markPending();
		assertFalse(node.consumePending());
	}

	@Test
	void onlyDormantNodesCanBeDeferredOrLeftUnforced() {
		Node plain = new Plain();
		plain.markDeferred();
		assertTrue(plain.isForced());
		assertFalse(plain.isDeferred());

		Node sleeper = new Sleeper();
		sleeper.markDeferred();
		assertFalse(sleeper.isForced());
		assertTrue(sleeper.isDeferred());
		sleeper.markForced();
		assertTrue(sleeper.isForced());
		assertFalse(sleeper.isDeferred());
		// resetFlags clears forced as well.
		sleeper.resetFlags();
		assertFalse(sleeper.isForced());
	}
}
