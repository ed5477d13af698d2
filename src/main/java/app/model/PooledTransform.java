/*
 * Pooled sprite spec for a transform effect that holds one target TaskRequest plus position,
 * scale, rotation, skew, tint, blend and pivot values. TrailSprite supplies the sprite, and one
 * static pool serves obtain and newShadow. reuse resets all sixteen numeric fields. The target
 * handle is left to recycle, which deletes it before the parent's recycle.
 */
package app.model;

import app.effects.TrailSprite;
import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class PooledTransform extends SpriteSpec {
	/**
	 * poolClass is still null while this initializer runs, so the class is loaded by name and
	 * cached here.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			PooledTransform.poolClass != null ? PooledTransform.poolClass : (PooledTransform.poolClass = loadClass(decodeString(""))));

	/**
	 * reuse does not reset this handle. Only recycle deletes it and sets it to null.
	 */
	public TaskRequest targetNode = null;
	public int startX;
	public int startY;
	public int startZ;
	public float scaleX;
	public float scaleY;
	public float scaleZ;
	public float rotation;
	public int alphaMode;
	public float skewX;
	public float skewY;
	public float tintR;
	public float tintG;
	public int blendA;
	public int blendB;
	public float pivotX;
	public float pivotY;
	
	@Override
	public Sprite createNode() {return TrailSprite.obtain();}

	@Override
	public void release() {pool.release(this);}
	
	/**
	 * Same pool as obtain, with the result cast to Member.
	 */
	public static Member newShadow() {return (Member) pool.acquire();}

	/**
	 * The cast succeeds only when the pool's class is PooledTransform or a subclass of it.
	 */
	public static PooledTransform obtain() {return (PooledTransform) pool.acquire();}
	
	@Override
	public void reuse() {
		// After the parent reset, positions, scales, alphaMode and blend values become 0. rotation
		// becomes -1, and skew, tint and pivot become 1.
		super.reuse();
		this.startX = 0;
		this.startY = 0;
		this.startZ = 0;
		this.scaleX = 0;
		this.scaleY = 0;
		this.scaleZ = 0;
		this.rotation = -1;
		this.alphaMode = 0;
		this.skewX = 1;
		this.skewY = 1;
		this.tintR = 1;
		this.tintG = 1;
		this.blendA = 0;
		this.blendB = 0;
		this.pivotX = 1;
		this.pivotY = 1;
	}
	
	@Override
	public void recycle() {
		// Deleting and then nulling the target means a repeated recycle skips it. This step runs
		// before super.recycle.
		if (this.targetNode != null) {this.targetNode.delete(); this.targetNode = null;}
		super.recycle();
	}
	/**
	 * This field has no initializer, so it keeps the value cached during the pool field's
	 * initialization.
	 */
	private static Class poolClass;
	/**
	 * Converts ClassNotFoundException into NoClassDefFoundError so the static initializer can
	 * throw it.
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
		// For two or more characters, control2 starts at 1 and the loop is bounded by len from the
		// first test.
		int control2 = (len <= 1) ? 0 : 1;
		int control = control2;
		for (int i = 0; (control != 0) ?
				i < len :
				true; i ++){control2 = 0;
			// Index 3 uses 120, and index 8 uses 120 again.
			switch (i % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 120;
					break;
				default:
					key = 100;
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
