/*
 * Base pooled sprite entry with size and origin integers. obtain and newShadow draw from one
 * static pool, and SpriteFactory supplies the node. reuse zeroes the four fields after the
 * parent's reset. PooledLabel extends it with a separate pool.
 */
package app.model;

import app.core.Node;
import app.effects.SpriteFactory;
import app.engine.spec.PoolEntry;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class PooledSprite extends PoolEntry {
	/**
	 * poolClass is declared below and is still null here, so it is loaded and cached before the
	 * factory is built.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			PooledSprite.poolClass != null ? PooledSprite.poolClass : (PooledSprite.poolClass = loadClass(decodeString(""))));

	public int sizeW;
	public int sizeH;
	public int originX;
	public int originY;
	
	@Override
	public Node createNode() {return SpriteFactory.obtain();}

	/**
	 * Returns the entry to this class's pool. PooledLabel overrides this to use its own pool.
	 */
	@Override
	public void release() {pool.release(this);}
	
	public static Member newShadow() {return (Member) pool.acquire();}

	/**
	 * The cast holds only when the pool's class is PooledSprite or a subclass of it.
	 */
	public static PooledSprite obtain() {return (PooledSprite) pool.acquire();}
	
	@Override
	public void reuse() {
		// The parent state is reset first, then width, height and origin are all set to 0.
		super.reuse();
		this.sizeW = 0;
		this.sizeH = 0;
		this.originX = 0;
		this.originY = 0;
	}
	
	@Override
	public void recycle() {
		super.recycle();
	}
	/**
	 * This field has no initializer, so it keeps the class stored during the pool field's
	 * initialization.
	 */
	private static Class poolClass;
	/**
	 * Wraps the checked exception as an Error for use in the static initializer.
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
			// Index 2 uses 122, and index 7 uses 122 again.
			switch (i % 5) {
				case 0:
					key = 41;
					break;
				case 1:
					key = 16;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 28;
					break;
				default:
					key = 22;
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
