/*
 * Wraps a native Ogg decoder. load takes encoded bytes, the header methods copy header data into a
 * byte array or a DxResource, and the decode methods write into a byte array or a DxResource.
 * Unlike most pooled classes here, its reuse and recycle do work: they create and destroy the
 * native decoder state.
 */
package neat.system.wrapper.directx;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class DxOggDecoder extends DxNative implements Recyclable {


	private static Class poolClass;


	private static PooledInstanceFactory	pool = new PooledInstanceFactory(poolClass != null ? poolClass : (poolClass = loadClass(decodeName4(""))));


	private native void constructNative();


	private native void destructNative();


	/**
	 * dataSize is passed separately, so it may be smaller than data.length.
	 */
	public native boolean load(byte[] data, int dataSize);


	public native int decode1(byte[] data, int dataSize);


	public native int decode2(DxResource resource, int offset, int loop);


	public native int getHeaderSize();


	/**
	 * getHeaderSize gives the size that header data takes.
	 */
	public native boolean getHeader1(byte[] header);


	public native boolean getHeader2(DxResource resource);


	public native boolean close();


	public static DxOggDecoder newDxOggDecoder() {

		return (DxOggDecoder) pool.acquire();
	}


	public void delete() {

		pool.release(this);
	}


	/**
	 * Creates the native decoder state; recycle is its counterpart and releases that state.
	 */
	public void reuse() {

		constructNative();
	}


	public void recycle() {

		destructNative();
	}


	/**
	 * Rethrows a failed lookup as NoClassDefFoundError so the static pool initializer can call it.
	 */
	static Class loadClass(String name) {
		try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}

	
/**
 * Same repeating five-key XOR decoder as the sibling classes, with its own keys.
 */
private static String decodeName4(String str) {
	char[] chars = str.toCharArray();
	int len = chars.length;
	int i = 0;

	// the first character is always processed, even for an empty input
	do { 
		chars[i] ^= 
(i%5==0 ? 124 : i%5==1 ? 54 : i%5==2 ? 5 : i%5==3 ? 112 : 122) 
; i++; 
	} while (i < len);

	return new String(chars);
}

	
}
