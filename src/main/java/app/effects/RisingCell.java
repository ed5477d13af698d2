package app.effects;

/**
 * Marker: A board cell that rises: the hint search does not push it down.
 */
public interface RisingCell {
}
