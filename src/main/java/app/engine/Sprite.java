/*
 * A pooled base for items drawn by a scene, each belonging to one SpriteOwner and possibly holding
 * a render overlay named by its spec. Scene sets owner, scene and then resource; recycle detaches
 * the sprite from the scene, which releases the overlay and resource, then tells the owner it was
 * removed. The update, depth and detach hooks are empty for subclasses.
 */
package app.engine;

import app.engine.spec.SpriteSpec;
import neat.system.Recyclable;
import neat.system.graphics.renderer.RenderLayer;

public abstract class Sprite implements Recyclable {
	
	protected Scene scene=null;
	private SpriteOwner owner=null;
	private RenderLayer renderer=null;
	private SpriteSpec resource=null;
	
	/**
	 * An owner can be set only once per use; recycle clears it.
	 */
	protected final void setOwner(SpriteOwner o) {
		if (owner!=null) throw new RuntimeException(decode(""));
		owner=o;
	}
	
	public final SpriteOwner getOwner() {
		return owner;
	}
	
	void setScene(Scene s) {
		scene=s;
	}
	
	protected RenderLayer getRenderer() {
		return renderer;
	}
	protected SpriteSpec getResource() {
		return resource;
	}
	protected void releaseResource() {
		if (resource!=null) {
			resource.delete();
			resource=null;
		}
	}
	/**
	 * Needs scene set first; the overlay named by the spec must exist and starts disabled.
	 */
	protected void setResource(SpriteSpec r) {
		resource=r;
		if (r.layerName!=null) {
			renderer=scene.resolveOverlay(r.layerName);
			if (renderer==null) throw new RuntimeException(decode("")+r.layerName);
			renderer.setEnabled(false);
		}
	}
	protected void releaseAll() {
		if (renderer!=null) {
			scene.releaseOverlay(renderer);
			renderer=null;
		}
		releaseResource();
	}
	
	public void onUpdate() {
		
	}
	public void setDepth(int depth) {
		
	}
	public void onDetach() {
		
	}
	
	@Override
	public void reuse() {
		
	}
	
	@Override
	public abstract void delete();
	
	@Override
	public void recycle() {
		if (scene!=null) {
			scene.detachSprite(this);
			scene=null;
		}
		if (owner!=null) {
			owner.onSpriteRemoved(this);
			owner=null;
		}
	}
	
	// decodes an obfuscated string constant
	private static String decode(String s) {
		char[]c=s.toCharArray();
		int l=c.length,i=0;
		do {
			int k=i%5;
			c[i]^=(k==0?77:(k==1?98:(k==2?80:(k==3?77:23))));
		} while (++i<l);
		return new String(c);
	}

}
