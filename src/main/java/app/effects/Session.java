/*
 * Exposes a blocker's collision probe and cell coordinates to whatever checks collisions against
 * it.
 */
package app.effects;

import app.config.Probe;

/**
 * A node in the grid that is not a widget but blocks movable objects.
 * MovableObject collides with its probe at its cell position.
 */
public interface Session {

	Probe getProbe();

	int getCellX();

	int getCellY();

}
