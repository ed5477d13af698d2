/*
 * Pooled sprite spec for a fading effect that carries alpha, scale, speed, easing and delay
 * settings. FadingSprite supplies the sprite, and one static pool serves both obtain and
 * newShadow. reuse restores every numeric setting to a fixed default, while refill and recycle
 * only defer to SpriteSpec.
 */
package app.model;

import app.effects.FadingSprite;
import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class PooledFade extends SpriteSpec {
	/**
	 * Allowed values for easingMode. reuse picks NORMAL, which is 0.
	 */
	public static final int TRANSPARENCY_SELECT__NORMAL = 0;
	public static final int TRANSPARENCY_SELECT__EXCLUSIVE = 1;
	public static final int TRANSPARENCY_SELECT__ADDITIVE = 2;
	/**
	 * poolClass is declared further down, so it is still null at this point. The ternary loads the
	 * class by name and caches it.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
		PooledFade.poolClass != null ? PooledFade.poolClass : (PooledFade.poolClass = loadClass(decodeString(""))));
					
	public float alphaStart;
	public float alphaEnd;
	public float scaleStart;
	public float scaleEnd;
	public float speedX;
	public float speedY;
	public int easingMode;
	public float delayFrames;

	@Override
	public Sprite createNode() {
		return FadingSprite.obtain();
	}

	@Override
	public void refill() {
		super.refill();
	}
	
	@Override
	public void release() {pool.release(this);}
	
	/**
	 * Takes from the same pool as obtain and only changes the static type of the result to Member.
	 */
	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	/**
	 * The cast succeeds only when the pool's class is PooledFade or a subclass of it.
	 */
	public static PooledFade obtain() {
		return (PooledFade) pool.acquire();
	}
	
	@Override
	public void reuse() {
		// The parent state is reset first, then all eight settings: 1.0 for the alpha, scale and
		// speed pairs, NORMAL easing and zero delay.
		super.reuse();
		this.alphaStart = 1.0f;
		this.alphaEnd = 1.0f;
		this.scaleStart = 1.0f;
		this.scaleEnd = 1.0f;
		this.speedX = 1.0f;
		this.speedY = 1.0f;
		this.easingMode = TRANSPARENCY_SELECT__NORMAL;
		this.delayFrames = 0;
	}
	
	@Override
	public void recycle() {
		super.recycle();
	}
	/**
	 * This field has no initializer, so it keeps the class cached during the pool field's
	 * initialization.
	 */
	private static Class poolClass;
	/**
	 * Turns the checked lookup failure into an Error so that it can be thrown from the static
	 * initializer above.
	 */
	static Class loadClass(final java.lang.String name){
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// XOR-decodes the string with a repeating five-value key.
	private static String decodeString(String u){
		int key = 0;
		char[] chars = u.toCharArray();
		int len = chars.length;
		// control2 is 0 for input of at most one character and 1 otherwise. The loop tests i
		// against len only while control is nonzero.
		int control2 = (len <= 1) ? 0 : 1;
		int control = control2;
		for (int i = 0; (control != 0) ?
				i < len :
				true; i ++){control2 = 0;
			// Keys repeat every five positions. Index 0 uses 67, index 5 uses 67 again, and index
			// 6 uses 113.
			switch (i % 5) {
				case 0:
					key = 67;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 79;
					break;
			}
			chars[i] ^= key;
			if (len != 0) {
				control = 1;
				continue;
			}
			chars = u.toCharArray();
			len = i;
			control = control2;
			i = (control2 == 0)?1:0;
		}
		return new String(chars);
	}
}
