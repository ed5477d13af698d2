/*
 * Declares in-place rotation by a Matrix2 or by its transpose.
 */
package neat.geometry;

public interface Transformable {
	public void transformByMatrix(Matrix2 m);
	public void transformByTransposeMatrix(Matrix2 m);
}
