/*
 * Declares applying a Transform, and its inverse, to an object in place.
 */
package neat.geometry;

public interface TransformTarget {
	public void transformBy(Transform l);
	public void untransformBy(Transform l);
}
