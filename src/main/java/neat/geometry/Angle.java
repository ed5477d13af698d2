/*
 * Holds a pooled rotation angle in degrees and converts it to and from a rotation matrix.
 * Instances come from obtain and go back to the shared pool through delete; reuse resets the angle
 * to zero. The static helpers convert between degrees and radians and recover a signed angle from
 * a direction. setFromMatrix applies that recovery to the matrix's x axis.
 */
package neat.geometry;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class Angle implements Recyclable {

	/**
	 * The pool is built from a class looked up by name and cached in loadedClass.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(Angle.loadedClass != null ? Angle.loadedClass : (Angle.loadedClass = loadClass(decodeText(""))));
	private static Class loadedClass;
	
	public float angle;
	
	public void setAngle(float angle) {
		this.angle = angle;
	}
	
	public void zero() {
		angle = 0;
	}
	
	/**
	 * The matrix comes from the Matrix2 pool, so the caller owns it and should delete it when
	 * done.
	 */
	public Matrix2 toMatrix() {
		Matrix2 m = Matrix2.obtain();
		m.setRotation(this);
		return m;
	}
	
	public void setFromMatrix(Matrix2 m) {
		// Only the x axis is read, which for a rotation by a holds (cos a, sin a). For an x axis
		// of (0, -1), acos(0) is 90 and y < 0 gives -90.
		angle = angleOf(m.xAxis.x,m.xAxis.y);
	}
	
	public void increase(float a) {
		angle += a;
	}
	
	public void add(Angle a) {
		angle += a.angle;
	}
	
	public void decrease(float a) {
		angle -= a;
	}
	
	public void subtract(Angle a) {
		angle -= a.angle;
	}
	
	public void scale(float s) {
		angle *= s;
	}
	
	public static Angle obtain() {
		return (Angle)pool.acquire();
	}
	
	public void delete() {
		pool.release(this);
	}
	
	public void reuse() {
		angle = 0;
	}
	
	public void recycle() {
	}

	public static float toRadians(float degrees) {
		return degrees * (float)Math.PI / 180;
	}
	
	public static float toDegrees(float radians) {
		return radians * 180 / (float)Math.PI;
	}
	
	/**
	 * Returns the direction of (x, y) in degrees from the positive x axis. acos of the normalized
	 * x gives 0 to 180, and the sign of y picks the lower half. For (1, -1) the hypotenuse is
	 * about 1.414, acos(0.707) is 45, and y < 0 gives -45.
	 */
	public static float angleOf(float x, float y) {
		float hypotenuse = (float)Math.sqrt(x*x + y*y);
		
		// A near-zero vector has no direction, so 0 is returned instead of dividing by zero.
		if (hypotenuse < 0.00000001f) {
			return 0;
		}
		
		float angle = toDegrees((float)Math.acos(x / hypotenuse));
		
		if (y < 0) {
			angle = -angle;
		}
		
		// avoid floating point errors resulting, for example,
		// in -0f when the angle should be 0f
		if (angle > -0.00000001f && angle < 0.00000001f) {
			angle = 0;
		}
		
		return angle;
	}
	
	static Class loadClass(String className) {
		try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an unchecked error, so the static pool
            // initializer needs no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
	}
	
	private static String decodeText(String in){
  		char[] characters = in.toCharArray();
  		// XOR with a repeating five-character key
  		int i = 0;
   		do {
   			characters[i] ^= (i%5>1?(i%5>2?(i%5>3?93:119):117):(i%5>0?96:99));
   			i++;
   		} while (i < characters.length);
   		return new String(characters);
   	}
}
