/*
 * A native sprite that draws a DxSurface at a set position and size with chosen UV coordinates,
 * and also serves as a DxSurfaceOperator for pixel, fill and copy work. The Java side keeps the
 * surface last passed to tempSetSurface, so that the temp transparency methods can forward to it.
 * While no surface is kept, those methods do nothing. Instances come from a shared pool.
 */
package neat.system.wrapper.directx;

import neat.system.PooledInstanceFactory;

public class DxSprite extends DxNative implements DxPaintable, DxSurfaceOperator {


	private static Class poolClass;


	private static PooledInstanceFactory	pool = new PooledInstanceFactory(poolClass != null ? poolClass : (poolClass = loadClass(decodeName8(""))));


	public native void setTopLeft(float x, float y);


	public native void setSize(float width, float height);


	public native void setSurface(DxSurface surface);


	public native void setSurfaceUV(float u1, float v1, float u2, float v2);


	/**
	 * Only tempSetSurface assigns this field; calling setSurface directly leaves it unchanged, and
	 * the transparency helpers then act on the old surface.
	 */
	DxSurface					surface;


	public native void paint(DxControl c);


	public native void surfaceSetTarget(DxSurfaceOperator surface);


	public native void surfaceSetPixel(int x, int y, DxColor color);


	public native void surfaceGetPixel(int x, int y, DxColor color);


	public native void surfaceFill(float fillX1, float fillY1, float fillX2, float fillY2, DxColor color);


	public native void surfaceCopy(float toX, float toY, float toX2, float toY2, DxSurface surface, float fromX, float fromY, float fromX2, float fromY2);


	/**
	 * With no surface kept, the call is dropped rather than stored, so transparency set before
	 * tempSetSurface is lost.
	 */
	public void tempDisableTransparency() {
		if (surface == null) { return 

; }
		surface.tempDisableTransparency();
	}


	public void tempSetTransparencyColor(int color) {
		if (surface == null) { return 

; }
		surface.tempSetTransparencyColor(color);
	}


	/**
	 * Forwards to the surface, which sets the color key first and the factors second.
	 */
	public void tempSetTransparency(int color, float mirrored, float texture) {
		if (surface == null) { return 

; }
		surface.tempSetTransparency(color, mirrored, texture);
	}


	public void tempSetTransparency(float mirrored, float texture) {
		if (surface == null) { return 

; }
		surface.tempSetTransparency(mirrored, texture);
	}


	/**
	 * Passing null clears the Java reference but skips setSurface, so the native side is not told
	 * about the change.
	 */
	public void tempSetSurface(DxSurface surface) {

		this.surface = surface;
		if (surface != null) { setSurface(surface); }
	}


	public static DxSprite newDxSprite() {

		return (DxSprite) pool.acquire();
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
private static String decodeName8(String str) {
	char[] chars = str.toCharArray();
	int len = chars.length;
	int i = 0;

	// the first character is always processed, even for an empty input
	do { 
		chars[i] ^= 
(i%5==0 ? 76 : i%5==1 ? 78 : i%5==2 ? 2 : i%5==3 ? 51 : 83) 
; i++; 
	} while (i < len);

	return new String(chars);
}

	
}
