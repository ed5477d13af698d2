package app.effects;

/**
 * Marker: A board cell that sinks: the hint search prefers it in a lower row.
 */
public interface SinkingCell {
}
