/*
 * Pooled entry holding a single icon texture. Instances come from one static pool that obtain and
 * newShadow share, and ActivePanel supplies the node. recycle deletes the texture before running
 * the parent's recycle.
 */
package app.model;

import app.core.Node;
import app.effects.ActivePanel;
import app.engine.spec.PoolEntry;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class PooledIcon extends PoolEntry {
	/**
	 * poolClass is still its default null during this initializer, so the class is loaded by name
	 * and cached here.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			PooledIcon.poolClass != null ? PooledIcon.poolClass : (PooledIcon.poolClass = loadClass(decodeString(""))));

	public TaskRequest iconTexture = null;
	
	@Override
	public Node createNode() {return ActivePanel.obtain();}

	@Override
	public void release() {pool.release(this);}
	
	/**
	 * Same pool as obtain, with the result typed as Member.
	 */
	public static Member newShadow() {return (Member) pool.acquire();}

	public static PooledIcon obtain() {return (PooledIcon) pool.acquire();}
	
	@Override
	public void reuse() {
		super.reuse();
	}
	
	@Override
	public void recycle() {
		// The texture is deleted and then nulled, so a repeated recycle skips the delete. This
		// happens before super.recycle.
		if (this.iconTexture != null) {this.iconTexture.delete(); this.iconTexture = null;}
		super.recycle();
	}
	/**
	 * This field has no initializer, so it keeps the value set while the pool was being built.
	 */
	private static Class poolClass;
	/**
	 * A lookup failure becomes NoClassDefFoundError, which leaves class initialization.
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
		// control2 is 1 only for input longer than one character. That makes the loop bounded by
		// len from the start.
		int control2 = (len <= 1) ? 0 : 1;
		int control = control2;
		for (int i = 0; (control != 0) ?
				i < len :
				true; i ++){control2 = 0;
			// Index 3 falls on case 3 and uses 116, and index 8 does the same.
			switch (i % 5) {
				case 0:
					key = 43;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 122;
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
