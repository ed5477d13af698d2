/*
 * A pooled DxAudio subclass: the package-private newDxMusic takes an instance from a shared pool
 * and delete returns it. reuse and recycle are empty, so nothing is reset between uses.
 */
package neat.system.wrapper.directx;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class DxMusic extends DxAudio implements Recyclable {


	private static Class poolClass;


	/**
	 * The pooled class is resolved once, during class initialization, through loadClass.
	 */
	private static PooledInstanceFactory	pool = new PooledInstanceFactory(poolClass != null ? poolClass : (poolClass = loadClass(decodeName3(""))));


	static DxMusic newDxMusic() {

		return (DxMusic) pool.acquire();
	}


	public void delete() {

		pool.release(this);
	}


	public void reuse() {}


	public void recycle() {}


	static Class loadClass(String name) {
		try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}

	
/**
 * Uses the same repeating five-key XOR as the other pooled classes, with its own keys.
 */
private static String decodeName3(String str) {
	char[] chars = str.toCharArray();
	int len = chars.length;
	int i = 0;

	// the first character is always processed, even for an empty input
	do { 
		chars[i] ^= 
(i%5==0 ? 47 : i%5==1 ? 101 : i%5==2 ? 10 : i%5==3 ? 121 : 46) 
; i++; 
	} while (i < len);

	return new String(chars);
}

	
}
