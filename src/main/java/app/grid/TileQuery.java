/*
 * Iterates the objects of one or more TileMap cells in turn by chaining the bucket iterators of
 * those cells. After attach sets the owning map, setIndex or addFromCursor fills a list of cell
 * indices. isInUse then advances pos through that list, opens each cell's iterator and skips empty
 * cells, and getValue reads from the current one. Detaching or recycling clears the state, and
 * recycle also unregisters the query from its map.
 */
package app.grid;

import java.util.NoSuchElementException;

import neat.pool.Poolable;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class TileQuery implements Poolable, Recyclable {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(TileQuery.cachedClass != null ? TileQuery.cachedClass : (TileQuery.cachedClass = classForName(decryptString(""))));

	private TileMap owner = null;

	/**
	 * A growable buffer of cell indices; only the first count entries are valid.
	 */
	private int[] indices = new int[1];

	private int count;

	/**
	 * Position in indices of the cell being read; it is -1 before the first isInUse.
	 */
	private int pos;

	private Poolable inner = null;

	private static Class cachedClass;

	void attach(TileMap owner) {
		detach();
		this.owner = owner;
	}

	void detach() {
		if(this.owner != null) {
			resetState();
			this.owner = null;
		}
	}

	private int appendIndex() {
		// Example: after the first append count is 1 and the length is 1, so the buffer grows to
		// (1+1)*2 = 4; the returned index always lies inside the array.
		int index = this.count++;
		if(this.count >= this.indices.length) {
			int[] copy = new int[(this.count + 1) * 2];
			System.arraycopy(this.indices, 0, copy, 0, this.indices.length);
			this.indices = copy;
		}
		return index;
	}

	public void setIndex(int index) {
		resetState();
		// A negative index leaves the query empty.
		if(index >= 0) {
			this.indices[appendIndex()] = index;
		}
	}

	public void addFromCursor(CellCursor cursor) {
		resetState();
		for(int valueAt = 0; ; valueAt++) {
			// Needs attach first, because the cursor is evaluated against the owner map.
			int index = cursor.nextIndex(this.owner, valueAt);
			if(index < 0) break;
			this.indices[appendIndex()] = index;
		}
	}

	private void resetState() {
		this.count = 0;
		this.pos = -1;
		if(this.inner != null) {
			this.inner.delete();
			this.inner = null;
		}
	}

	@Override
	public boolean isInUse() {
		// The current cell's iterator is tested first; when it is exhausted it is deleted and pos
		// moves on, and a cell with no bucket gives a null iterator, so the loop simply advances
		// again.
		if(this.owner == null || this.pos >= this.count) return false;
		while(true) {
			if(this.inner != null) {
				if(this.inner.isInUse()) return true;
				this.inner.delete();
				this.inner = null;
			}
			++this.pos;
			if(this.pos >= this.count) return false;
			this.inner = this.owner.iteratorAt(this.indices[this.pos]);
		}
	}

	@Override
	public Object getValue() {
		// isInUse also advances, so calling it here leaves inner on a live element.
		if(!isInUse()) {
			throw new NoSuchElementException(decryptString(""));
		}
		return this.inner.getValue();
	}

	@Override
	public boolean isClosed() {
		// Delegates to the current cell's iterator; false when detached or when no cell iterator
		// is open.
		if(this.owner != null && this.inner != null) return this.inner.isClosed();
		return false;
	}

	@Override
	public Object getKey() {
		if(!isClosed()) throw new NoSuchElementException(decryptString(""));
		return this.inner.getKey();
	}

	@Override
	public int getSize() {
		if(!isClosed()) throw new NoSuchElementException(decryptString(""));
		// Reports the index of the cell currently being read, not a count.
		return this.indices[this.pos];
	}

	@Override
	public void reset() {
		if(!isClosed()) throw new NoSuchElementException(decryptString(""));
		this.inner.reset();
	}

	static TileQuery obtain() {
		return (TileQuery)pool.acquire();
	}

	@Override
	public void delete() {
		TileQuery.pool.release(this);
	}

	@Override
	public void reuse() {
		resetState();
	}

	@Override
	public void recycle() {
		// Makes the owner drop this query from its listPool; releaseIterator also detaches it.
		resetState();
		if(this.owner != null) {
			this.owner.releaseIterator(this);
			this.owner = null;
		}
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
				k = 53;
				break;
			case 1:
				k = 106;
				break;
			case 2:
				k = 57;
				break;
			case 3:
				k = 30;
				break;
			default:
				k = 9;
				break;
			}
			chars[i] = (char)(chars[i] ^ k);
		}
		return new String(chars);
	}

}
