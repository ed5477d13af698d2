/*
 * Pooled button entry that holds six loaded resources and hands out instances from one static
 * pool, which obtain and newShadow both draw from. createNode gets the display node from
 * ContentScrollView, and release puts this entry back into the pool. recycle first runs the
 * parent's recycle and then deletes and clears each resource still held. The pool's class is
 * looked up by name once, while this class is initialized.
 */
package app.model;

import app.core.Node;
import app.effects.ContentScrollView;
import app.engine.spec.PoolEntry;
import neat.loader.Member;
import neat.pool.loader.RequestList;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class PooledButton extends PoolEntry {
	/**
	 * Static fields initialize in text order, so poolClass still holds its default null here. The
	 * ternary loads the class and stores it before the factory is built.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			PooledButton.poolClass != null ? PooledButton.poolClass : (PooledButton.poolClass = loadClass(decodeString(""))));

	/**
	 * Every resource field starts null, and recycle deletes only the ones that have been set.
	 */
	public RequestList labelNode = null;
	public TextBuffer clickSound = null;
	public TaskRequest normalTexture = null;
	public TaskRequest pressedTexture = null;
	public TaskRequest hoverTexture = null;
	public TaskRequest disabledTexture = null;
	
	@Override
	public Node createNode() {return ContentScrollView.obtain();}

	@Override
	public void release() {pool.release(this);}
	
	/**
	 * Draws from the same pool as obtain but returns the result typed as Member. The cast holds
	 * only if the pool's class implements or extends Member.
	 */
	public static Member newShadow() {return (Member) pool.acquire();}

	/**
	 * The cast succeeds only when the pool's class is PooledButton or a subclass of it.
	 */
	public static PooledButton obtain() {return (PooledButton) pool.acquire();}
	
	@Override
	public void reuse() {
		super.reuse();
	}
	
	@Override
	public void recycle() {
		super.recycle();
		// Each resource is deleted and then set to null. A second recycle then finds null and
		// skips the delete instead of deleting the same resource twice.
		if (this.labelNode != null) {this.labelNode.delete(); this.labelNode = null;}
		if (this.clickSound != null) {this.clickSound.delete(); this.clickSound = null;}
		if (this.normalTexture != null) {this.normalTexture.delete(); this.normalTexture = null;}
		if (this.pressedTexture != null) {this.pressedTexture.delete(); this.pressedTexture = null;}
		if (this.hoverTexture != null) {this.hoverTexture.delete(); this.hoverTexture = null;}
		if (this.disabledTexture != null) {this.disabledTexture.delete(); this.disabledTexture = null;}
	}
	/**
	 * This declaration has no initializer, so it does not overwrite the class stored while the
	 * pool field above was being initialized.
	 */
	private static Class poolClass;
	/**
	 * Wraps the checked ClassNotFoundException in NoClassDefFoundError. That is an Error, which a
	 * static field initializer may throw, and it escapes class initialization.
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
		// With two or more characters, control starts at 1 and the loop stops once i reaches len.
		// With one character, the first pass sets control to 1, so the test at i = 1 ends the
		// loop.
		int control2 = (len <= 1) ? 0 : 1;
		int control = control2;
		for (int i = 0; (control != 0) ?
				i < len :
				true; i ++){control2 = 0;
			// The key is picked by i % 5. For example, index 7 takes case 2 and is XORed with 88.
			switch (i % 5) {
				case 0:
					key = 34;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 88;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 5;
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
