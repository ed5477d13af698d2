/*
 * Extends the mutable vector with length, dot product and normalization. It keeps a pool separate
 * from MutableVector2's, so obtainVector and this delete deal only in Vector2 instances.
 * Normalizing borrows a temporary UnitVector2 and returns it straight away.
 */
package neat.geometry;

import neat.system.PooledInstanceFactory;

public class Vector2 extends MutableVector2 {
	
	private static PooledInstanceFactory pool = new PooledInstanceFactory(Vector2.loadedClass != null ? Vector2.loadedClass : (Vector2.loadedClass = loadVectorClass(decodeText(""))));
	private static Class loadedClass;
	
	/**
	 * Stores v2 minus v1, the vector from v1 to v2; for v1 of (1, 1) and v2 of (4, 5) the result
	 * is (3, 4).
	 */
	public void setDifference(MutableVector2 v1, MutableVector2 v2) {
		copyFrom(v2);
		subtract(v1);
	}
	
	public float lengthSquared() {
		return x * x + y * y;
	}
	
	public float length() {
		return (float)Math.sqrt(lengthSquared());
	}
	
	public float dot(ReadableVector2 v) {
		return x * v.getX() + y * v.getY();
	}
	
	/**
	 * Throws ArithmeticException for a zero vector through setFromVector; the returned pooled unit
	 * vector belongs to the caller.
	 */
	public UnitVector2 normalized() {
		UnitVector2 unit = UnitVector2.obtain();
		unit.setFromVector(this);
		return unit;
	}
	
	public void normalize() {
		UnitVector2 n = normalized();
		// Copying through the ReadableVector2 overload and then deleting the temporary leaves this
		// vector at length 1, with nothing borrowed left outstanding.
		copyFrom(n);
		n.delete();
	}
	
	public static Vector2 obtainVector() {
		return (Vector2)pool.acquire();
	}
	
	public void delete() {
		pool.release(this);
	}
	
	static Class loadVectorClass(String className) {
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
   			characters[i] ^= (i%5>1?(i%5>2?(i%5>3?77:41):39):(i%5>0?47:38));
   			i++;
   		} while (i < characters.length);
   		return new String(characters);
   	}
}
