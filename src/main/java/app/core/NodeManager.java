/*
 * Keeps pooled nodes indexed three ways: all nodes in attach order, input nodes for touch start
 * and click, and a map from each peer region to one node or a list. attach and detach update these
 * indexes, the node's owner and the listeners together. tick steps animations, then runs
 * interval-timed passes that sort Dormant nodes into forced or deferred. Each input event goes
 * first to CommandHandler nodes, then to every matching handler, skipping Suspendable nodes while
 * paused.
 */
package app.core;

import app.core.event.BaseTile;

import neat.pool.EmptyCursor;
import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.pool.PooledHashMap;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.applet.PooledKeyPress;
import neat.system.applet.PooledKeyRelease;
import neat.system.applet.PooledMouseEventA;
import neat.system.applet.PooledMouseEventB;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;

public class NodeManager implements Recyclable {
	private static PooledInstanceFactory pool;
	/**
	 * True only inside a timed tick pass; attach, detach and clear throw while it is set.
	 */
	private boolean dispatching;
	private PooledArrayList2 allNodes = null;
	/**
	 * Each region maps to one Node, or to a PooledArrayList2 once a second node arrives or
	 * getNodes iterates it; a list stays under its key even when emptied.
	 */
	private PooledHashMap nodesByPeer = null;
	/**
	 * Only InputNode nodes; touch start and click walk this instead of allNodes.
	 */
	private PooledArrayList2 touchNodes = null;
	private PooledArrayList2 listeners = null;

	/**
	 * Delta carried between ticks that has not yet filled an interval.
	 */
	private int accumulator;
	private int interval;
	private PooledArrayList2 pendingNodes = null;
	/**
	 * While set, Suspendable nodes skip stepping and input.
	 */
	private boolean paused;
	private static Class cachedClass;

	public Node attach(BaseTile tile) {
		return attachWithCallback(tile, null);
	}

	/**
	 * The node comes from tile.getLayer(); the key is the tile's surface, or its name if the
	 * surface is null, and a tile with neither throws.
	 */
	public Node attachWithCallback(BaseTile tile, NodeCallback callback) {
		if (dispatching) {
			throw new RuntimeException(decodeString(""));
		}

		TextBuffer region = tile.surface;
		if (region == null) {
			region = tile.getName();
		}

		if (region == null) {
			throw new RuntimeException(decodeString("")+tile);
		}

		Node node = tile.getLayer();
		Object existing = nodesByPeer.get(region);
		
		// The first node for the region is stored alone under a duplicate key.
		if (existing == null) {
			nodesByPeer.remove(region.duplicate(), node);
		} else if (existing instanceof PooledArrayList2) {
			((PooledArrayList2) existing).add(node);
		} else {
			// Second node: the single entry becomes a new list, so A alone becomes [A, B].
			nodesByPeer.removeKey(region);
			PooledArrayList2 bucket = PooledArrayList2.obtain();
			bucket.add(existing);
			bucket.add(node);
			nodesByPeer.remove(region.duplicate(), bucket);
		}

		allNodes.add(node);
		if (node instanceof InputNode) {
			touchNodes.add(node);
		}

		// Order matters: the callback runs before attachHandle, so inside it getPeer and getHandle
		// are still null, while listeners and onAttach see the handle set.
		node.setOwner(this);
		if (callback != null) {
			callback.onNodeAdded(node);
		}

		node.attachHandle(tile);
		notifyAttached(node);
		node.onAttach();
		// Brings a node attached while paused in line with those suspendAll already suspended.
		if (paused && node instanceof Suspendable) {
			((Suspendable) node).suspend();
		}

		return node;
	}



	/**
	 * Reverses attachWithCallback; node.delete runs last, after onDetach and the listeners.
	 */
	public void detach(Node node) {
		if (dispatching) {
			throw new RuntimeException(decodeString(""));
		}

		// During step the node is pending, so the detach is only queued; tick repeats it once step
		// returns.
		if (node.isPending()) {
			node.queue();
			return;
		}

		TextBuffer region = node.getPeer();
		// A node whose handle was never attached has no peer and is ignored.
		if (region == null) {
			return;
		}

		Object existing = nodesByPeer.get(region);
		if (existing == null) {
			throw new RuntimeException(decodeString("")+node);
		}

		// A node missing from its region's entry throws; removal from a list keeps the list under
		// the key, even when empty.
		if (existing instanceof PooledArrayList2) {
			if (!((PooledArrayList2) existing).remove(node)) {
				throw new RuntimeException(decodeString("")+node);
			}
		} else if (existing == node) {
			nodesByPeer.removeKey(region);
		} else {
			throw new RuntimeException(decodeString("")+node);
		}

		allNodes.remove(node);
		if (node instanceof InputNode) {
			touchNodes.remove(node);
		}

		node.clearOwner(this);
		node.onDetach();
		notifyDetached(node);
		node.delete();
	}

