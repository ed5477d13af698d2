/*
 * Combines a position vector and a rotation matrix into a pooled rigid transform that can be
 * rotated or composed with another transform. Both parts are owned pooled objects. reuse obtains
 * fresh ones, and recycle deletes them and nulls the fields. Between recycle and the next reuse,
 * the other methods have nothing to work on. obtain expects both parts present, zeroes the
 * position and resets the rotation to identity.
 */
package neat.geometry;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class Transform implements Transformable, TransformTarget, Recyclable {
	
	private static PooledInstanceFactory pool = new PooledInstanceFactory(Transform.loadedClass != null ? Transform.loadedClass : (Transform.loadedClass = loadClass(decodeText(""))));
	private static Class loadedClass;
	
	/**
	 * Null until reuse assigns pooled instances.
	 */
	public Vector2 position = null;
	public Matrix2 rotation = null;

	public void copyFrom(Transform l) {
		// Copies values into this transform's own parts rather than sharing the other transform's
		// objects.
		position.copyFrom(l.position);
		rotation.copyFrom(l.rotation);
	}
	
	public void transformByMatrix(Matrix2 m) {
		// Rotating a transform moves its origin and turns its orientation together.
		position.transformByMatrix(m);
		rotation.transformByMatrix(m);
	}
	
	public void transformByTransposeMatrix(Matrix2 m) {
		position.transformByTransposeMatrix(m);
		rotation.transformByTransposeMatrix(m);		
	}
	
	public void transformBy(Transform l) {
		// Composes l after this transform: both parts are rotated by l, then only the position is
		// shifted, since a matrix carries no translation.
		transformByMatrix(l.rotation);
		position.add(l.position);
	}
	
	public void untransformBy(Transform l) {
		position.subtract(l.position);
		transformByTransposeMatrix(l.rotation);
	}
	
	public static Transform obtain() {
		Transform l = (Transform)pool.acquire();
		l.position.zero();
		l.rotation.setIdentity();
		return l;
	}

	public void reuse() {
		position = Vector2.obtainVector();
		rotation = Matrix2.obtain();		
	}

	public void recycle() {
		// Returns both parts to their pools and drops the references, so a pooled transform no
		// longer reaches them.
		position.delete();
		position = null;
		rotation.delete();
		rotation = null;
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
   			characters[i] ^= (i%5>1?(i%5>2?(i%5>3?107:100):74):(i%5>0?4:2));
   			i++;
   		} while (i < characters.length);
   		return new String(characters);
   	}
}
