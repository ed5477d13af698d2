/*
 * A pooled scene that owns a level model, an active layer node, a camera tile map, a random source
 * and a map from each sprite owner to the sprites made for it. setModel unloads the current model,
 * then pushes the spec's world interval and slice size into the world core and frame loop before
 * building the active node from the spec's request. Input events pass unchanged to the world core.
 * reuse creates the random source and owner map and registers the scene as a world-core listener;
 * recycle clears panels and sprites before unloading and then undoes that setup.
 */
package app.engine;

import app.config.LayerRenderer;
import app.config.SceneBase;
import app.config.data.NodeData;
import app.core.Node;
import app.core.NodeCallback;
import app.core.NodeListener;
import app.engine.level.LevelSpec;
import app.engine.spec.SpriteSpec;
import app.grid.TileMap;
import app.grid.element.PooledElement;
import neat.pool.EmptyCursor;
import neat.pool.LaggedRandom;
import neat.pool.PooledArrayList2;
import neat.pool.PooledHashMap;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;
import neat.system.Worker;
import neat.system.WorkerListener;
import neat.system.applet.PooledKeyPress;
import neat.system.applet.PooledKeyRelease;
import neat.system.applet.PooledMouseEventA;
import neat.system.applet.PooledMouseEventB;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.timing.FrameLoop;

public class Scene extends SceneBase implements NodeCallback,NodeListener {
	
	/**
	 * Random source behind getTime and getTimeOf; created in reuse and deleted in recycle.
	 */
	private LaggedRandom clock=null;
	/**
	 * Maps each SpriteOwner to a PooledArrayList2 of its sprites; removeOwnerSprites deletes an
	 * owner's list.
	 */
	private PooledHashMap ownerMap=null;
	private TileMap camera=null;
	/**
	 * Model set by setModel and deleted by unload; applyPending reads it directly, so setModel
	 * must have run first.
	 */
	private LevelSpec pendingModel=null;
	private EventResolver dialog=null;
	private PageController toolbar=null;
	private SearchController sidebar=null;
	/**
	 * Layer built from the model's request; setRequest replaces it and clearActiveNode releases
	 * it.
	 */
	private LayerRenderer activeNode=null;
	
	/**
	 * Unloading first releases the previous model and active node, so the new spec replaces them;
	 * the active node stays null when spec.request is null, because createNode returns null then.
	 */
	public void setModel(LevelSpec spec) {
		unload();
		pendingModel=spec;
		getWorldCore().setInterval(spec.world);
		((FrameLoop)lookup(FrameLoop.label)).setSliceSize(spec.sliceSize);
		setRequest(spec.request);
	}
	
	public void unload() {
		clearWorld();
		clearActiveNode();
		if (pendingModel!=null) {
			pendingModel.delete();
			pendingModel=null;
		}
	}
	
	/**
	 * Clears the world and, when the pending model has an attachment, releases its requests; the
	 * model itself stays loaded.
	 */
	public void applyPending() {
		clearWorld();
		if (pendingModel.attachment!=null) releaseRequests(pendingModel.attachment);
	}
	
	public void tick(int tag) {
		getWorldCore().tick(tag);
	}
	
	public void updateAll() {
		getWorldCore().updateAll();
	}
	
	public void dispatchTouchStart(PooledMouseEventC listener) {
		getWorldCore().dispatchTouchStart(listener);
	}
	
	public void dispatchTouchMove(PooledMouseEventD listener) {
		getWorldCore().dispatchTouchMove(listener);
	}
	
	public void dispatchKeyDown(PooledMouseEventB listener) {
		getWorldCore().dispatchKeyDown(listener);
	}
	
	public void dispatchKeyUp(PooledMouseEventA listener) {
		getWorldCore().dispatchKeyUp(listener);
	}
	
	public void dispatchClick(PooledKeyPress listener) {
		getWorldCore().dispatchClick(listener);
	}
	
	public void dispatchRelease(PooledKeyRelease listener) {
		getWorldCore().dispatchRelease(listener);
	}
	
	/**
	 * Removes every BaseWidget whose tag is at least depth and keeps other node types; the cursor
	 * is deleted afterwards to return it to its pool.
	 */
	public void removeFromDepth(int depth) {
		Poolable it=getWorldCore().iterateNodes();
		while (it.isInUse()) {
			Node n=(Node)it.getValue();
			if (n instanceof BaseWidget&&((BaseWidget)n).getTag()>=depth) removeNode(n);
		}
		it.delete();
	}
	
	/**
	 * Keeps widgets at depth itself: clearFromDepth(2) calls removeFromDepth(3), so tag 2 stays
	 * and tags 3 and up are removed.
	 */
	public void clearFromDepth(int depth) {
		removeFromDepth(depth+1);
	}
	
