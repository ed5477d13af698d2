/*
 * Declares one callback, handle, which receives a Widget.
 */
package app.effects;

public interface EventHandler {
	void handle(Widget widget);
}
