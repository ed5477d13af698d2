/*
 * Pooled sprite spec for a tween that scales and tints a target. obtain and newShadow draw from
 * one static pool, and FadeScaleSprite supplies the sprite. reuse sets the eight numeric fields to
 * defaults. recycle deletes the target handle before the parent's recycle.
 */
package app.model;

import app.effects.FadeScaleSprite;
import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class PooledTween extends SpriteSpec {
	/**
	 * Static fields initialize in text order, so poolClass is null at this point and gets loaded
	 * and stored before the factory is built.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			PooledTween.poolClass != null ? PooledTween.poolClass : (PooledTween.poolClass = loadClass(decodeString(""))));
	/**
	 * reuse leaves this handle as it is. Only recycle deletes and clears it.
	 */
	public TaskRequest targetNode = null;
	public int widthPx;
	public int heightPx;
	public float scaleX;
	public float scaleY;
	public float scaleZ;
	public float tintR;
	public float tintG;
	public float tintB;
	
	@Override
	public Sprite createNode() {return FadeScaleSprite.obtain();}

	@Override
	public void release() {pool.release(this);}
	
	/**
	 * Takes from the same pool as obtain, typed as Member.
	 */
	public static Member newShadow() {return (Member) pool.acquire();}

	/**
	 * The cast holds only when the pool's class is PooledTween or a subclass of it.
	 */
	public static PooledTween obtain() {return (PooledTween) pool.acquire();}
	
	@Override
	public void reuse() {
		// After the parent reset, width and height become 1000 and every scale and tint component
		// becomes 1.
		super.reuse();
		this.widthPx = 1000;
		this.heightPx = 1000;
		this.scaleX = 1;
		this.scaleY = 1;
		this.scaleZ = 1;
		this.tintR = 1;
		this.tintG = 1;
		this.tintB = 1;
	}
	
	@Override
	public void recycle() {
		// The target is released and nulled before super.recycle, so a second recycle does not
		// delete it again.
		if (this.targetNode != null) {this.targetNode.delete(); this.targetNode = null;}
		super.recycle();
	}
	/**
	 * This field has no initializer, so it keeps the class cached during the pool field's
	 * initialization.
	 */
	private static Class poolClass;
	/**
	 * A failed lookup becomes NoClassDefFoundError, which leaves class initialization.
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
		int control2 = (len <= 1) ? 0 : 1;
		int control = control2;
		for (int i = 0; (control != 0) ?
				i < len :
				true; i ++){control2 = 0;
			// Index 1 uses 104, and index 4 falls to the default case with 1.
			switch (i % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 49;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 1;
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
