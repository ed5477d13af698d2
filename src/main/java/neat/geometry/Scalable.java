/*
 * Declares in-place uniform scaling and component-wise multiplication of a vector.
 */
package neat.geometry;

public interface Scalable {
	
	public void scale(float s);
	
	public void multiply(Vector2Base v);
	public void multiply(ReadableVector2 v);

}
