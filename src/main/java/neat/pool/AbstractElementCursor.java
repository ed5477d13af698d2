/*
 * Abstract base for pooled cursors that attach to an owning ReusableBase. Subclasses supply owner
 * tracking, index callbacks and traversal. recycle detaches the cursor by asking its owner, if one
 * is set, to unregister it.
 */
package neat.pool;

import neat.system.Recyclable;

public abstract class AbstractElementCursor implements Poolable, Recyclable {

	protected abstract void setOwner( ReusableBase owner );
	protected abstract ReusableBase getOwner();
	protected abstract void clearOwner();

	protected abstract void onAdd( int index );
	protected abstract void onRemove( int index );
	protected abstract void resetCursor();

	public abstract boolean isInUse();
	public abstract Object getValue();
	public abstract boolean isClosed();
	public abstract Object getKey();
	public abstract int getSize();
	public abstract void reset();
	public abstract void delete();

	public void reuse() {}

	public void recycle() {
		ReusableBase owner = getOwner();
		if( owner != null ) {
			owner.unregister( this );
		}
	}

}
