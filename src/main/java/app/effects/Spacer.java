package app.effects;

/**
 * Marker: A widget whose hint takes the spacer path.
 */
public interface Spacer {
}
