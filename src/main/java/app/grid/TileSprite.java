/*
 * A rectangular cursor placed at a pixel position, with an offset and a size, used to enumerate,
 * test and collide against the TileMap cells it covers. nextIndex clamps the rectangle's corners
 * to the grid and returns the covered cell indices row by row, while fits requires every corner to
 * lie inside the grid. The Metrics getters expose the offset and size under other names, and
 * isCompatible and resolve read those getters from the other probe to test overlap and a push
 * direction.
 */
package app.grid;

import app.config.Metrics;
import app.config.Probe;

import neat.geometry.UnitVector2;
import neat.geometry.Vector2;
import neat.system.PooledInstanceFactory;

public class TileSprite extends CellCursor implements Metrics {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(TileSprite.cachedClass != null ? TileSprite.cachedClass : (TileSprite.cachedClass = classForName(decryptString("")))); 

	private int x;

	private int y;

	private int offsetX;

	private int offsetY;

	private int width;

	private int height;

	private static Class cachedClass;

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Moves each coordinate to the centre of its cell, leaving coordinates outside the grid
	 * unchanged; for example, with a cell width of 16, x 37 falls in column 2 and becomes 32+8 =
	 * 40.
	 */
	public void centerOn(TileMap parent) {
		int col = parent.columnOfX(this.x);
		if(col >= 0) {
			this.x = parent.xOfColumn(col) + (parent.getCellWidth() / 2);
		}
		int row = parent.rowOfY(this.y);
		if(row >= 0) {
			this.y = parent.yOfRow(row) + (parent.getCellHeight() / 2);
		}
	}

	/**
	 * Centres a cell-sized rectangle on the position; for example, 16x16 cells give an offset of
	 * -8,-8.
	 */
	public void fitToCell(TileMap parent) {
		this.width = parent.getCellWidth();
		this.height = parent.getCellHeight();
		this.offsetX = - (this.width / 2);
		this.offsetY = - (this.height / 2);
	}

	/**
	 * Moves x and y to the top-left corner of their cell, leaving coordinates outside the grid
	 * untouched.
	 */
	public void snapToGrid(TileMap parent) {
		int col = parent.columnOfX(this.x);
		if(col >= 0) {
			this.x = parent.xOfColumn(col);
		}
		int row = parent.rowOfY(this.y);
		if(row >= 0) {
			this.y = parent.yOfRow(row);
		}
	}

