/*
 * Pooled render member that holds an optional TextBuffer texture and a dirty flag. Instances come
 * from a shared PooledInstanceFactory through obtain or newShadow and return through release.
 * reuse clears the dirty flag, and recycle deletes the texture if there is one.
 */
package neat.system.graphics.renderer;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class Overlay extends Member {
    /**
     * The Class looked up here is stored in loadedClass, which has no initializer of its own and
     * so keeps the value.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(Overlay.loadedClass != null ? Overlay.loadedClass : (Overlay.loadedClass = loadClass(decrypt(""))));
    public TextBuffer texture;
    public boolean dirty;
    private static Class loadedClass;

    public Overlay() {
        this.texture = null;
    }

    public static Overlay obtain() {
        return (Overlay) Overlay.pool.acquire();
    }

    @Override
    public void release() {
        Overlay.pool.release(this);
    }

    /**
     * Does the same acquire as obtain, but the result is typed as Member.
     */
    public static Member newShadow() {
        return (Member) Overlay.pool.acquire();
    }

    @Override
    public void reuse() {
        super.reuse();
        this.dirty = false;
    }

    @Override
    public void recycle() {
        // Deleting and nulling the texture before super.recycle means a later recycle finds
        // nothing to delete.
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
     * Each character is XORed with one of five values picked by index modulo 5; index 3 uses 100
     * and index 5 wraps back to 62.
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
                    case 0 -> 62;
                    case 1 -> 89;
                    case 2 -> 78;
                    case 3 -> 100;
                    default -> 17;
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
