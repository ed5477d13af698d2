/*
 * A cursor over grid cells: callers pass valueAt 0, 1, 2… to nextIndex until it returns a negative
 * index.
 */
package app.grid;

import neat.system.Recyclable;

public abstract class CellCursor implements Recyclable {

	public abstract int nextIndex(TileMap grid, int valueAt);

	public abstract boolean fits(TileMap grid);

	@Override
	public void reuse() {}

	@Override
	public void recycle() {}
	public abstract void delete();
}
