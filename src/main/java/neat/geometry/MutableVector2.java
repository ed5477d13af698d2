/*
 * Adds in-place arithmetic and rotation to the base vector: component-wise add, subtract, scale
 * and multiply, plus multiplication by a Matrix2 or its transpose. transformBy maps a point out of
 * a Transform's frame by rotating and then translating. untransformBy undoes those steps in
 * reverse order. Instances are pooled through obtain and delete.
 */
package neat.geometry;

import neat.system.PooledInstanceFactory;

public class MutableVector2 extends Vector2Base implements Accumulator, Scalable, Transformable, TransformTarget {
	
	private static PooledInstanceFactory pool = new PooledInstanceFactory(MutableVector2.loadedClass != null ? MutableVector2.loadedClass : (MutableVector2.loadedClass = loadClass(decodeText(""))));
	private static Class loadedClass;
	
	public void add(Vector2Base v) {
		x += v.x;
		y += v.y;
	}
	
	public void add(ReadableVector2 v) {
		x += v.getX();
		y += v.getY();
	}
	
	public void subtract(Vector2Base v) {
		x -= v.x;
		y -= v.y;
	}
	
	public void subtract(ReadableVector2 v) {
		x -= v.getX();
		y -= v.getY();
	}
	
	public void scale(float s) {
		x *= s;
		y *= s;
	}
	
	/**
	 * Multiplies component by component; (2, 3) times (4, 5) gives (8, 15).
	 */
	public void multiply(Vector2Base v) {
		x *= v.x;
		y *= v.y;
	}
	
	public void multiply(ReadableVector2 v) {
		x *= v.getX();
		y *= v.getY();
	}
	
	public void transformByMatrix(Matrix2 m) {
		// The old components are copied first because the new y still needs the original x after
		// this.x is overwritten.
		float x = this.x, y = this.y;
		this.x = x * m.xAxis.x + y * m.yAxis.x;
		this.y = x * m.xAxis.y + y * m.yAxis.y;
	}
	
	public void transformByTransposeMatrix(Matrix2 m) {
		float x = this.x, y = this.y;
		// Reads the matrix rows instead of its columns, which undoes a rotation. With an xAxis of
		// (0, 1) and a yAxis of (-1, 0), (1, 0) rotates to (0, 1), and this brings (0, 1) back to
		// (1, 0).
		this.x = x * m.xAxis.x + y * m.xAxis.y;
		this.y = x * m.yAxis.x + y * m.yAxis.y;		
	}
	
	public void transformBy(Transform l) {
		// Rotation comes before translation, which is why untransformBy reverses the two steps.
		transformByMatrix(l.rotation);
		add(l.position);	
	}
	
	public void untransformBy(Transform l) {
		// Removes the translation first, then undoes the rotation with the transpose, inverting
		// transformBy.
		subtract(l.position);
		transformByTransposeMatrix(l.rotation);
	}
	
	public static MutableVector2 obtain() {
		return (MutableVector2)pool.acquire();
	}
	
	public void delete() {
		pool.release(this);
	}
	
	static Class loadClass(String className) {
		try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
	}
	
	private static String decodeText(String in){
  		char[] characters = in.toCharArray();
  		// XOR with a repeating five-character key
  		int i = 0;
   		do {
   			characters[i] ^= (i%5>1?(i%5>2?(i%5>3?111:83):82):(i%5>0?3:72));
   			i++;
   		} while (i < characters.length);
   		return new String(characters);
   	}

}
