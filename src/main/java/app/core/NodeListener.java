/*
 * Observer that NodeManager notifies when nodes attach and detach, before a detached node's
 * delete.
 */
package app.core;

public interface NodeListener {
	void onAttached(Node node);
	void onDetached(Node node);
}
