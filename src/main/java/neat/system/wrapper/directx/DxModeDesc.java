/*
 * Describes one display mode: a pixel format inherited from DxPixelFormat, plus size, refresh
 * rate, mode id and the DirectX version constant. Instances come from a shared pool through
 * newDxModeDesc and go back through delete. reuse and recycle do nothing, so a pooled instance
 * keeps whatever field values it last held.
 */
package neat.system.wrapper.directx;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class DxModeDesc extends DxPixelFormat implements Recyclable {

	/**
	 * Possible values for dxVersion.
	 */
	public static final int		DX_SCREEN_MODE_VERSION_NOT_SET = 0;

	public static final int		DX_SCREEN_MODE_VERSION_DX6 = 1;

	public static final int		DX_SCREEN_MODE_VERSION_DX8 = 2;


	/**
	 * Codes naming pixel layouts; the OTHER codes cover layouts that have no named code.
	 */
	public static final int		DX_SCREEN_MODE__R8G8B8 = 0;

	public static final int		DX_SCREEN_MODE__A8R8G8B8 = 1;

	public static final int		DX_SCREEN_MODE__X8R8G8B8 = 2;

	public static final int		DX_SCREEN_MODE__R5G6B5 = 3;

	public static final int		DX_SCREEN_MODE__A1R5G5B5 = 4;

	public static final int		DX_SCREEN_MODE__X1R5G5B5 = 5;

	public static final int		DX_SCREEN_MODE__OTHER_RGB = 6;

	public static final int		DX_SCREEN_MODE__OTHER_ARGB = 7;

	public static final int		DX_SCREEN_MODE__P8 = 8;

	public static final int		DX_SCREEN_MODE__A8P8 = 9;

	public static final int		DX_SCREEN_MODE__OTHER = 10;


	public int					width;

	public int					height;

	public int					refreshRate;

	public int					modeID;

	public int					dxVersion;


	private static Class poolClass;

	
	/**
	 * The pool is built during class initialization, and poolClass is filled by the same
	 * expression, so the class lookup happens once.
	 */
	private static PooledInstanceFactory	pool = new PooledInstanceFactory(poolClass != null ? poolClass : (poolClass = loadClass(decodeName2(""))));


	public static DxModeDesc newDxModeDesc() {

		return (DxModeDesc) pool.acquire();
	}


	public void delete() {

		pool.release(this);
	}


	public void reuse() {}


	public void recycle() {}


	/**
	 * Rethrows a failed lookup as NoClassDefFoundError, so the static initializer needs no
	 * checked-exception handling.
	 */
	static Class loadClass(String name) {
		try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}

	
/**
 * XORs each character with a key that repeats every five positions, so index 7 uses the same key
 * as index 2.
 */
private static String decodeName2(String str) {
	char[] chars = str.toCharArray();
	int len = chars.length;
	int i = 0;

	// the first character is always processed, even for an empty input
	do { 
		chars[i] ^= 
(i%5==0 ? 61 : i%5==1 ? 74 : i%5==2 ? 114 : i%5==3 ? 57 : 119) 
; i++; 
	} while (i < len);

	return new String(chars);
}

	
}
