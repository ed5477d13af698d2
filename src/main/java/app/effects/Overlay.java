/*
 * A pooled holder that pairs a scene with two pooled vectors and an optional render layer. obtain
 * binds the scene, reuse obtains fresh vectors, and recycle deletes them, releases the layer
 * through the scene and then clears it. Since recycle dereferences sheet and meta with no null
 * check, reuse must have run before it.
 */
package app.effects;

import app.engine.Scene;
import neat.geometry.MutableVector2;
import neat.geometry.Vector2;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.RenderLayer;

public class Overlay implements Recyclable {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(Overlay.cachedClass != null
			? Overlay.cachedClass
			: (Overlay.cachedClass = loadClass(toText(""))));

	public Scene scene = null;
	public MutableVector2 sheet = null;
	public MutableVector2 meta = null;
	public RenderLayer sprite = null;
	private static Class cachedClass;

	/**
	 * Takes an instance from the shared pool and binds it to scene, which recycle needs to release
	 * sprite.
	 */
	public static Overlay obtain(Scene scene) {
		Overlay overlay = (Overlay) pool.acquire();
		overlay.scene = scene;
		return overlay;
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * The two vectors come from different factory calls, and each is deleted separately in
	 * recycle.
	 */
	public void reuse() {
		sheet = MutableVector2.obtain();
		meta = Vector2.obtainVector();
	}

	/**
	 * sprite is released before scene is cleared, because the release goes through the scene.
	 */
	public void recycle() {
		sheet.delete();
		sheet = null;
		meta.delete();
		meta = null;
		if (sprite != null) {
			scene.releaseOverlay(sprite);
			sprite = null;
		}
		scene = null;
	}

	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classNotFoundException) {
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}

	// XORs each character with a repeating five-value key; the first character is always processed.
	private static String toText(String hash) {
		char[] data = hash.toCharArray();
		int length = data.length;
		// index % 5 chooses the key value, so index 6 uses the same value as index 1.
		for (int index = 0; index == 0 || index < length; index++)
			data[index] ^= (index % 5) == 0 ? 0x50 : ((index % 5) == 1 ? 0x04 : ((index % 5) == 2 ? 0x26
					: ((index % 5) == 3 ? 0x26 : 0x4B)));
		return new String(data);
	}
}
