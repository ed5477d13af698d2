/*
 * Pooled member holding a sprite's frame layout as loaded public fields, plus the frame numbers
 * parsed from the frames text. setFrameSize takes the bitmap size, fills in a frame size that is
 * not set and builds intArrayFrames. reuse gives every field its unset value, with keepingResource
 * at -1, and recycle deletes the frames text.
 */
package neat.system.graphics.renderer;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Frame and animation description of a sprite, loaded from a file beside
 * its image (RenderSprite.createShadow).
 */
public class AnimShadow extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(AnimShadow.class);

    /** frame numbers as text, null for none */
    public TextBuffer frames;
    /** the frame numbers read from frames */
    public int[] intArrayFrames;
    /** size of one frame */
    public int width;
    public int height;
    /** colour key */
    public boolean hasTransparency;
    public int transparencyColor;
    /** -1 unset, else 0 or 1 */
    public int keepingResource;
    /** frames come from a pack, one image each */
    public boolean isRAWAnim;
    public int frameNumber;
    public int frameFirst;

    public static AnimShadow obtain() {
        return (AnimShadow) AnimShadow.pool.acquire();
    }

    @Override
    public void release() {
        AnimShadow.pool.release(this);
    }

    public static Member newShadow() {
        return (Member) AnimShadow.pool.acquire();
    }

    /**
     * Reads the frame numbers (separated by any non-digit) and takes the
     * bitmap's size where no frame size is given.
     */
    public void setFrameSize(final int bitmapWidth, final int bitmapHeight) {
        // Zero or negative counts as unset: width 0 with a 64x32 bitmap becomes 64, while width 16
        // stays 16.
        if (this.width <= 0) {
            this.width = bitmapWidth;
        }
        if (this.height <= 0) {
            this.height = bitmapHeight;
        }
        // There can be no more numbers than characters, so this array holds every result; it is
        // trimmed to count afterwards.
        int[] found = new int[this.frames.getLength()];
        int count = 0;
        int value = -1;
        for (int i = 0; i <= this.frames.getLength(); i++) {
            // One step past the end reads a space, which closes a number that runs to the last
            // character.
            final char c = (i < this.frames.getLength()) ? this.frames.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                // Example: "0,1, 12" gives 0, 1 and 12; value -1 means no digits yet, so
                // separators in a row add nothing.
                value = ((value < 0) ? 0 : value * 10) + (c - '0');
            } else if (value >= 0) {
                found[count++] = value;
                value = -1;
            }
        }
        // Text that is empty or has no digits gives a zero-length array.
        this.intArrayFrames = new int[count];
        System.arraycopy(found, 0, this.intArrayFrames, 0, count);
    }

    @Override
    public void reuse() {
        super.reuse();
        this.frames = null;
        this.intArrayFrames = null;
        this.width = 0;
        this.height = 0;
        this.hasTransparency = false;
        this.transparencyColor = 0;
        this.keepingResource = -1;
        this.isRAWAnim = false;
        this.frameNumber = 0;
        this.frameFirst = 0;
    }

    @Override
    public void recycle() {
        if (this.frames != null) {
            this.frames.delete();
            this.frames = null;
        }
        this.intArrayFrames = null;
        super.recycle();
    }
}
