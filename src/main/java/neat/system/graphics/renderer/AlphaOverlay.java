/*
 * Pooled render member that holds an optional TextBuffer texture and a dirty flag, plus an alpha
 * value. Instances come from one shared PooledInstanceFactory through obtain or newShadow and go
 * back through release. reuse clears dirty and sets alpha to 1.0. recycle deletes any texture the
 * instance still holds.
 */
package neat.system.graphics.renderer;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class AlphaOverlay extends Member {
    /**
     * Built during class initialization; loadedClass has no initializer of its own, so the Class
     * cached here is not reset by the later declaration.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(AlphaOverlay.loadedClass != null ? AlphaOverlay.loadedClass : (AlphaOverlay.loadedClass = loadClass(decrypt(""))));
    public TextBuffer texture;
    public boolean dirty;
    public float alpha;
    private static Class loadedClass;

    public AlphaOverlay() {
        this.texture = null;
    }

    public static AlphaOverlay obtain() {
        return (AlphaOverlay) AlphaOverlay.pool.acquire();
    }

    @Override
    public void release() {
        AlphaOverlay.pool.release(this);
    }

    public static Member newShadow() {
        return (Member) AlphaOverlay.pool.acquire();
    }

    @Override
    public void reuse() {
        super.reuse();
        this.dirty = false;
        // Starts a reused instance fully opaque instead of keeping the alpha it had before.
        this.alpha = 1.0f;
    }

    @Override
    public void recycle() {
        // The texture is deleted before super.recycle and the field is nulled, so a second recycle
        // skips it.
        if (this.texture != null) {
            this.texture.delete();
            this.texture = null;
        }
        super.recycle();
    }

    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * XORs each character with one of five values picked by its index modulo 5; index 7 gives 7 %
     * 5 = 2, so the value 55. The flag b switches between the end check and the next XOR.
     */
    private static String decrypt(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        boolean b = length > 1;
        int n = 0;
        while (true) {
            if (b) {
                if (n >= length) {
                    return new String(charArray);
                }
                b = false;
                continue;
            }
            int n2 = n;
            while (true) {
                charArray[n2] ^= switch (n % 5) {
                    case 0 -> 2;
                    case 1 -> 59;
                    case 2 -> 55;
                    case 3 -> 122;
                    default -> 114;
                };
                ++n;
                if (length != 0) {
                    b = true;
                    break;
                }
                n2 = length;
            }
        }
    }
}
