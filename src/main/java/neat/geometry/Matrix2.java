/*
 * Represents a pooled 2x2 rotation matrix stored as two unit axis vectors, the images of the x and
 * y axes. Angle and Matrix2 convert into each other, and transformByMatrix composes this matrix
 * with another by rotating each axis in turn. obtain always resets to identity, so callers get a
 * clean rotation whatever state the pooled instance had.
 */
package neat.geometry;

import neat.system.PooledInstanceFactory;
import neat.system.Releasable;

public class Matrix2 implements Transformable, Releasable {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(Matrix2.loadedClass != null ? Matrix2.loadedClass : (Matrix2.loadedClass = loadClass(decodeText(""))));
	private static Class loadedClass;
	
	/**
	 * Each axis is a column: a vector (x, y) maps to x * xAxis + y * yAxis, which is how the
	 * vector transform methods read it.
	 */
	public UnitVector2 xAxis = new UnitVector2(), yAxis = new UnitVector2();
	
	public void setIdentity() {
		xAxis.x = 1;
		xAxis.y = 0;
		yAxis.x = 0;
		yAxis.y = 1;
	}
	
	public void setRotation(Angle angle) {
		// Angles are stored in degrees, so they are converted before the trig calls. For 90
		// degrees, s = 1 and c is about 0, giving an xAxis of (0, 1) and a yAxis of (-1, 0).
		float s = (float)Math.sin(Angle.toRadians(angle.angle));
		float c = (float)Math.cos(Angle.toRadians(angle.angle));
		xAxis.x = c;
		xAxis.y = s;
		yAxis.x = -s;
		yAxis.y = c;
	}
	
	public Angle toAngle() {
		// The result comes from the Angle pool and belongs to the caller.
		Angle angle = Angle.obtain();
		angle.setFromMatrix(this);
		return angle;
	}
	
	public void copyFrom(Matrix2 m) {
		xAxis.copyFrom(m.xAxis);
		yAxis.copyFrom(m.yAxis);		
	}
	
	public void transformByMatrix(Matrix2 m) {
		// Rotating both columns by m yields m times this matrix.
		xAxis.transformByMatrix(m);
		yAxis.transformByMatrix(m);			
	}
	
	public void transformByTransposeMatrix(Matrix2 m) {
		// For a pure rotation m this applies its inverse, since the transpose of a rotation is its
		// inverse.
		xAxis.transformByTransposeMatrix(m);
		yAxis.transformByTransposeMatrix(m);
	}
	
	public static Matrix2 obtain() {
		Matrix2 m = (Matrix2)pool.acquire();
		m.setIdentity();
		return m;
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
   			characters[i] ^= (i%5>1?(i%5>2?(i%5>3?93:127):12):(i%5>0?123:86));
   			i++;
   		} while (i < characters.length);
   		return new String(characters);
   	}
}
