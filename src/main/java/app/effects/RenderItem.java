/*
 * Pooled record of what to draw: a render layer reference, a transform vector, a position and a
 * depth. obtain and delete move it in and out of the pool. reuse creates a fresh transform and
 * zeroes the numbers, and recycle frees the transform and drops the layer reference.
 */
package app.effects;

import neat.geometry.MutableVector2;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.RenderLayer;

public class RenderItem implements Recyclable {
    /**
     * Created once during class initialization from the class returned by loadClass; obtain and
     * delete go through it.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(RenderItem.cachedClass != null ? RenderItem.cachedClass : (RenderItem.cachedClass = loadClass(decodeString(""))));
    /**
     * Held only as a reference: recycle sets it to null without deleting it, unlike transform,
     * which the item owns.
     */
    public RenderLayer renderer = null;
    /**
     * Created in reuse and deleted in recycle, so it is non-null only between those two calls.
     */
    public MutableVector2 transform = null;
    public float positionX;
    public float positionY;
    public int depth;
    private static Class cachedClass;

    public static RenderItem obtain() {
        return (RenderItem) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * renderer is not set here; it is null after recycle, so the caller must assign it before
     * drawing.
     */
    public void reuse() {
        this.transform = MutableVector2.obtain();
        this.positionX = 0.0F;
        this.positionY = 0.0F;
        this.depth = 0;
    }

    public void recycle() {
        this.renderer = null;
        this.transform.delete();
        this.transform = null;
    }

    /**
     * A missing class becomes NoClassDefFoundError, which escapes the static initializer unwrapped
     * because it is an Error.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex1) {
            throw new NoClassDefFoundError(ex1.getMessage());
        }
    }

    // XOR-decodes a string with a repeating five-value key.
    private static String decodeString(String obfuscated) {
        char[] encoded = obfuscated.toCharArray();
        int itemsLen = encoded.length;
        boolean breakpointLine;
        if (itemsLen <= 1) {
            breakpointLine = false;
        } else {
            breakpointLine = true;
        }

        boolean condition = breakpointLine;
        int j = 0;

        label32:
        while (true) {
            if (condition) {
                if (j >= itemsLen) {
                    return new String(encoded);
                }

                condition = false;
            } else {
                char[] buffer = encoded;
                int index = j;

                while (true) {
                    char character = buffer[index];
                    int secretKey;
                    // The key for a character depends only on j modulo 5, so applying this routine
                    // twice restores the input.
                    switch (j % 5) {
                        case 0:
                            secretKey = 76;
                            break;
                        case 1:
                            secretKey = 120;
                            break;
                        case 2:
                            secretKey = 57;
                            break;
                        case 3:
                            secretKey = 71;
                            break;
                        default:
                            secretKey = 91;
                    }

                    buffer[index] = (char)(character ^ secretKey);
                    ++j;
                    if (itemsLen != 0) {
                        condition = true;
                        continue label32;
                    }

                    buffer = encoded;
                    index = itemsLen;
                }
            }
        }
    }
}
