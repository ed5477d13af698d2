/*
 * Plain mutable rectangle with set, clip (intersect) and grow (include, union) operations, pooled
 * through obtain and delete. isSet is the emptiness test the other methods share: intersects
 * treats an empty side as no overlap, and include ignores an empty addition and replaces an empty
 * receiver outright.
 */
package neat.system.graphics.renderer;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * Pooled rectangle (x, y, width, height) for clip and dirty regions, layer and sprite areas.
 * A rectangle without a positive width and height is empty.
 */
public class Bounds implements Recyclable
{
	// Made on first use, so a Bounds can be used as a plain value without a pool
	private static PooledInstanceFactory pool;

	public int x;
	public int y;
	public int width;
	public int height;

	public static Bounds obtain()
	{
		synchronized (Bounds.class)
		{
			// Only the creation of the pool is locked; acquire runs outside the lock.
			if (pool == null)
				pool = new PooledInstanceFactory(Bounds.class);
		}

		return (Bounds) pool.acquire();
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		// An instance is cleared here, so it starts empty at 0,0.
		clear();
	}

	public void recycle()
	{
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void copyFrom(Bounds bounds)
	{
		set(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public boolean isSet()
	{
		return width > 0 && height > 0;
	}

	public void clear()
	{
		set(0, 0, 0, 0);
	}

	// Clips to the given rectangle; empty when they do not overlap
	public void intersect(Bounds bounds)
	{
		if (!intersects(bounds))
		{
			clear();
			return;
		}

		// Example: 0,0,10,10 clipped by 5,5,10,10 gives right 10 and bottom 10 with the corner at
		// 5,5, so the result is 5,5,5,5.
		int right = Math.min(x + width, bounds.x + bounds.width);
		int bottom = Math.min(y + height, bounds.y + bounds.height);
		x = Math.max(x, bounds.x);
		y = Math.max(y, bounds.y);
		width = right - x;
		height = bottom - y;
	}

	public boolean intersects(Bounds bounds)
	{
		if (!isSet() || !bounds.isSet())
			return false;

		// The comparisons are strict, so rectangles that share only an edge, such as 0,0,10,10 and
		// 10,0,5,5, do not intersect.
		return x < bounds.x + bounds.width && bounds.x < x + width
			&& y < bounds.y + bounds.height && bounds.y < y + height;
	}

	// Grows to the box around both; an empty side is ignored
	public void union(Bounds bounds)
	{
		include(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public void include(int x, int y, int width, int height)
	{
		if (width <= 0 || height <= 0)
			return;

		// An empty receiver takes the new rectangle as is, wherever its own x and y were.
		if (!isSet())
		{
			set(x, y, width, height);
			return;
		}

		// Example: 0,0,10,10 including 20,5,5,5 gives right 25 and bottom 10, so the result is
		// 0,0,25,10.
		int right = Math.max(this.x + this.width, x + width);
		int bottom = Math.max(this.y + this.height, y + height);
		this.x = Math.min(this.x, x);
		this.y = Math.min(this.y, y);
		this.width = right - this.x;
		this.height = bottom - this.y;
	}

	// Turns a negative width or height into a positive one, moving the corner
	public void validate()
	{
		if (width < 0)
		{
			// Example: x 10 with width -4 becomes x 6 with width 4, covering the same span.
			x += width;
			width = -width;
		}

		if (height < 0)
		{
			y += height;
			height = -height;
		}
	}

	public boolean equals(Object object)
	{
		if (!(object instanceof Bounds))
			return false;

		Bounds bounds = (Bounds) object;
		return x == bounds.x && y == bounds.y && width == bounds.width && height == bounds.height;
	}

	public int hashCode()
	{
		// Built from the same four fields that equals compares, so equal rectangles hash alike.
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}
}
