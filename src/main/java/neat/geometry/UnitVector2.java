/*
 * Holds a pooled direction vector that is meant to have length 1 and offers no public setters.
 * setFromVector fills it by dividing a Vector2 by its length. The transform methods rotate it in
 * place with the same column and transpose formulas as MutableVector2, which keeps its length
 * under pure rotations. Matrix2 uses two of these as its axes.
 */
package neat.geometry;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class UnitVector2 implements ReadableVector2, Transformable, Recyclable {
	
	private static PooledInstanceFactory pool = new PooledInstanceFactory(UnitVector2.loadedClass != null ? UnitVector2.loadedClass : (UnitVector2.loadedClass = loadClass(decodeText(""))));
	private static Class loadedClass;
	
	/**
	 * Protected, so code outside the package reads them only through getX and getY, while Matrix2
	 * and the vector classes here write them directly.
	 */
	protected float x, y;
	
	public void copyFrom(UnitVector2 v) {
		x = v.x;
		y = v.y;
	}
	
	/**
	 * For example, (3, 4) has length 5 and becomes (0.6, 0.8).
	 */
	public void setFromVector(Vector2 v) {
		float length = v.length();
		// A zero vector has no direction, so it is rejected instead of yielding NaN components.
		if (length == 0) {
			throw new ArithmeticException(decodeText(""));
		}
		
		x = v.x / length;
		y = v.y / length;
	}
	
	public float dot(ReadableVector2 v) {
		return x * v.getX() + y * v.getY();
	}
	
	public Vector2 toVector2() {
		// The result is a pooled Vector2 owned by the caller.
		Vector2 result = Vector2.obtainVector();
		result.copyFrom(this);
		return result;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public void transformByMatrix(Matrix2 m) {
		float x = this.x, y = this.y;
		this.x = x * m.xAxis.x + y * m.yAxis.x;
		this.y = x * m.xAxis.y + y * m.yAxis.y;		
	}
	
	public void transformByTransposeMatrix(Matrix2 m) {
		float x = this.x, y = this.y;
		this.x = x * m.xAxis.x + y * m.xAxis.y;
		this.y = x * m.yAxis.x + y * m.yAxis.y;				
	}
	
	public static UnitVector2 obtain() {
		return (UnitVector2)pool.acquire();
	}
	
	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		// A reused instance points along +x, a valid unit direction rather than the zero vector.
		x = 1;
		y = 0;
	}

	public void recycle() {
	}
	
	/**
	 * Compares exact float components against any readable vector, so a UnitVector2 and a Vector2
	 * with equal values compare equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ReadableVector2)) {
			return false;
		}
		
		ReadableVector2 v2 = (ReadableVector2)o;
		return v2.getX() == x && v2.getY() == y;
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
   			characters[i] ^= (i%5>1?(i%5>2?(i%5>3?30:52):47):(i%5>0?107:67));
   			i++;
   		} while (i < characters.length);
   		return new String(characters);
   	}
}
