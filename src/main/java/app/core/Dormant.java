/*
 * Tickable node whose isDormant answer decides its forced or deferred mark each pass.
 */
package app.core;

public interface Dormant extends Tickable {
	boolean isDormant();
}
