/*
 * Gives every loaded member its pooled lifecycle: reuse sets up an empty name and a listener list,
 * recycle frees them, and release, defined per class, returns the instance to that class's pool.
 * Listeners form a stack, and while any is registered, delete routes the member to the most
 * recently added one instead of the pool. setName stores its own copy of the name.
 */
package neat.loader;

import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;
import neat.system.Recyclable;

/**
 * Base of every object the ObjectLoader builds from bracket notation text.
 * Subclasses declare public fields (filled by reflection) and a static
 * factory named as NEW_SHADOW_METHOD. A member is pooled, carries its node
 * name and is handed back to the listener that produced it when deleted.
 */
public abstract class Member implements Recyclable {
	
	/**
	 * Name of the child node holding a node's class name.
	 */
	public static final TextBuffer MEMBER_CLASS_CHILD = TextBuffer.obtainFrom("class");
	
	/**
	 * Name of the top level node whose class is the default one.
	 */
	public static final TextBuffer MEMBER_DEFAULT = TextBuffer.obtainFrom("default");
	
	/**
	 * Name of the static factory every member class declares.
	 */
	public static final TextBuffer NEW_SHADOW_METHOD = TextBuffer.obtainFrom("newShadow");
	
	/**
	 * Written before an encoded name.
	 */
	public static final TextBuffer MEMBER_ENCODED_NAME_PREP = TextBuffer.obtainFrom("@");
	
	public static final char NEWLINE = '\n';
	
	private TextBuffer name = null;
	private PooledArrayList2 listeners = null;
	
	/**
	 * Returns the member to the pool of its class.
	 */
	public abstract void release();
	
	/**
	 * Hands the member back to its listener, or to its pool if it has none.
	 */
	public void delete() {
		// peek reads the last listener added without removing it; with an empty list it is null
		// and the member goes straight back to its pool.
		MemberListener listener = (MemberListener) listeners.peek();
		if (listener == null) {
			release();
			return;
		}
		// The listener gets both calls back to back, start then end, for the same member.
		listener.onMemberStart(this);
		listener.onMemberEnd(this);
	}
	
	public void addListener(MemberListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(MemberListener listener) {
		listeners.remove(listener);
	}
	
	public void setName(TextBuffer name) {
		if (this.name != null)
			this.name.delete();
		// The previous copy is deleted and the new name duplicated, so the caller keeps ownership
		// of the buffer it passed in.
		this.name = name.duplicate();
	}
	
	public TextBuffer getName() {
		return name;
	}
	
	/**
	 * Called on members loaded ahead of use; nothing to refill here.
	 */
	public void refill() {
	}
	
	public void reuse() {
		name = null;
		// Runs when the member is taken into use; name stays null until setName.
		listeners = PooledArrayList2.obtain();
	}
	
	public void recycle() {
		// name is null when setName was never called after reuse, so it is deleted only when set.
		if (name != null) {
			name.delete();
			name = null;
		}
		listeners.delete();
		listeners = null;
	}
}
