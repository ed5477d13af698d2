/*
 * Hook called during attach, after registration but before the node's handle is set.
 */
package app.core;

public interface NodeCallback {
	void onNodeAdded(Node node);
}
