/*
 * Pooled record of one object's image settings: name and flags, bounds, source rectangle,
 * visibility, position, size, offsets and layer. Instances come from the static pool through
 * obtain or newShadow and return through release. reuse sets the defaults, and recycle frees the
 * name and bounds.
 */
package app.config.effects;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.Bounds;

/**
 * A render object's look: its image, the part of it shown, where and on which layer.
 * Negative sizes and offsets stand for "not given".
 */
public class Texture extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(Texture.class);
    public TextBuffer imageName = null;
    public int imageFlags;
    public Bounds bounds = null;
    public int sourceX;
    public int sourceY;
    public int sourceWidth;
    public int sourceHeight;
    public boolean visible;
    public int x;
    public int y;
    public int width;
    public int height;
    public float offsetX;
    public float offsetY;
    public int layer;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static Texture obtain() {
        return (Texture) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        imageFlags = 0;
        sourceX = sourceY = sourceWidth = 0;
        // sourceHeight, width and both offsets start negative; every other number starts at 0, and
        // the object starts visible.
        sourceHeight = -1;
        visible = true;
        x = y = height = 0;
        width = -1;
        offsetX = offsetY = -1.0F;
        layer = 0;
    }

    public void recycle() {
        if (imageName != null) {
            imageName.delete();
            imageName = null;
        }
        // Bounds are owned by the record, so they are deleted here with the image name.
        if (bounds != null) {
            bounds.delete();
            bounds = null;
        }
        super.recycle();
    }
}