	/**
	 * Removes widgets deeper than w, keeping w and those at its own tag.
	 */
	public void clearWidgetDepth(BaseWidget w) {
		clearFromDepth(w.getTag());
	}
	
	public PageController getToolbar() {
		return toolbar;
	}
	
	public SearchController getSidebar() {
		return sidebar;
	}
	
	public EventResolver getDialog() {
		return dialog;
	}
	
	/**
	 * Only the dialog is removed from the world; the toolbar and sidebar references are just
	 * dropped.
	 */
	private void clearPanels() {
		if (dialog!=null) {
			removeNode(dialog);
			dialog=null;
		}
		toolbar=null;
		sidebar=null;
	}
	
	@Override
	public void onAttached(Node child) {
		if (child instanceof PageController) {
			toolbar=(PageController)child;
		} else if (child instanceof SearchController) {
			sidebar=(SearchController)child;
		} else if (child instanceof EventResolver) {
			dialog=(EventResolver)child;
		}
	}
	
	@Override
	public void onDetached(Node child) {
		if (child==toolbar) {
			toolbar=null;
		} else if (child==sidebar) {
			sidebar=null;
		} else if (child==dialog) {
			dialog=null;
		}
	}
	
	private void setRequest(TaskRequest req) {
		clearActiveNode();
		activeNode=createNode(req);
	}
	
	private void clearActiveNode() {
		if (activeNode!=null) {
			releaseLayer(activeNode);
			activeNode=null;
		}
	}
	
	public LayerRenderer getActiveNode() {
		return activeNode;
	}
	
	/**
	 * Takes the next member from the request; a null request yields null, and any member that is
	 * not NodeData throws. The layer comes from the LayerRenderer pool and is loaded with this
	 * scene and the data.
	 */
	public LayerRenderer createNode(TaskRequest req) {
		if (req==null) return null;
		Member m=req.pollNext();
		if (!(m instanceof NodeData)) throw new RuntimeException(decode("")+req);
		NodeData d=(NodeData)m;
		LayerRenderer n=LayerRenderer.obtain();
		n.load(this,d);
		return n;
	}
	
	/**
	 * Clears the layer's state against this scene before returning it to its pool; null is
	 * ignored.
	 */
	public void releaseLayer(LayerRenderer node) {
		if (node!=null) {
			node.clearState(this);
			node.delete();
		}
	}
	
	/**
	 * Releases the current camera first, then copies path into a freshly obtained TileMap, so the
	 * scene holds its own copy.
	 */
	public void setCamera(PooledElement path) {
		releaseCamera();
		camera=TileMap.obtain();
		camera.copyFrom(path);
	}
	
	public void releaseCamera() {
		if (camera!=null) {
			camera.delete();
			camera=null;
		}
	}
	
	public TileMap getCamera() {
		return camera;
	}
	
	/**
	 * The next member must be a SpriteSpec, otherwise this throws with the member in the message.
	 */
	public Sprite attachSprite(TaskRequest req,SpriteOwner owner) {
		Member m=req.pollNext();
		if (!(m instanceof SpriteSpec)) throw new RuntimeException(decode("")+m);
		return attachSpriteResource((SpriteSpec)m,owner);
	}

	/**
	 * Owner and scene are bound before setResource, because setResource resolves the overlay
	 * through the scene field and would fail if it were unset.
	 */
	public Sprite attachSpriteResource(SpriteSpec ss,SpriteOwner owner) {
		Sprite sp=ss.createNode();
		sp.setOwner(owner);
		sp.setScene(this);
		PooledArrayList2 list=(PooledArrayList2)ownerMap.get(owner);
		if (list==null) {
			list=PooledArrayList2.obtain();
			ownerMap.remove(owner,list);
		}
		list.add(sp);
		sp.setResource(ss);
		return sp;
	}
	
	/**
	 * Called from Sprite.recycle; releases the sprite's overlay and resource, then drops it from
	 * its owner's list, throwing if the owner has no list or the sprite is not in it.
	 */
	void detachSprite(Sprite s) {
		s.releaseAll();
		SpriteOwner owner=s.getOwner();
		PooledArrayList2 list=(PooledArrayList2)ownerMap.get(owner);
		if (list==null) throw new RuntimeException(decode(""));
		if (!list.remove(s)) throw new RuntimeException(decode(""));
	}
	
	public void deleteSprite(Sprite s) {
		s.delete();
	}
	
