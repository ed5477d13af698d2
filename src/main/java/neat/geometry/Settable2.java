/*
 * Declares setting each component of a 2D value separately.
 */
package neat.geometry;

public interface Settable2 {
	public void setX(float x);
	public void setY(float y);
}
