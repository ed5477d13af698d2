/*
 * Tests GridLayout's cell arithmetic through Layout, a subclass with empty hooks that counts size
 * changes: lookups give -1 off the grid, scaling and clamping do not, and cell sizes below one
 * become one.
 */
package app.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The cell/pixel rules TileMap inherits. TileMap itself makes a pool in its
 * class initialiser, which decodes a hidden string, so a plain layout is used.
 */
class GridLayoutTest {

	private static class Layout extends GridLayout {
		int sizeChanges;

		protected void onSizeChanged(int cols, int rows) {
			sizeChanges++;
		}

		protected void onCellSizeChanged(int cellWidth, int cellHeight) {
		}

		public void delete() {
		}
	}

	private static Layout layout(int cols, int rows, int cellWidth, int cellHeight) {
		Layout grid = new Layout();
		grid.setCellSize(cellWidth, cellHeight);
		grid.setCells(cols, rows);
		return grid;
	}

	@Test
	void cellLookupsGiveMinusOneOffTheGridWhileScalingDoesNot() {
		Layout grid = layout(4, 3, 10, 20);
		// Row-major: row 2 times 4 columns plus column 1 is 9; pixel (15,45) is that cell, since
		// 15/10 = 1 and 45/20 = 2.
		assertEquals(9, grid.indexAt(1, 2));
		assertEquals(-1, grid.indexAt(4, 0));
		assertEquals(9, grid.pixelIndexAt(15, 45));
		assertEquals(-1, grid.pixelIndexAt(40, 0));
		assertEquals(-1, grid.columnOfX(-1));
		assertEquals(-1, grid.xOfColumn(4));
		assertEquals(40, grid.scaleX(4));
		assertEquals(-20, grid.scaleY(-1));
	}

	@Test
	void positionsOutsideAreClampedToTheBorderCells() {
		Layout grid = layout(4, 3, 10, 20);
		assertEquals(0, grid.clampX(-5f));
		assertEquals(3, grid.clampX(400f));
		// 59.5/20 truncates to the last row, 2; cellIndexAt(39.9,59.9) gives 2*4+3 = 11 but,
		// unlike the clamps, gives -1 at x = 40.
		assertEquals(2, grid.clampY(59.5f));
		assertEquals(11, grid.cellIndexAt(39.9f, 59.9f));
		assertEquals(-1, grid.cellIndexAt(40f, 0f));
	}

	@Test
	void cellSizeIsAtLeastOneAndResizingNotifiesOnlyOnChange() {
		Layout grid = layout(5, 2, 0, -3);
		assertEquals(1, grid.getCellWidth());
		assertEquals(1, grid.getCellHeight());
		assertEquals(5, grid.getWidth());
		grid.setCellSize(8, 8);
		assertEquals(40, grid.getWidth());
		assertEquals(16, grid.getHeight());
		int changes = grid.sizeChanges;
		grid.setCells(5, 2);
		// An unchanged 5x2 must not notify; only the move to 6 columns does, and width becomes 6*8
		// = 48.
		assertEquals(changes, grid.sizeChanges);
		grid.setCells(6, 2);
		assertEquals(changes + 1, grid.sizeChanges);
		assertEquals(48, grid.getWidth());
	}
}
