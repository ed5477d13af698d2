package neat.system.wrapper.directx;

public class DxNative {
	

	static {
		System.loadLibrary(decodeName(""));
	}

	
public long					nativePointer;

public static int					instanceCount;
	
private static String decodeName(String str) {
	char[] chars = str.toCharArray();
	int len = chars.length;
	int i = 0;

	// the first character is always processed, even for an empty input
	do { 
		chars[i] ^= 
(i%5==0 ? 125 : i%5==1 ? 28 : i%5==2 ? 58 : i%5==3 ? 9 : 114) 
; i++; 
	} while (i < len);

	return new String(chars);
}
}
