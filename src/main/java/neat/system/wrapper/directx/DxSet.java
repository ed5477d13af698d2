/*
 * A settings record whose public fields choose DirectDraw or Direct3D, the adapter, the device
 * type, windowed or exclusive mode, buffers, texturing, viewport, fog, where surfaces live in
 * memory, input devices, and the sound and music replay format and paths. The two native methods
 * fill a caller-supplied DxModeDesc. Instances come from a shared pool through the package-private
 * newDxSet and return with delete. reuse and recycle are empty, so fields keep the values of their
 * last use.
 */
package neat.system.wrapper.directx;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class DxSet extends DxNative implements Recyclable {

	/**
	 * Sentinel meaning the current display mode rather than a numbered one.
	 */
	public static final int		DX_CURRENT_MODE = -1;

	/**
	 * Device type codes.
	 */
	public static final int		DX_DEVICE_HAL = 0;

	public static final int		DX_DEVICE_SOFTWARE = 1;

	public static final int		DX_DEVICE_OPTIMAL = 2;

	/**
	 * Sentinel for a viewport width that has not been defined.
	 */
	public static final int		DX_VIEWPORT_WIDTH_IS_NOT_DEFINED = -1;


	public boolean				isDirectDraw;

	public int					adapter;

	public int					adapterNumber;

	public boolean				isD3D;

	public int					deviceType;

	public boolean				isWindowed;

	public int					modeNumber;

	public int					mode;

	public boolean				isZBuffer;

	public boolean				isTextured;

	public boolean				isTextureMipmap;

	public int					textureMipmapCount;

	public boolean				isTextureBilinear;

	public int					viewportX;

	public int					viewportY;

	public int					viewportWidth;

	public int					viewportHeight;

	public int					ambientBGColor;

	public boolean				isVertexColor;

	public boolean				isFog;

	public float				fogStart;

	public float				fogEnd;

	public boolean				areRenderingInSystemMemory;

	public boolean				areSurfacesInSystemMemory;

	public boolean				areSurfacesInVideoMemory;

	public boolean				areTransparentSurfacesPaintingInSystemMemory;

	public boolean				isDirectInput;

	public boolean				isKeyboard;

	public boolean				isMouse;

	public boolean				isOnlyFocused;

	public boolean				isExclusive;

	public boolean				isDirectSound;

	public boolean				isDirectMusic;

	public int					replayChannelNumber;

	public int					replayFrequency;

	public int					replayBits;

	public String				soundPath;

	public String				musicPath;


	/**
	 * Writes into the given DxModeDesc rather than returning a new one, so the caller owns it and
	 * should delete it.
	 */
	public native boolean getActualModeDesc(DxModeDesc modeDesc);


	/**
	 * Takes an adapter number explicitly instead of reading the adapterNumber field.
	 */
	public native boolean getModeDesc(int adapterNumber, DxModeDesc modeDesc);


	private static Class poolClass;

	
	/**
	 * The pooled class is resolved once, during class initialization.
	 */
	private static PooledInstanceFactory	pool = new PooledInstanceFactory(poolClass != null ? poolClass : (poolClass = loadClass(decodeName6(""))));


	static DxSet newDxSet() {

		return (DxSet) pool.acquire();
	}


	public void delete() {

		pool.release(this);
	}


	public void reuse() {}


	public void recycle() {}


	/**
	 * Rethrows a failed lookup as NoClassDefFoundError for use in the static initializer.
	 */
	static Class loadClass(String name) {
		try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}

	
/**
 * Same repeating five-key XOR as the other pooled classes.
 */
private static String decodeName6(String str) {
	char[] chars = str.toCharArray();
	int len = chars.length;
	int i = 0;

	// the first character is always processed, even for an empty input
	do { 
		chars[i] ^= 
(i%5==0 ? 77 : i%5==1 ? 37 : i%5==2 ? 89 : i%5==3 ? 9 : 46) 
; i++; 
	} while (i < len);

	return new String(chars);
}

	
}
