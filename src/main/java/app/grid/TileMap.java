/*
 * A spatial grid that maps each cell index to a pooled bucket of objects; a bucket is created on
 * the first add to its cell and returned to the pool when the slots are cleared. Objects that span
 * several cells are added and removed through a CellCursor, whose indices are walked until one is
 * negative. Queries hand out TileQuery iterators, which are recorded in listPool so that clearing
 * or resizing can release them first. reuse must run before any query because it creates that
 * list, and recycle discards it.
 */
package app.grid;

import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.system.PooledInstanceFactory;

public class TileMap extends GridLayout {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(TileMap.cachedClass != null ? TileMap.cachedClass : (TileMap.cachedClass = classForName(decryptString(""))));

	/**
	 * Row-major with one bucket per cell, where null means empty; after a shrink the array can be
	 * longer than cols*rows.
	 */
	private TileBucket[] slots = new TileBucket[0];

	/**
	 * The query iterators still handed out; null outside the span from reuse to recycle.
	 */
	private PooledArrayList2 listPool = null;

	private static Class cachedClass;

	private TileBucket getSlot(int slot) {
		if(slot < 0 || slot >= this.slots.length) return null;
		return this.slots[slot];
	}

	/**
	 * Rejects out-of-range slots and objects already in the bucket; the first add to a cell
	 * fetches a bucket from the pool.
	 */
	public boolean addItem(Object obj, int slot) {
		if(slot < 0 || slot >= this.slots.length) return false;
		TileBucket bucket = getSlot(slot);
		if(bucket == null) {
			bucket = TileBucket.obtainBucket();
			this.slots[slot] = bucket;
		} else if(bucket.contains(obj)) {
			return false;
		}
		bucket.add(obj);
		return true;
	}

	// removes obj from the slot; false when it was not there
	public boolean removeItem(Object obj, int slot) {
		// A bucket that becomes empty stays in its slot until clearSlots.
		TileBucket slots = getSlot(slot);
		if(slots == null) return false;
		if(!slots.remove(obj)) return false;
		return true;
	}

	/**
	 * Open queries are released first because their inner iterators come from these buckets.
	 */
	public void clearSlots() {
		clearAll();
		for(int i = 0; i < this.slots.length; i++) {
			if(this.slots[i] != null) {
				this.slots[i].delete();
				this.slots[i] = null;
			}
		}
	}

	// on failure the object is taken out of all covered slots again
	public boolean addAll(Object obj, CellCursor cursor) {
		// On the first rejected cell, removeAll walks the whole cursor, so obj also leaves cells
		// it occupied before this call.
		for(int i = 0; ; i++) {
			int index = cursor.nextIndex(this, i);
			if(index < 0) break;
			if(!addItem(obj, index)) {
				removeAll(obj, cursor);
				return false;
			}
		}
		return true;
	}

	// removes obj from every slot covered by the cursor
	public boolean removeAll(Object obj, CellCursor cursor) {
		boolean result = true;
		// Keeps going after a miss so every covered cell is visited; the result is false if any
		// cell lacked obj.
		for(int i = 0; ; i++) {
			int index = cursor.nextIndex(this, i);
			if(index < 0) break;
			if(!removeItem(obj, index)) result = false;
		}
		return result;
	}

	/**
	 * Package-private hook for TileQuery; returns null for empty or out-of-range cells.
	 */
	Poolable iteratorAt(int slot) {
		TileBucket slots = getSlot(slot);
		if(slots == null) return null;
		return slots.iterator();
	}

	/**
	 * Iterator of objects at single index
	 * @param index slot index
	 * @return iterator over all objects in slot
	 */
	public Poolable queryIndex(int index) {
		// Registered in listPool so clearAll can release it; the caller hands it back through
		// releaseIterator.
		TileQuery query = TileQuery.obtain();
		this.listPool.add(query);
		query.attach(this);
		query.setIndex(index);
		return query;
	}

	/**
	 * Iterator of objects within cursor
	 * @param cursor target fragments
	 * @return iterator over all objects in slots
	 */
	public Poolable queryCursor(CellCursor cursor) {
		TileQuery query = TileQuery.obtain();
		this.listPool.add(query);
		query.attach(this);
		query.addFromCursor(cursor);
		return query;
	}

	public void releaseIterator(Poolable poolable) {
		// An iterator that this map did not hand out throws; detach clears the query's owner and
		// inner iterator but does not return the query to its pool.
		if(!this.listPool.remove(poolable)) throw new RuntimeException(new StringBuffer(decryptString("")).append(poolable).toString());
		if(poolable instanceof TileQuery) ((TileQuery)poolable).detach();
	}

	private void clearAll() {
		Poolable it = this.listPool.iterator();
		while(it.isInUse()) {
			releaseIterator((Poolable)it.getValue());
		}
		it.delete();
		this.listPool.clear();
	}

	@Override
	protected void onSizeChanged(int cols, int rows) {
		clearSlots();
		int l = cols * rows;
		if(this.slots.length < l) this.slots = new TileBucket[l];
		for(int i = 0; i < l; i++) this.slots[i] = null;
	}

	@Override
	protected void onCellSizeChanged(int cellWidth, int cellHeight) {}

	public static TileMap obtain() {
		return ((TileMap)(pool.acquire()));
	}

	@Override
	public void delete() {
		TileMap.pool.release(this);
	}

	@Override
	public void reuse() {
		// Runs when the map is taken from the pool and creates the list that queryIndex and
		// queryCursor append to.
		this.listPool = PooledArrayList2.obtain();
	}

	@Override
	public void recycle() {
		clearSlots();
		this.listPool.delete();
		this.listPool = null;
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
				k = 28;
				break;
			case 1:
				k = 53;
				break;
			case 2:
				k = 125;
				break;
			case 3:
				k = 113;
				break;
			default:
				k = 88;
				break;
			}
			chars[i] = (char)(chars[i] ^ k);
		}
		return new String(chars);
	}

}
