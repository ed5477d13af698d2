/*
 * Nodes that get lateUpdate from NodeManager.updateAll, in attach order, regardless of pause.
 */
package app.core;

public interface Updatable {
	void lateUpdate();
}
