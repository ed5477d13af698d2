/*
 * A Java handle to a native drawing surface that offers size queries, transparency by color key or
 * by mirrored and texture factors, a real flag, and the DxSurfaceOperator pixel, fill and copy
 * calls. The temp methods turn an int color into a DxColor that the surface owns and pass it to
 * the native setters. Instances come from a shared pool.
 */
package neat.system.wrapper.directx;

import neat.system.PooledInstanceFactory;

/**
 * To use DX-surface, using the context needed.
 *
 */
public class DxSurface extends DxNative implements DxSurfaceOperator {


	private static Class poolClass;


	private static PooledInstanceFactory	pool = new PooledInstanceFactory(poolClass != null ? poolClass : (poolClass = loadClass(decodeName9(""))));


	public native int getWidth();


	public native int getHeight();


	public native void setTransparentColor(DxColor color);


	public native void setTransparency(float mirrored, float texture);


	public native void clearTransparency();


	public native boolean isTransparency();


	public native boolean isTransparentColor();


	public native float getTransparentSourceValue();


	public native float getTransparentDestValue();


	public native void setReal(boolean real);


	public native boolean isReal();


	public native void surfaceSetTarget(DxSurfaceOperator surface);


	public native void surfaceSetPixel(int x, int y, DxColor color);


	public native void surfaceGetPixel(int x, int y, DxColor color);


	public native void surfaceFill(float fillX1, float fillY1, float fillX2, float fillY2, DxColor color);


	public native void surfaceCopy(float toX, float toY, float toX2, float toY2, DxSurface surface, float fromX, float fromY, float fromX2, float fromY2);


	/**
	 * A reused DxColor buffer for tempSetTransparencyColor, taken once per surface object so that
	 * later calls allocate nothing.
	 */
	DxColor						color = DxColor.newDxColor();


	public void tempDisableTransparency() {
		clearTransparency();
	}


	public void tempSetTransparencyColor(int color) {
		// A negative value such as -1 sends null, which removes the color key. Any int with the
		// top bit set, such as 0xFF000000, is also negative and takes the null branch.
		if (color >= 0) {
			this.color.set(color);
			setTransparentColor(this.color);
		} else {
			setTransparentColor(null);
		}
	}


	/**
	 * The color key is applied before the factors, and both go through separate native calls.
	 */
	public void tempSetTransparency(int color, float mirrored, float texture) {
		tempSetTransparencyColor(color);
		tempSetTransparency(mirrored, texture);
	}


	public void tempSetTransparency(float mirrored, float texture) {
		setTransparency(mirrored, texture);
	}


	public static DxSurface newDxSurface() {

		return (DxSurface) pool.acquire();
	}


	public void delete() {

		pool.release(this);
	}


	public void reuse() {}


	public void recycle() {}


	/**
	 * Rethrows a failed lookup as NoClassDefFoundError for the static pool initializer.
	 */
	static Class loadClass(String name) {
		try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}

	
/**
 * Same repeating five-key XOR as the other pooled classes.
 */
private static String decodeName9(String str) {
	char[] chars = str.toCharArray();
	int len = chars.length;
	int i = 0;

	// the first character is always processed, even for an empty input
	do { 
		chars[i] ^= 
(i%5==0 ? 3 : i%5==1 ? 67 : i%5==2 ? 73 : i%5==3 ? 22 : 119) 
; i++; 
	} while (i < len);

	return new String(chars);
}

	
}
