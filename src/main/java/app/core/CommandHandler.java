package app.core;

/**
 * Marks input nodes that get the first refusal on every input event.
 */
public interface CommandHandler {
}
