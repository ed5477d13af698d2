/*
 * A pooled list that holds the objects of one TileMap cell. obtainBucket takes an instance from a
 * shared factory, and delete gives it back to that factory instead of discarding it.
 */
package app.grid;

import neat.pool.PooledArrayList2;
import neat.system.PooledInstanceFactory;

public class TileBucket extends PooledArrayList2 {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(TileBucket.cachedClass != null ? TileBucket.cachedClass : (TileBucket.cachedClass = classForName(decryptString(""))));

	private static Class cachedClass;

	public static TileBucket obtainBucket() {
		return ((TileBucket)(pool.acquire()));
	}

	@Override
	public void delete() {
		TileBucket.pool.release(this);
	}

	/**
	 * Rethrows a missing class as NoClassDefFoundError, an unchecked error, so it can be called
	 * from the static pool initialiser.
	 */
	static Class classForName(String aString) {
		try {
			return Class.forName(aString);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Each char is XORed with one of five keys, picked by its position modulo 5.
	 */
	private static String decryptString(String message) {
		char[] chars = message.toCharArray();
		for (int i = 0; ((chars.length > 1) ? (i < chars.length) : (i < 1)); i++) {
			int k;
			switch (i % 5) {
			case 0:
				k = 97;
				break;
			case 1:
				k = 76;
				break;
			case 2:
				k = 45;
				break;
			case 3:
				k = 36;
				break;
			default:
				k = 68;
				break;
			}
			chars[i] = (char)(chars[i] ^ k);
		}
		return new String(chars);
	}

}
