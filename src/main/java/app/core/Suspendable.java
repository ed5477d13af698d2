/*
 * Nodes paused by suspendAll through suspend and resumed by resumeAll through release.
 */
package app.core;

public interface Suspendable {
	void suspend();
	void release();
}
