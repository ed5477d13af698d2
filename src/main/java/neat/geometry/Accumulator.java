/*
 * Declares in-place vector addition and subtraction, from either concrete or read-only vectors.
 */
package neat.geometry;

public interface Accumulator {
	public void add(Vector2Base v);
	public void add(ReadableVector2 v);
	public void subtract(Vector2Base v);
	public void subtract(ReadableVector2 v);
}
