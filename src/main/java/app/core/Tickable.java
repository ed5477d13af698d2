/*
 * Declares stop as the one method such a node must implement.
 */
package app.core;

/**
 * A node that gets one call per logic period of NodeManager.tick,
 * before the Dormant pass.
 */
public interface Tickable {
	void stop();
}
