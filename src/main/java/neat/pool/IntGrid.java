/*
 * Resizable grid of ints stored row-major in cells, where the cell at (x, y) sits at index x + y *
 * width. Column and row insertion and removal shift the existing values in place, or into a larger
 * array from the pool factory when the current one is too small. Cells that are newly inserted go
 * through the clearCell hook, and cells about to be removed go through releaseCell. Both hooks do
 * nothing here, so subclasses can attach meaning to cell values. setWidth and setHeight turn a
 * target size into these insert and remove calls.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class IntGrid implements Recyclable
{
	private static PooledInstanceFactory pool = new PooledInstanceFactory(IntGrid.classCache != null? IntGrid.classCache : (IntGrid.classCache = loadClass(decodeString(""))) );

	public static IntGrid obtainGrid()
	{
		return (IntGrid) pool.acquire();
	}
	
	public void delete()
	{
		pool.release(this);
	}

	
	/**
	 * The array may be longer than width * height, because inserts reuse it whenever it is big
	 * enough and removals never shrink it.
	 */
	protected int[] cells = null;
	
	public void reuse()
	{
		// The grid starts with an empty array, and the first insert allocates a real one.
		cells = pool.newIntArray(0);
	}
	
	public void recycle()
	{
		width = height = 0;
		cells = null;
	}
	
	protected int width, height;
	
	public IntGrid()
	{}

	/**
	 * Width changes first, using the current height, and then the rows are added or removed at the
	 * new width.
	 */
	public void setSize(int aNewWidth, int aNewHeight)
	{
		setWidth(aNewWidth);
		setHeight(aNewHeight);
	}
	
	/**
	 * For example, going from width 5 to 3 calls removeColumns(3, 2), going from 3 to 5 calls
	 * insertColumns(3, 2), and an equal width does nothing.
	 */
	public void setWidth(int aNewWidth)
	{
		if (aNewWidth < width)
		{
			removeColumns(aNewWidth, width - aNewWidth); 
		}
		else if (aNewWidth > width)
		{
			insertColumns(width, aNewWidth -  width);
		}
	}
	
	public void setHeight(int aNewHeight)
	{
		if (aNewHeight < height)
		{
			removeRows(aNewHeight, height - aNewHeight);
		}
		else if (aNewHeight > height)
		{
			insertRows(height, aNewHeight - height);
		}
	}

	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * When both arrays are the same and the target lies after the source, the copy runs backward
	 * so overlapping values are read before they are overwritten. For example, copying 0..2 to
	 * 2..4 forward would overwrite index 2 before reading it.
	 */
	public static final void copyInts(int[] src, int start1, int[] dest, int start2, int length)
	{
		if (src == dest && start1 < start2)
		{
			for(int cnt = length - 1; cnt >= 0; cnt--)
			{
				dest[start2 + cnt ] = src[start1 + cnt];
			}
		}
		else
		{
			for(int cnt = 0; cnt < length; cnt++)
			{
				dest[start2 + cnt ] = src[start1 + cnt];
			}
		}
		
	}
	
	/**
	 * Width 3, height 2, insertColumns(1, 2) gives neww 5. Row 1 moves old cells 4..5 to 8..9 and
	 * old cell 3 to 5, then row 0 moves old cells 1..2 to 3..4 and old cell 0 to 0, and finally
	 * columns 1..2 are cleared.
	 */
	public void insertColumns(int x, int count)
	{
		int neww = width + count, newl = neww * height;
		int[] ncells;
		if (newl > cells.length)
		{
			ncells = pool.newIntArray(newl);
		}
		else
		{
			ncells = cells;
		}
		int start = x + count, startDiff = x, startLength = width - x;
		// Rows are done bottom-up because each new row start is at or after its old start, so the
		// rows that move first cannot cover rows not yet read.
		for (int cntrow = height - 1; cntrow >= 0 ; cntrow--)
		{
			int oldRowStart = cntrow * width, newRowStart = cntrow * neww;
			// move the tail first so an in-place copy of the head cannot overwrite it
			if (startLength != 0)
			{
				copyInts(cells, oldRowStart + x, ncells, newRowStart + start, startLength);
			}
			if (startDiff != 0)
			{
				copyInts(cells, oldRowStart, ncells, newRowStart, startDiff);
			}
		}
		// The old array goes back to the factory only when a larger one replaced it.
		if (cells != ncells)
		{
			pool.releaseIntArray(cells);
			cells = ncells;
		}
		width = neww;
		// This runs after width is updated, because clearRect computes row positions from width.
		clearRect(x,0,count,height);
	}
	
	public void removeColumns(int x, int count)
	{
		// A count that overruns or is negative is clamped to the rest of the row, so width 5, x 3,
		// count 4 removes only the 2 columns 3 and 4.
		if (x + count > width || count < 0) count = width - x;
		
		int neww = width - count;
		int[] ncells = this.cells;

		// Released while the old width still locates the doomed cells, before any shift moves
		// them.
		releaseRect(x,0,count,height);
		
		int start = x + count, startDiff = x, startLength = width - start;
		// Rows are done top-down in the same array, because each new row start is at or before its
		// old one.
		for (int cntrow = 0; cntrow < height ; cntrow++)
		{
			int oldRowStart = cntrow * width, newRowStart = cntrow * neww;
			if (startDiff != 0)
			{
				copyInts(cells, oldRowStart, ncells, newRowStart, startDiff);
			}
			if (startLength != 0)
			{
				copyInts(cells, oldRowStart + start, ncells, newRowStart + x, startLength);
			}
		}
		this.cells = ncells;
		width = neww;		
	}
	
	public void insertRows(int y, int count)
	{
		int newh = height + count, newl = newh * width;
		int[] ncells;
		
		if (newl > cells.length)
		{
			ncells = pool.newIntArray(newl);
		}
		else
		{
			ncells = cells;
		}
		// Rows are contiguous, so each part moves as one block. For width 4, height 3 and
		// insertRows(1, 2), old cells 4..11 move to 12..19.
		int startDiff = y * width, start = (y + count) * width, startLength = (height - y) * width;
		// In place, the leading rows already sit where they belong, so they are copied only into a
		// new array.
		if (startDiff != 0 && ncells != cells)
		{
			copyInts(cells, 0, ncells, 0, startDiff);
		}
		if (startLength != 0)
		{
			copyInts(cells, startDiff, ncells, start, startLength);
		}
		if (cells != ncells)
		{
			pool.releaseIntArray(cells);
			cells = ncells;
		}
		height = newh;
		// The inserted rows are cleared after height grows, so clearRect sees them inside the
		// grid.
		clearRect(0,y,width,count);
	}
	
	public void removeRows(int y, int count)
	{
		// Same clamping as removeColumns, so an overrun or negative count removes every row from y
		// down.
		if (y + count > height || count < 0) count = height - y;
		int newh = height - count;
		int[] ncells = this.cells;

		releaseRect(0,y, width, count);
		
		// For width 4, height 5 and removeRows(1, 2), start is 4 and end is 12, and cells 12..19
		// move forward to 4..11.
		int start = y * width, end = (y + count) * width;
		int startDiff = start, startLength = (height - (y + count)) * width;
		if (startDiff != 0 && ncells != this.cells)
		{
			copyInts(cells, 0, ncells, 0, startDiff);
		}
		if (startLength != 0)
		{
			copyInts(cells, end, ncells, start, startLength);
		}
		this.cells = ncells;
		height = newh;		
	}
	
	/**
	 * The outer loop walks rows and the inner loop walks columns, and each index passes to
	 * clearCell.
	 */
	private void clearRect(int aStartX, int aStartY, int aWidth, int aHeight)
	{
		int maxx = aStartX + aWidth, maxy = aStartY + aHeight;
		for (int cntcol = aStartY; cntcol < maxy; cntcol++)
		{
			int rowPos = cntcol * width;
			for (int cntrow = aStartX; cntrow < maxx; cntrow++)
			{
				clearCell(rowPos + cntrow);
			}
		}
	}

	private void releaseRect(int aStartX, int aStartY, int aWidth, int aHeight)
	{
		int maxx = aStartX + aWidth, maxy = aStartY + aHeight;
		for (int cntcol = aStartY; cntcol < maxy; cntcol++)
		{
			int rowPos = cntcol * width;
			for (int cntrow = aStartX; cntrow < maxx; cntrow++)
			{
				releaseCell(rowPos + cntrow);
			}
		}		
	}

	
	/**
	 * Unlike clearRect, this writes the value straight into cells and skips the clearCell hook.
	 */
	protected void fillRect(int aStartX, int aStartY, int aWidth, int aHeight, int aValue)
	{
		int maxx = aStartX + aWidth, maxy = aStartY + aHeight;
		for (int cntcol = aStartY; cntcol < maxy; cntcol++)
		{
			int rowPos = cntcol * width;
			for (int cntrow = aStartX; cntrow < maxx; cntrow++)
			{
				cells[ rowPos + cntrow ] = aValue; 
			}
		}
	}

	/**
	 * Bounds are checked against the logical width and height rather than the array length, which
	 * may be larger.
	 */
	protected int toIndex(int aPosX, int aPosY)
	{
		if ((aPosX < 0) || (aPosX >= width))
		{
			throw new ArrayIndexOutOfBoundsException(decodeString("") + aPosX + decodeString("") + width + "");
		}
		if ((aPosY < 0) || (aPosY >= height))
		{
			throw new ArrayIndexOutOfBoundsException(decodeString("") + aPosY + decodeString("") + height + "");
		}
		return aPosX + (aPosY * width);
	}
	
	/**
	 * A linear scan over only the used cells returns the first position holding the value, or -1.
	 */
	protected int indexOfValue(int index)
	{
		int ml = width * height;
		for(int cnt = 0; cnt < ml; cnt++)
		{
			if (cells[cnt] == index) return cnt;
		}
		return -1;
	}

	protected int indexOfValueFrom(int fromIndex, int index)
	{
		int ml = width * height;
		for(int cnt = fromIndex; cnt < ml; cnt++)
		{
			if (cells[cnt] == index) return cnt;
		}
		return -1;
	}


	/**
	 * No-op hooks, called for inserted cells and for cells about to be removed.
	 */
	protected void clearCell(int cellPos)
	{}
	
	protected void releaseCell(int cellPos)
	{}

    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

	private static String decodeString(String s)
	{
		char a[] = s.toCharArray();
		int len = a.length;
		int t = 0;

		// each char is XORed with a key chosen by its position modulo 5; at least one pass always runs
		do
		{
			switch(t%5)
			{
			case 0:
				a[t] ^= '*';
				break;
		
			case 1:
				a[t] ^= 'b';
				break;
			
			case 2:
				a[t] ^= 6;
				break;
			
			case 3:
				a[t] ^= 'S';
				break;
		
			default:
				a[t] ^= 94;
				break;
			}
			t++;
		}
		while(t < len);
		return new String(a);
	}

	// Cached class object for the pool factory
	private static Class classCache;
}
