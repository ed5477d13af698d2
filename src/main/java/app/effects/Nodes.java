package app.effects;

/**
 * Marker: A widget whose hint takes the nodes path.
 */
public interface Nodes {
}