	/**
	 * getNodes turns a single entry into a list first; with no entry the loop sees an empty
	 * cursor.
	 */
	public void detachAll(TextBuffer region) {
		Poolable iterator = getNodes(region);
		while (iterator.isInUse()) {
			detach(((Node) iterator.getValue()));
		}

		iterator.delete();
	}

	/**
	 * After every node is detached, list buckets still in the map are deleted before all keys are
	 * dropped.
	 */
	public void clear() {
		if (dispatching) {
			throw new RuntimeException(decodeString(""));
		}

		Poolable allIterator = allNodes.iterator();
		while (allIterator.isInUse()) {
			detach(((Node) allIterator.getValue()));
		}

		allIterator.delete();

		Poolable keyIterator = nodesByPeer.iterator();
		while (keyIterator.isInUse()) {
			TextBuffer region = (TextBuffer) keyIterator.getValue();
			Object existing = nodesByPeer.get(region);
			if (existing instanceof PooledArrayList2) {
				((PooledArrayList2) existing).delete();
			}
		}

		keyIterator.delete();
		nodesByPeer.deleteAllKeys();
		touchNodes.clear();
		allNodes.deleteAll();
	}

	public boolean hasPeer(TextBuffer region) {
		return nodesByPeer.hasKey(region);
	}

	public Poolable iterateNodes() {
		return allNodes.iterator();
	}

	/**
	 * Null for no entry or an empty list, else the first node.
	 */
	public Node getNode(TextBuffer region) {
		Object existing = nodesByPeer.get(region);
		if (existing instanceof PooledArrayList2) {
			if (((PooledArrayList2) existing).isEmpty()) {
				return null;
			}

			return ((Node) ((PooledArrayList2) existing).get(0));
		}

		return ((Node) existing);
	}

	/**
	 * A single entry is converted to a one-element list as a side effect; callers here delete the
	 * returned cursor.
	 */
	public Poolable getNodes(TextBuffer region) {
		Object existing = nodesByPeer.get(region);
		if (existing == null) {
			return EmptyCursor.obtain();
		} else if (existing instanceof PooledArrayList2) {
			return ((PooledArrayList2) existing).iterator();
		} else {
			nodesByPeer.removeKey(region);
			PooledArrayList2 bucket = PooledArrayList2.obtain();
			bucket.add(existing);
			nodesByPeer.remove(region.duplicate(), bucket);
			return bucket.iterator();
		}
	}

	/**
	 * Duplicate registration throws, as does removing an unregistered listener.
	 */
	public void addListener(NodeListener listener) {
		if (listeners.contains(listener)) {
			throw new RuntimeException(decodeString("")+listener);
		}

		listeners.add(listener);
	}

	public void removeListener(NodeListener listener) {
		if (!listeners.remove(listener)) {
			throw new RuntimeException(decodeString("")+listener);
		}
	}

	private void notifyAttached(Node node) {
		if (listeners.isEmpty()) {
			return;
		}

		Poolable iterator = listeners.iterator();
		while (iterator.isInUse()) {
			((NodeListener) iterator.getValue()).onAttached(node);
		}
		
		iterator.delete();
	}

	private void notifyDetached(Node node) {
		if (listeners.isEmpty()) {
			return;
		}

		Poolable iterator = listeners.iterator();
		while (iterator.isInUse()) {
			((NodeListener) iterator.getValue()).onDetached(node);
		}
		
		iterator.delete();
	}

	/**
	 * Clears pause state without calling release on nodes; interval is kept.
	 */
	public void reset() {
		accumulator = 0;
		dispatching = false;
		pendingNodes.clear();
		paused = false;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}

	public void resetInterval() {
		interval = 0;
	}