	/**
	 * Deletes each sprite in the owner's list, then removes the owner's entry and returns the list
	 * to its pool; an owner with no list is ignored.
	 */
	public void removeOwnerSprites(SpriteOwner owner) {
		PooledArrayList2 list=(PooledArrayList2)ownerMap.get(owner);
		if (list==null) return;
		Poolable p=list.iterator();
		while (p.isInUse()) deleteSprite((Sprite)p.getValue());
		p.delete();
		
		ownerMap.removeValue(owner);
		list.delete();
		list=null;
	}
	
	/**
	 * Clears every owner's sprites; recycle calls this before unload.
	 */
	public void clearAllOwners() {
		Poolable p=ownerMap.iterator();
		while (p.isInUse()) removeOwnerSprites((SpriteOwner)p.getValue());
		p.delete();
	}
	
	/**
	 * Returns the shared EmptyCursor when the owner has no list.
	 */
	public Poolable getSpritesOf(SpriteOwner owner) {
		PooledArrayList2 list=(PooledArrayList2)ownerMap.get(owner);
		if (list==null) return EmptyCursor.INSTANCE;
		Poolable p=list.iterator();
		return p;
	}
	
	public int countSpritesOf(SpriteOwner owner) {
		PooledArrayList2 list=(PooledArrayList2)ownerMap.get(owner);
		if (list==null) return 0;
		return list.count();
	}
	
	/**
	 * Applies depth to each of the owner's sprites; base Sprite.setDepth does nothing, so
	 * subclasses decide the effect.
	 */
	public void setSpritesDepth(SpriteOwner owner,int depth) {
		PooledArrayList2 list=(PooledArrayList2)ownerMap.get(owner);
		if (list==null) return;
		Poolable p=list.iterator();
		while (p.isInUse()) ((Sprite)p.getValue()).setDepth(depth);
		p.delete();
	}
	
	/**
	 * Calls onDetach on each of the owner's sprites, which is empty in base Sprite.
	 */
	public void updateSprites(SpriteOwner owner) {
		PooledArrayList2 list=(PooledArrayList2)ownerMap.get(owner);
		if (list==null) return;
		Poolable p=list.iterator();
		while (p.isInUse())
			((Sprite)p.getValue()).onDetach();
		p.delete();
	}
	
	/**
	 * Draws the next float from the random source rather than reading a clock.
	 */
	public float getTime() {
		return clock.nextFloat();
	}
	
	public int getTimeOf(int range) {
		return clock.nextInt(range);
	}
	
	/**
	 * Needs a toolbar to be attached, since getToolbar may return null.
	 */
	public TextBuffer getToolbarBounds() {
		return getToolbar().getCurrentSource();
	}
	
	/**
	 * Looks up the Worker under its context key and returns its listener, throwing if that
	 * listener is not a ValueCallback.
	 */
	public ValueCallback getCallback() {
		WorkerListener l=((Worker)lookup(Worker.contextKey)).getListener();
		if (!(l instanceof ValueCallback)) throw new RuntimeException(decode(""));
		return (ValueCallback)l;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Shared factory for pooled Scene instances; the class is resolved by name once through
	 * loadClass and cached in pooledClass.
	 */
	private static PooledInstanceFactory pool=
			new PooledInstanceFactory(Scene.pooledClass!=null?Scene.pooledClass:
			(Scene.pooledClass=loadClass(decode(""))));
	private static Class pooledClass;
	
	/**
	 * Acquires a Scene from the shared pool; delete returns it there.
	 */
	public static Scene obtain() {
		return (Scene)pool.acquire();
	}
	
	@Override
	public void delete() {
		pool.release(this);
	}

	@Override
	public void reuse() {
		clock=LaggedRandom.obtain();
		camera=TileMap.obtain();
		super.reuse();
		
		getWorldCore().addListener(this);
		ownerMap=PooledHashMap.obtain();
	}

	@Override
	public void recycle() {
		clearPanels();
		clearAllOwners();
		unload();
		getWorldCore().removeListener(this);
		super.recycle();
		ownerMap.delete();
		ownerMap=null;
		releaseCamera();
		clock.delete();
		clock=null;
	}

	@Override
	public void onNodeAdded(Node n) {
		// Gives each added BaseWidget this scene as owner; other nodes are untouched.
		if (n instanceof BaseWidget) ((BaseWidget)n).setOwner(this);
	}
	
	/**
	 * Rethrows a missing class as NoClassDefFoundError, an unchecked error, so the static pool
	 * initializer can call it.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	// decodes an obfuscated string constant
	private static String decode(String s) {
		char[]c=s.toCharArray();
		int l=c.length,i=0;
		do {
			int k=i%5;
			c[i]^=(k==0?54:(k==1?49:(k==2?126:(k==3?37:44))));
		} while (++i<l);
		return new String(c);
	}

}
