/*
 * Pooled Scene with no behaviour of its own: obtain takes an instance from a shared factory,
 * delete hands it back, and reuse and recycle only defer to Scene. The pool's class is resolved
 * once when the class is initialized.
 */
package app.effects;

import app.engine.Scene;
import neat.system.PooledInstanceFactory;

public class SceneObject extends Scene {

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
	}

	public void recycle() {
		super.recycle();
	}

	public static SceneObject obtain() {
		return (SceneObject) pool.acquire();
	}

	/**
	 * Rethrows a failed lookup as an error so it can run inside the static pool initializer.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 102;
				break;
			case 1:
				key = 95;
				break;
			case 2:
				key = 32;
				break;
			case 3:
				key = 49;
				break;
			default:
				key = 119;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}

	private static Class classRef$ = null;
	/**
	 * classRef$ caches the class that loadClass resolves for the factory.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			classRef$ != null ? classRef$
					: (classRef$ = loadClass(decodeString(""))));

}