	/**
	 * Makes the rectangle cover exactly one cell starting at the position itself.
	 */
	public void fillLayout(TileMap parent) {
		this.offsetX = 0;
		this.offsetY = 0;
		this.width = parent.getCellWidth();
		this.height = parent.getCellHeight();
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	@Override
	public int nextIndex(TileMap grid, int valueAt) {
		// The rectangle spans x+offsetX to x+offsetX+width-1 inclusive; a zero width keeps xr
		// equal to x, so it still covers one column.
		int x = this.x + this.offsetX;
		int y = this.y + this.offsetY;
		int xr = x + this.width;
		if(this.width > 0) --xr;
		int yb = y + this.height;
		if(this.height > 0) --yb;

		// clampColumn and clampRow take pixel values; corners off the grid clamp to the edge
		// cells, so a partly covering sprite still yields the cells it overlaps.
		int org_c = grid.clampColumn(x);
		int org_r = grid.clampRow(y);
		int end_c = grid.clampColumn(xr);
		int end_r = grid.clampRow(yb);

		int w = end_c - org_c + 1;
		int h = end_r - org_r + 1;
		if(w <= 0 || h <= 0) {
			return -1;
		}
		// Example: corners in columns 1..2 and rows 3..4 give w=2 and h=2; valueAt 3 maps to
		// column 1+3%2 = 2 and row 3+3/2 = 4, and valueAt 4 returns -1 to end the walk.
		if(valueAt >= w * h) {
			return -1;
		}
		return grid.indexAt(org_c + valueAt % w, org_r + valueAt / w);
	}

	@Override
	public boolean fits(TileMap grid) {
		int x = this.x + this.offsetX;
		// Unlike nextIndex, this does not clamp, so any corner off the grid makes the test fail.
		if(grid.columnOfX(x) < 0) return false;
		int y = this.y + this.offsetY;
		if(grid.rowOfY(y) < 0) return false;
		int xr = x + this.width;
		if(this.width > 0) --xr;
		if(grid.columnOfX(xr) < 0) return false;
		int yb = y + this.height;
		if(this.height > 0) --yb;
		if(grid.rowOfY(yb) < 0) return false;
		return true;
	}

	@Override
	public boolean isCompatible(int x, int y, Probe probe, int targetX, int targetY) {
		// The other probe's offset comes from getWidth and getHeight and its size from getDepth
		// and getSize; the overlap test is strict, so rectangles that only touch at an edge do not
		// count.
		if(probe instanceof Metrics) {
			Metrics imp = (Metrics)probe;
			x += this.offsetX;
			y += this.offsetY;
			int xr = x + this.width;
			int yb = y + this.height;

			targetX += imp.getWidth();
			targetY += imp.getHeight();
			int nwR = targetX + imp.getDepth();
			int nwB = targetY + imp.getSize();

            return x < nwR && xr > targetX && y < nwB && yb > targetY;
        }
		throw new RuntimeException(new StringBuffer(decryptString("")).append(probe).toString());
	}

	@Override
	public UnitVector2 resolve(int x, int y, Probe probe, int targetX, int targetY) {
		if(probe instanceof Metrics) {
			Metrics imp = (Metrics)probe;
			x += this.offsetX;
			y += this.offsetY;
			int xr = x + this.width;
			int yb = y + this.height;

			targetX += imp.getWidth();
			targetY += imp.getHeight();
			int nwR = targetX + imp.getDepth();
			int nwB = targetY + imp.getSize();

			Vector2 tmp2 = Vector2.obtainVector();
			// On each axis the component is -1 when this rectangle lies wholly past the other's
			// far edge, +1 when it lies wholly before the near edge, and 0 when the two overlap on
			// that axis; the pooled temporary is deleted after normalising.
			if(x >= nwR) {
				tmp2.x = -1.0f;
			} else if(xr <= targetX) {
				tmp2.x = 1.0f;
			}
			if(y >= nwB) {
				tmp2.y = -1.0f;
			} else if(yb <= targetY) {
				tmp2.y = 1.0f;
			}
			UnitVector2 normalized = tmp2.normalized();
			tmp2.delete();
			return normalized;
		}
		throw new RuntimeException(new StringBuffer(decryptString("")).append(probe).toString());
	}

	/**
	 * getWidth and getHeight return the offset, while getDepth and getSize return the size.
	 */
	@Override
	public int getWidth() {
		return this.offsetX;
	}

	@Override
	public int getHeight() {
		return this.offsetY;
	}

	@Override
	public int getDepth() {
		return this.width;
	}

	@Override
	public int getSize() {
		return this.height;
	}

	public static TileSprite obtain() {
		return (TileSprite)pool.acquire();
	}

	@Override
	public void delete() {
		TileSprite.pool.release(this);
	}

	@Override
	public void reuse() {
		super.reuse();
		// Zeroes the position, offset and size, so a sprite taken from the pool starts as a
		// zero-size cursor at the origin.
		this.x = 0;
		this.y = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.width = 0;
		this.height = 0;
	}

	@Override
	public void recycle() {
		super.recycle();
	}

	static Class classForName(String aString) {
		try {
			return Class.forName(aString);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	private static String decryptString(String message) {
		char[] chars = message.toCharArray();
		for (int i = 0; ((chars.length > 1) ? (i < chars.length) : (i < 1)); i++) {
			int k;
			switch (i % 5) {
			case 0:
				k = 108;
				break;
			case 1:
				k = 87;
				break;
			case 2:
				k = 74;
				break;
			case 3:
				k = 11;
				break;
			default:
				k = 1;
				break;
			}
			chars[i] = (char)(chars[i] ^ k);
		}
		return new String(chars);
	}

}
