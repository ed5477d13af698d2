/*
 * Pooled ordered list backed by a DualMap of key buffers to hits. The map is created in reuse and
 * deleted in recycle, so every other method needs the list to be between those two calls. add and
 * insert store a duplicate of the caller's key, so the caller keeps its own buffer.
 */
package app.engine.model;

import neat.loader.Member;
import neat.pool.DualMap;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * An ordered list of Hits, each with a key. The list owns its keys and hits.
 */
public class HitList extends Member {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(HitList.class);

	private DualMap pairs = null;

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static HitList create() {
		return (HitList) pool.acquire();
	}

	public int size() {
		return pairs.size();
	}

	/**
	 * Returns the hit side of the pair at index as an Object, so callers cast it to Hit.
	 */
	public Object get(int index) {
		return pairs.getSecondAt(index);
	}

	public void add(TextBuffer key, Hit hit) {
		pairs.addPair(key.duplicate(), hit);
	}

	public void insert(int index, TextBuffer key, Hit hit) {
		pairs.insertAt(index, key.duplicate(), hit);
	}

	/**
	 * Drops the entry at index; its hit goes back to the caller.
	 */
	public void removeAt(int index) {
		((TextBuffer) pairs.getFirstAt(index)).delete();
		// This runs only after the key has been deleted, because once the pair is gone the key can
		// no longer be reached at this index. The hit itself is not deleted.
		pairs.removeAt(index);
	}

	/**
	 * Drops and deletes every key and hit.
	 */
	public void clear() {
		pairs.trim();
	}

	public Poolable iterator() {
		return pairs.secondIterator();
	}

	@Override
	public void reuse() {
		super.reuse();
		pairs = DualMap.obtain();
	}

	@Override
	public void recycle() {
		// trim runs while the map is still valid, and the map is deleted after it. Once pairs is
		// nulled, size, get and the rest throw NullPointerException until the next reuse.
		pairs.trim();
		pairs.delete();
		pairs = null;
		super.recycle();
	}
}
