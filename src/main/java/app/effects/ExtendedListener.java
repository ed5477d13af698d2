/*
 * Adds no members of its own; implementers still provide handle(Widget).
 */
package app.effects;

public interface ExtendedListener extends EventHandler {
}
