/*
 * Holds a member's attributes as name/value pairs in one DualMap, in the order setAttribute added
 * them, so index access, lookup by name and both cursors all read the same sequence. The map
 * exists only between reuse and recycle, so every other call needs the member to have come from
 * its pool first. recycle frees what setAttribute took over: each stored name copy and every value
 * that is Releasable.
 */
package neat.loader;

import neat.pool.DualMap;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.Releasable;

/**
 * A member whose children are free-form named attributes kept in load order
 * instead of fields. A subclass declares a field named as MEMBER_DEFAULT_TYPE
 * to give the type of its attributes.
 */
public abstract class DefaultMember extends Member {
	
	/**
	 * Name of the typed marker field giving the attributes' type.
	 */
	public static final TextBuffer MEMBER_DEFAULT_TYPE = TextBuffer.obtainFrom("_default");
	
	private DualMap pairs = null;
	
	/**
	 * Appends a named attribute; the value now belongs to this member.
	 */
	public void setAttribute(TextBuffer name, Object value) {
		// The name is copied, so the caller keeps and still deletes its own buffer; the copy is
		// deleted in recycle.
		pairs.addPair(name.duplicate(), value);
	}
	
	public int size() {
		return pairs.size();
	}
	
	public Object get(int index) {
		return pairs.getSecondAt(index);
	}
	
	public TextBuffer keyAt(int index) {
		return (TextBuffer) pairs.getFirstAt(index);
	}
	
	/**
	 * The value of the first attribute with this name, null if none.
	 */
	public Object lookup(TextBuffer name) {
		return pairs.getSecondByFirst(name);
	}
	
	public boolean contains(TextBuffer name) {
		return pairs.containsFirst(name);
	}
	
	/**
	 * Read-only cursor over the values in order.
	 */
	public Poolable iterator() {
		return pairs.secondIterator();
	}
	
	/**
	 * Read-only cursor over the names in order.
	 */
	public Poolable keys() {
		return pairs.firstIterator();
	}
	
	public void reuse() {
		super.reuse();
		pairs = DualMap.obtain();
	}
	
	public void recycle() {
		// Only values that are Releasable are deleted; any other value is left as it is.
		for (int i = 0; i < pairs.size(); i++) {
			((TextBuffer) pairs.getFirstAt(i)).delete();
			Object value = pairs.getSecondAt(i);
			if (value instanceof Releasable)
				((Releasable) value).delete();
		}
		pairs.delete();
		pairs = null;
		// The map is freed first; the base class then deletes the name and the listener list.
		super.recycle();
	}
}
