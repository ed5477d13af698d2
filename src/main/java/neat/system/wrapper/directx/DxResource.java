/*
 * A pooled handle built on DxNative, whose native pointer it inherits. newDxResource takes an
 * instance from a shared pool and delete gives it back. It does not declare Recyclable, although
 * it has the same empty reuse and recycle methods.
 */
package neat.system.wrapper.directx;

import neat.system.PooledInstanceFactory;

public class DxResource extends DxNative {


	private static Class poolClass;


	/**
	 * The class for the pool is resolved once, during class initialization.
	 */
	private static PooledInstanceFactory	pool = new PooledInstanceFactory(poolClass != null ? poolClass : (poolClass = loadClass(decodeName5(""))));


	public static DxResource newDxResource() {

		return (DxResource) pool.acquire();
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
 * Same repeating five-key XOR as the other pooled classes.
 */
private static String decodeName5(String str) {
	char[] chars = str.toCharArray();
	int len = chars.length;
	int i = 0;

	// the first character is always processed, even for an empty input
	do { 
		chars[i] ^= 
(i%5==0 ? 28 : i%5==1 ? 87 : i%5==2 ? 54 : i%5==3 ? 49 : 42) 
; i++; 
	} while (i < len);

	return new String(chars);
}

	
}
