/*
 * Read access to a 2D vector's components, shared by unit and mutable vectors.
 */
package neat.geometry;

public interface ReadableVector2 {

		public float getX();
		public float getY();
}
