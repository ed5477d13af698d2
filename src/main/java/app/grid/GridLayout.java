package app.grid;

import app.grid.element.PooledElement;

import neat.system.Recyclable;

public abstract class GridLayout implements Recyclable {

	protected int cols;

	protected int rows;

	protected int width; // total width (pixels)

	protected int height; // total height (pixels)

	protected float widthF; // cached pixel width as float

	protected float heightF; // cached pixel height as float

	protected int cellWidth;

	protected int cellHeight;

	protected float cellWidthF;

	protected float cellHeightF;

	public static int instanceCount = 0;
	
	public void copyFrom(PooledElement rectangle) {
		setCells(rectangle.offsetX, rectangle.offsetY);
		setCellSize(rectangle.scaleX, rectangle.scaleY);
	}
	
	public void resetLayout() {
		setCells(0, 0);
		setCellSize(1, 1);
	}

	public final void setCells(int cols, int rows) {
		if(this.cols != cols || this.rows != rows) {
			this.cols = cols;
			this.rows = rows;
			updateSizes();
			onSizeChanged(cols, rows);
		}
	}
	
	private void updateSizes() {
		this.width = this.cols * getCellWidth();
		this.height = this.rows * getCellHeight();
		
		this.widthF = width;
		this.heightF = height;
	}

	protected abstract void onSizeChanged(int cols, int rows);

	public int getWidth() { return this.width; }

	public int getHeight() { return this.height; }

	public final void setCellSize(int width, int height) {
		this.cellWidth = width;
		if(this.cellWidth <= 0) this.cellWidth = 1;
		this.cellHeight = height;
		if(this.cellHeight <= 0) this.cellHeight = 1;
		this.cellWidthF = this.cellWidth;
		this.cellHeightF = this.cellHeight;
		
		updateSizes();
		onCellSizeChanged(this.cellWidth, this.cellHeight);
	}

	protected abstract void onCellSizeChanged(int cellWidth, int cellHeight);

	public int getCellWidth() { return this.cellWidth; }

	public int getCellHeight() { return this.cellHeight; }

	public float getWidthF() { return this.widthF; }

	public float getHeightF() { return this.heightF; }

	/**
	 * @return number of columns
	 */
	public int getCols() { return this.cols; }

	/**
	 * @return number of rows
	 */
	public int getRows() { return this.rows; }

	public float getCellWidthF() { return this.cellWidthF; }

	public float getCellHeightF() { return this.cellHeightF; }

	/**
	 * Get index for column and row number
	 * @param column
	 * @param row
	 * @return index in row major array
	 */
	public int indexAt(int column, int row) {
		if(column < 0 || column >= this.cols) return -1;
		if(row < 0 || row >= this.rows) return -1;
		return column + row * this.cols;
	}

	/**
	 * Get index of containing cell, using pixel position
	 * @param x position in pixels
	 * @param y position in pixels
	 * @return index in row major array
	 */
	public int pixelIndexAt(int x, int y) {
		if(x < 0 || y < 0) return -1;
		if(x >= this.width || y >= this.height) return -1;
		return (x / this.cellWidth) + (y / this.cellHeight) * this.cols;
	}

	/**
	 * Get index of containing cell, using pixel position
	 * @param x position in pixels
	 * @param y position in pixels
	 * @return index in row major array
	 */
	public int cellIndexAt(float x, float y) {
		if(x < 0.0f || y < 0.0f) return -1;
		if(x >= this.widthF || y >= this.heightF) return -1;
		int c = (int)x / this.cellWidth;
		if(c < 0) c = 0; else if(c >= this.cols) c = this.cols - 1;
		int r = (int)y / this.cellHeight;
		if(r < 0) r = 0; else if(r >= this.rows) r = this.rows - 1;
		return c + r * this.cols;
	}

	/**
	 * Get column of pixel position
	 * @param x position in pixels
	 * @return column, or -1 when outside grid layout 
	 */
	public int columnOfX(int x) {
		if(x < 0 || x >= this.width) return -1;
		return x / this.cellWidth;
	}

	/**
	 * Get row of pixel position
	 * @param y position in pixels
	 * @return row, or -1 when outside grid layout
	 */
	public int rowOfY(int y) {
		if(y < 0 || y >= this.height) return -1;
		return y / this.cellHeight;
	}

	/**
	 * Get column of pixel position
	 * @param x position in pixels
	 * @return column, or -1 when outside grid layout 
	 * @see GridLayout#clampX(float) GridLayout.clampX -- will return valid column number for any position
	 */
	public int columnAtX(float x) {
		if(x < 0.0f || x >= this.widthF) return -1;
		int c = (int)x / this.cellWidth;
		if(c < 0) c = 0; else if(c >= this.cols) c = this.cols - 1;
		return c;
	}

	/**
	 * Get row of pixel position
	 * @param y
	 * @return row, or -1 when outside grid layout 
	 * @see GridLayout#clampY(float) GridLayout.clampY -- will return valid row number for any position
	*/
	public int rowAtY(float y) {
		if(y < 0.0f || y >= this.heightF) return -1;
		int r = (int)y / this.cellHeight;
		if(r < 0) r = 0; else if(r >= this.rows) r = this.rows - 1;
		return r;
	}

	/**
	 * Get position of column
	 * @param column
	 * @return x position at column (top-left)
	 */
	public int xOfColumn(int column) {
		if(column < 0 || column >= this.cols) return -1;
		return column * this.cellWidth;
	}

	/**
	 * Get position of row
	 * @param row
	 * @return y position at row (top)
	 */
	public int yOfRow(int row) {
		if(row < 0 || row >= this.rows) return -1;
		return row * this.cellHeight;
	}

	/**
	 * Get column for pixel position. Position maybe outside grid
	 * @param x position in pixels
	 * @return column, or first/last column, when outside grid layout 
	 */
	public int clampX(float x) {
		if(x < 0.0f) return 0;
		if(x >= this.width) return (this.cols - 1);
		return clampColumn((int)x);
	}

	/**
	 * Get row for pixel position. Position maybe outside grid
	 * @param y position in pixels
	 * @return row, or first/last row, when outside grid layout 
	 */
	public int clampY(float y) {
		if(y < 0.0f) return 0;
		if(y >= this.height) return (this.rows - 1);
		return clampRow((int)y);
	}

	/**
	 * Get pixel position from column
	 * @param column
	 * @return x position at left side of column
	 */
	public int scaleX(int column) {
		return column * this.cellWidth;
	}

	/**
	 * Get pixel position from row
	 * @param row
	 * @return y position at top side of row
	 */
	public int scaleY(int row) {
		return row * this.cellHeight;
	}

	/**
	 * Get column for pixel position. Position maybe outside grid
	 * @param column
	 * @return column, or first/last column, when outside grid layout 
	 */
	public int clampColumn(int column) {
		if(column < 0) return 0;
		if(column >= this.width) return (this.cols - 1);
		return column / this.cellWidth;
	}

	/**
	 * Get row for pixel position. Position maybe outside grid
	 * @param row
	 * @return row, or first/last row, when outside grid layout 
	 */
	public int clampRow(int row) {
		if(row < 0) return 0;
		if(row >= this.height) return (this.rows - 1);
		return row / this.cellHeight;
	}

	public boolean isValidColumn(int column) {
		return column >= 0 && column < this.cols;
	}

	public boolean isValidRow(int row) {
		return row >= 0 && row < this.rows;
	}

	@Override
	public void reuse() {
		resetLayout();
	}

	@Override
	public void recycle() {
		resetLayout();
	}
	public abstract void delete();

}
