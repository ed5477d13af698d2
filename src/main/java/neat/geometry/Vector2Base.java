/*
 * Provides the shared x and y fields, setters, copy operations and value equality for the vector
 * classes. delete is left abstract so each subclass returns instances to its own pool.
 */
package neat.geometry;

import neat.system.Recyclable;

public abstract class Vector2Base implements Settable2, ReadableVector2, Recyclable {

	public float x, y;
	public static int counter = 0;
	
	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * This overload reads fields directly; the other goes through getters, so any ReadableVector2,
	 * such as a UnitVector2, can be the source.
	 */
	public void copyFrom(Vector2Base v) {
		x = v.x;
		y = v.y;
	}
	
	public void copyFrom(ReadableVector2 v) {
		x = v.getX();
		y = v.getY();
	}
	
	public void zero() {
		y = 0;
		x = 0;
	}
	
	public boolean isZero() {
		return x == 0 && y == 0;
	}
	
	public void setX(float x) {
		this.x = x;
	}
	
	public void setY(float y) {
		this.y = y;
	}
	
	public abstract void delete();
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public void reuse() {
		x = 0;
		y = 0;
	}
	
	public void recycle() {
	}	
	
	/**
	 * Comparison is exact: values that differ only by rounding are unequal, while 0f and -0f
	 * compare equal under ==.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ReadableVector2)) {
			return false;
		}
		
		ReadableVector2 v2 = (ReadableVector2)o;
		return v2.getX() == x && v2.getY() == y;
	}
}
