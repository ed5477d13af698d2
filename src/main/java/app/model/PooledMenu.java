/*
 * Pooled menu entry holding five texture requests and four source-cache slots. obtain and
 * newShadow draw from one static pool, and BoardController supplies the node. recycle deletes and
 * clears all nine held resources before running the parent's recycle. The pool's class is loaded
 * by name once, during class initialization.
 */
package app.model;

import app.core.Node;
import app.effects.BoardController;
import app.engine.spec.PoolEntry;
import neat.loader.Member;
import neat.pool.loader.SourceCache;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class PooledMenu extends PoolEntry {
	/**
	 * poolClass is declared below and is still null here, so it is filled before the factory is
	 * constructed.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			PooledMenu.poolClass != null ? PooledMenu.poolClass : (PooledMenu.poolClass = loadClass(decodeString(""))));

	/**
	 * The texture handles start null and are deleted in recycle only when they have been set.
	 */
	public TaskRequest itemTexture = null;
	public TaskRequest selectedTexture = null;
	public TaskRequest focusTexture = null;
	public TaskRequest disabledTexture = null;
	public TaskRequest iconTexture = null;
	/**
	 * The slot caches are released in recycle along with the textures.
	 */
	public SourceCache leftSlot = null;
	public SourceCache rightSlot = null;
	public SourceCache topSlot = null;
	public SourceCache bottomSlot = null;
	
	@Override
	public Node createNode() {return BoardController.obtain();}

	@Override
	public void release() {pool.release(this);}
	
	/**
	 * Takes from the same pool as obtain, with the result cast to Member.
	 */
	public static Member newShadow() {return (Member) pool.acquire();}

	/**
	 * The cast succeeds only when the pool's class is PooledMenu or a subclass of it.
	 */
	public static PooledMenu obtain() {return (PooledMenu) pool.acquire();}
	
	@Override
	public void reuse() {
		super.reuse();
	}
	
	@Override
	public void recycle() {
		// Resources are released before super.recycle. Each one is deleted and then nulled, so a
		// repeated recycle does not delete it again.
		if (this.itemTexture != null) {this.itemTexture.delete(); this.itemTexture = null;}
		if (this.selectedTexture != null) {this.selectedTexture.delete(); this.selectedTexture = null;}
		if (this.focusTexture != null) {this.focusTexture.delete(); this.focusTexture = null;}
		if (this.disabledTexture != null) {this.disabledTexture.delete(); this.disabledTexture = null;}
		if (this.iconTexture != null) {this.iconTexture.delete(); this.iconTexture = null;}
		if (this.leftSlot != null) {this.leftSlot.delete(); this.leftSlot = null;}
		if (this.rightSlot != null) {this.rightSlot.delete(); this.rightSlot = null;}
		if (this.topSlot != null) {this.topSlot.delete(); this.topSlot = null;}
		if (this.bottomSlot != null) {this.bottomSlot.delete(); this.bottomSlot = null;}
		super.recycle();
	}
	/**
	 * This field has no initializer, so it keeps the class cached by the pool field's initializer.
	 */
	private static Class poolClass;
	/**
	 * Wraps ClassNotFoundException as NoClassDefFoundError so it can be thrown from static
	 * initialization.
	 */
	static Class loadClass(final java.lang.String name){
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// XOR-decodes the string with a repeating five-value key.
	private static String decodeString(String s){
		int key = 0;
		char[] chars = s.toCharArray();
		int len = chars.length;
		// Input of at most one character starts with control at 0, and the first pass then sets it
		// to 1.
		int control2 = (len <= 1) ? 0 : 1;
		int control = control2;
		for (int i = 0; (control != 0) ?
				i < len :
				true; i ++){control2 = 0;
			// Index 1 uses 56, and index 6 uses 56 again.
			switch (i % 5) {
				case 0:
					key = 21;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 45;
					break;
				default:
					key = 85;
					break;
			}
			chars[i] ^= key;
			if (len != 0) {
				control = 1;
				continue;
			}
			chars = s.toCharArray();
			len = i;
			control = control2;
			i = (control2 == 0)?1:0;
		}
		return new String(chars);
	}
}