	/**
	 * The paused flag makes a repeat call a no-op, so suspend is not repeated; resumeAll guards
	 * release the same way.
	 */
	public void suspendAll() {
		if (paused) {
			return;
		}

		paused = true;
		Poolable iterator = iterateNodes();
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof Suspendable) {
				((Suspendable) node).suspend();
			}
		}

		iterator.delete();
	}

	public void resumeAll() {
		if (!paused) {
			return;
		}

		paused = false;
		Poolable iterator = iterateNodes();
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof Suspendable) {
				((Suspendable) node).release();
			}
		}

		iterator.delete();
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Unlike tick and dispatch, ignores pause.
	 */
	public void updateAll() {
		Poolable iterator = iterateNodes();
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof Updatable) {
				((Updatable) node).lateUpdate();
			}
		}
		
		iterator.delete();
	}

	/**
	 * Phase one steps each eligible Animatable node; phase two, unless paused, runs zero or more
	 * timed passes.
	 */
	public void tick(int delta) {
		Poolable iterator = iterateNodes();
		while (iterator.isInUse()) {
			Node node = (Node) iterator.getValue();
			
			if (node instanceof Animatable) {
				// Only Suspendable nodes are held back, and only while paused.
				if (!paused || !(node instanceof Suspendable)) {
					node.markPending();
					// prepare runs on a node's first step only; markDirty keeps this false until
					// reuse.
					if (!node.isDirty()) {
						((Animatable) node).prepare();
						node.markDirty();
					}

					((Animatable) node).step(delta);
					// True if detach was requested during step; pending, set above, made that call
					// queue instead of detaching.
					if (node.consumePending()) {
						detach(node);
					}
				}
			}
		}

		iterator.delete();
		
		// While paused, no passes run and the accumulator does not grow.
		if (paused) {
			return;
		}

		int period;
		// Example: interval 16, carry 5, delta 30 gives 35, so two passes run and 3 carries over;
		// interval 0 or less forces exactly one pass.
		if (interval > 0) {
			accumulator += delta;
			period = interval;
		} else {
			accumulator = 1;
			period = 1;
		}

		while (accumulator >= period) {
			accumulator -= period;
			// resetFlags clears last pass's forced and deferred marks on every node; Tickable
			// nodes also get stop.
			Poolable tickIterator = iterateNodes();
			while (tickIterator.isInUse()) {
				Node node = ((Node) tickIterator.getValue());
				if (node instanceof Tickable) {
					((Tickable) node).stop();
				}

				node.resetFlags();
			}

			tickIterator.delete();
			dispatching = true;
			Poolable dormantIterator = iterateNodes();
			while (dormantIterator.isInUse()) {
				Node node = ((Node) dormantIterator.getValue());
				if (node instanceof Dormant) {
					// Dormant nodes are marked forced and skipped; active ones are marked deferred
					// and collected.
					if (((Dormant) node).isDormant()) {
						node.markForced();
						continue;
					}

					node.markDeferred();
					pendingNodes.add(node);
				}
			}

			dormantIterator.delete();
			Poolable pendingIterator = pendingNodes.iterator();
			while (pendingIterator.isInUse()) {
				Node node = ((Node) pendingIterator.getValue());
				// Each collected node must still report deferred, or the pass throws naming the
				// node.
				if (!node.isDeferred()) {
					throw new RuntimeException(decodeString("")+node);
				}
			}

			pendingIterator.delete();
			pendingNodes.clear();
			dispatching = false;
		}
	}

	/**
	 * A CommandHandler that returns true ends dispatch; otherwise every TouchHandler is tried in
	 * order, command handlers included again, until one returns true.
	 */
	public void dispatchTouchStart(PooledMouseEventC event) {
		Poolable iterator = touchNodes.iterator();
		
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof CommandHandler) {
				if (node instanceof TouchHandler) {
					if (!paused || !(node instanceof Suspendable)) {
						if (((TouchHandler) node).handleTouchStart(event)) {
							iterator.delete();
							return;
						}
					}
				}
			}
		}
		
		iterator.delete();

		iterator = touchNodes.iterator();
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof TouchHandler) {
				if (!paused || !(node instanceof Suspendable)) {
					if (((TouchHandler) node).handleTouchStart(event)) {
						break;
					}
				}
			}
		}
		
		iterator.delete();
	}

	/**
	 * Same two-pass order as dispatchTouchStart, over all nodes instead of touchNodes.
	 */
	public void dispatchTouchMove(PooledMouseEventD event) {
		Poolable iterator = iterateNodes();
		
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof CommandHandler) {
				if (node instanceof TouchHandler) {
					if (!paused || !(node instanceof Suspendable)) {
						if (((TouchHandler) node).handle(event)) {
							iterator.delete();
							return;
						}
					}
				}
			}
		}
		
		iterator.delete();

		iterator = iterateNodes();
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof TouchHandler) {
				if (!paused || !(node instanceof Suspendable)) {
					if (((TouchHandler) node).handle(event)) {
						break;
					}
				}
			}
		}
		
		iterator.delete();
	}

	/**
	 * Same two-pass order, over all nodes, with KeyHandler.
	 */
	public void dispatchKeyDown(PooledMouseEventB event) {
		Poolable iterator = iterateNodes();
		
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof CommandHandler) {
				if (node instanceof KeyHandler) {
					if (!paused || !(node instanceof Suspendable)) {
						if (((KeyHandler) node).handleKeyDown(event)) {
							iterator.delete();
							return;
						}
					}
				}
			}
		}
		
		iterator.delete();

		iterator = iterateNodes();
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof KeyHandler) {
				if (!paused || !(node instanceof Suspendable)) {
					if (((KeyHandler) node).handleKeyDown(event)) {
						break;
					}
				}
			}
		}
		
		iterator.delete();
	}

	/**
	 * Mirrors dispatchKeyDown with handleKeyUp.
	 */
	public void dispatchKeyUp(PooledMouseEventA event) {
		Poolable iterator = iterateNodes();
		
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof CommandHandler) {
				if (node instanceof KeyHandler) {
					if (!paused || !(node instanceof Suspendable)) {
						if (((KeyHandler) node).handleKeyUp(event)) {
							iterator.delete();
							return;
						}
					}
				}
			}
		}
		
		iterator.delete();

		iterator = iterateNodes();
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof KeyHandler) {
				if (!paused || !(node instanceof Suspendable)) {
					if (((KeyHandler) node).handleKeyUp(event)) {
						break;
					}
				}
			}
		}

		iterator.delete();
	}
	
	/**
	 * Same two-pass order as dispatchTouchStart over touchNodes, using ClickHandler.
	 */
	public void dispatchClick(PooledKeyPress event) {
		Poolable iterator = touchNodes.iterator();
		
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof CommandHandler) {
				if (node instanceof ClickHandler) {
					if (!paused || !(node instanceof Suspendable)) {
						if (((ClickHandler) node).handleClick(event)) {
							iterator.delete();
							return;
						}
					}
				}
			}
		}
		
		iterator.delete();

		iterator = touchNodes.iterator();
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof ClickHandler) {
				if (!paused || !(node instanceof Suspendable)) {
					if (((ClickHandler) node).handleClick(event)) {
						break;
					}
				}
			}
		}
		
		iterator.delete();
	}
	
	/**
	 * Same order as dispatchClick, but over all nodes.
	 */
	public void dispatchRelease(PooledKeyRelease event) {
		Poolable iterator = iterateNodes();
		
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof CommandHandler) {
				if (node instanceof ClickHandler) {
					if (!paused || !(node instanceof Suspendable)) {
						if (((ClickHandler) node).handleRelease(event)) {
							iterator.delete();
							return;
						}
					}
				}
			}
		}
		
		iterator.delete();

		iterator = iterateNodes();
		while (iterator.isInUse()) {
			Node node = ((Node) iterator.getValue());
			if (node instanceof ClickHandler) {
				if (!paused || !(node instanceof Suspendable)) {
					if (((ClickHandler) node).handleRelease(event)) {
						break;
					}
				}
			}
		}
		
		iterator.delete();
	}
	
	public static NodeManager obtain() {
		return (NodeManager) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * Allocates fresh containers; they are null until this runs, so attach and tick need it first.
	 */
	public void reuse() {
		dispatching = false;
		allNodes = PooledArrayList2.obtain();
		nodesByPeer = PooledHashMap.obtain();
		touchNodes = PooledArrayList2.obtain();
		listeners = PooledArrayList2.obtain();
		pendingNodes = PooledArrayList2.obtain();
		interval = 0;
		reset();
	}

	/**
	 * clear runs first, so every node gets onDetach and listeners hear of it before the containers
	 * are deleted.
	 */
	public void recycle() {
		clear();
		pendingNodes.delete();
		pendingNodes = null;
		listeners.delete();
		listeners = null;
		allNodes.delete();
		allNodes = null;
		nodesByPeer.delete();
		nodesByPeer = null;
		touchNodes.delete();
		touchNodes = null;
	}

	/**
	 * A missing class becomes NoClassDefFoundError with the same message.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
    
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
                  (i % 5 == 0 ? 0x5f : 
                   i % 5 == 1 ? 0x05 : 
                   i % 5 == 2 ? 0x50 :
                   i % 5 == 3 ? 0x6a : 0x6e));
                                               
            p_array[i] = (char) part1;
            i += 1;
        } while (i < p_length);
        
        return new String(p_array);
    }
    
	static {
		// The pool's instance class is resolved once and cached in cachedClass.
		pool = new PooledInstanceFactory(NodeManager.cachedClass != null ? NodeManager.cachedClass : (NodeManager.cachedClass = loadClass(decodeString(""))));
	}
}
