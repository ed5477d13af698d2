/*
 * Label variant of PooledSprite that keeps the parent's size and origin fields but uses its own
 * static pool, pool2, and builds its node through LabelFactory. release sends instances back to
 * pool2, not to PooledSprite's pool. reuse and recycle only defer to the parent, so reuse still
 * zeroes the four inherited fields.
 */
package app.model;

import app.core.Node;
import app.effects.LabelFactory;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class PooledLabel extends PooledSprite {
	/**
	 * PooledSprite's pool field is private and not visible here, so this is a separate factory.
	 * poolClass2 is still null at this point.
	 */
	private static PooledInstanceFactory pool2 = new PooledInstanceFactory(
			PooledLabel.poolClass2 != null ? PooledLabel.poolClass2 : (PooledLabel.poolClass2 = loadClass2(decodeString2(""))));

	@Override
	public Node createNode() {return LabelFactory.obtain();}

	/**
	 * Overrides PooledSprite.release, so labels return to pool2.
	 */
	public void release() {pool2.release(this);}
	
	/**
	 * Hides PooledSprite.newShadow, so a call through PooledLabel draws from pool2.
	 */
	public static Member newShadow() {return (Member) pool2.acquire();}

	/**
	 * The cast holds only if pool2's class is PooledLabel or a subclass of it.
	 */
	public static PooledLabel obtain2() {return (PooledLabel) pool2.acquire();}
	
	public void reuse() {
		super.reuse();
	}
	
	public void recycle() {
		super.recycle();
	}
	/**
	 * This field has no initializer, so it keeps the class stored during pool2's initialization.
	 */
	private static Class poolClass2;
	/**
	 * Converts the checked exception into an Error that a static initializer can throw.
	 */
	static Class loadClass2(final java.lang.String name){
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// XOR-decodes the string with a repeating five-value key.
	private static String decodeString2(String s){
		int key = 0;
		char[] chars = s.toCharArray();
		int len = chars.length;
		int control2 = (len <= 1) ? 0 : 1;
		int control = control2;
		for (int i = 0; (control != 0) ?
				i < len :
				true; i ++){control2 = 0;
			// Index 4 falls to the default case and uses 49, as does index 9.
			switch (i % 5) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 45;
					break;
				default:
					key = 49;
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
