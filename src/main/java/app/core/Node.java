/*
 * Base for each object a NodeManager tracks: it holds the tile handle, a duplicate of the tile's
 * surface or name (the peer) that keys the manager's region map, and its one owning manager. The
 * remaining flags serve NodeManager.tick: pending and queued postpone a detach asked for during
 * step, and forced and deferred hold each pass's Dormant verdict.
 */
package app.core;

import app.core.event.BaseTile;

import neat.pool.TextBuffer;
import neat.system.Recyclable;

public abstract class Node implements Recyclable {
	protected BaseTile handle = null;

	private TextBuffer peer = null;
	private NodeManager owner = null;

	/**
	 * Set by tick after prepare runs, so prepare is skipped until reuse clears it.
	 */
	public boolean dirty;
	private boolean pending;
	private boolean queued;
	private boolean forced;
	private boolean deferred;

	public static boolean trace;

	protected BaseTile getHandle() {
		return handle;
	}

	protected void releaseHandle() {
		if (handle != null) {
			handle.delete();
			handle = null;
		}
	}
	
	public TextBuffer getPeer() {
		return peer;
	}

	void setOwner(NodeManager owner) {
		if (this.owner != null) {
			// A node has at most one owner; setting a second one without clearOwner throws.
			throw new RuntimeException(decodeString("")+owner);
		}

		this.owner = owner;
	}

	void clearOwner(NodeManager manager) {
		// Clearing needs a current owner, and only that owner may clear it; otherwise this throws.
		if (owner == null) {
			throw new RuntimeException(decodeString(""));
		}

		if (owner != manager) {
			throw new RuntimeException(decodeString("")+owner+decodeString("")+manager);
		}

		owner = null;
	}

	public NodeManager getOwner() {
		return owner;
	}

	void clearDirty() {
		dirty = false;
	}

	protected boolean isDirty() {
		return dirty;
	}

	void markDirty() {
		dirty = true;
	}

	void markPending() {
		pending = true;
	}

	/**
	 * True only if queue was called while pending, that is, a detach came during step; clears both
	 * flags.
	 */
	boolean consumePending() {
		pending = false;
		if (!queued) {
			return false;
		}

		queued = false;
		return true;
	}

	protected boolean isPending() {
		return pending;
	}

	public void queue() {
		queued = true;
	}

	void resetFlags() {
		forced = false;
		deferred = false;
	}

	void markDeferred() {
		forced = false;
		deferred = true;
	}

	void markForced() {
		forced = true;
		deferred = false;
	}

	/**
	 * Nodes that are not Dormant always count as forced, while deferred can only hold for Dormant
	 * ones.
	 */
	public boolean isForced() {
		return forced || !(this instanceof Dormant);
	}

	public boolean isDeferred() {
		return deferred && this instanceof Dormant;
	}

	protected void attachHandle(BaseTile handle) {
		if (this.handle != null) {
			throw new RuntimeException(decodeString(""));
		}

		this.handle = handle;

		// Same key choice as NodeManager.attachWithCallback, so getPeer finds the node's map
		// entry.
		if (handle.surface != null) {
			this.peer = handle.surface.duplicate();
		} else {
			this.peer = handle.getName().duplicate();
		}
	}

	protected void onAttach() {

	}

	protected void onDetach() {

	}

	public void reuse() {
		clearDirty();
		queued = false;
		pending = false;
		resetFlags();
	}

	/**
	 * Unlike releaseHandle, this also deletes the peer.
	 */
	public void recycle() {
		if (handle != null) {
			handle.delete();
			handle = null;
		}

		if (peer != null) {
			peer.delete();
			peer = null;
		}

		owner = null;
	}

	public abstract void delete();
    
    // each character is XORed with a key that repeats every five positions
    private static String decodeString(String p_string)
    {
        char[] p_array = p_string.toCharArray();
        int p_length = p_array.length;
        int i = 0;
        
        do
        {
            int i_char = (int) p_array[i];
            
            int part1 = (char) (i_char ^ (char)
                  (i % 5 == 0 ? 0x20 : 
                   i % 5 == 1 ? 0x4d : 
                   i % 5 == 2 ? 0x17 :
                   i % 5 == 3 ? 0x09 : 0x32));
                                               
            p_array[i] = (char) part1;
            i += 1;
        } while (i < p_length);
        
        return new String(p_array);
    }
}
