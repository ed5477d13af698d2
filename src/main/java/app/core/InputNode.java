package app.core;

/**
 * Marks nodes that take pointer or key input; NodeManager keeps them apart.
 */
public interface InputNode {
}
