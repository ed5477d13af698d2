/*
 * Pooled record of an overlay's image settings: image name and flags, bounds, source rectangle,
 * z-order, position, size, scale, enabled flag, and two lists of target and excluded objects.
 * Instances come from the static pool through obtain or newShadow and return through release.
 * reuse writes the scalar defaults, and recycle deletes the four owned objects before the base
 * recycle.
 */
package app.config.effects;

import app.model.ItemList;
import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.Bounds;

/**
 * An overlay's look: its image and frame, z-order, place, size and scale, and the
 * render objects it is drawn over (targets) or not drawn over (exclusions).
 * Negative values stand for "not given" (width: -1000 and below).
 */
public class OverlayTexture extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(OverlayTexture.class);
    public TextBuffer imageName = null;
    public int imageFlags;
    public Bounds bounds = null;
    public int sourceX;
    public int sourceY;
    public int sourceWidth;
    public int sourceHeight;
    public int zOrder;
    public int x;
    public int y;
    public int width;
    public int height;
    public float scaleX;
    public float scaleY;
    public ItemList targets = null;
    public ItemList exclusions = null;
    public boolean enabled;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static OverlayTexture obtain() {
        return (OverlayTexture) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        imageFlags = 0;
        sourceX = sourceY = sourceWidth = 0;
        // Only sourceHeight, x, width and the two scales start at negative values; y, height,
        // zOrder and the other source values start at 0.
        sourceHeight = -1;
        zOrder = 0;
        x = -1;
        y = 0;
        // The width default sits at -1000, the bound the class comment gives for "not given",
        // while x uses -1.
        width = -1000;
        height = 0;
        scaleX = scaleY = -1.0F;
        // Overlays start enabled after every reuse.
        enabled = true;
    }

    public void recycle() {
        if (imageName != null) {
            imageName.delete();
            imageName = null;
        }
        if (bounds != null) {
            bounds.delete();
            bounds = null;
        }
        if (targets != null) {
            targets.delete();
            targets = null;
        }
        if (exclusions != null) {
            exclusions.delete();
            exclusions = null;
        }
        // Runs after the owned objects are freed and nulled, so a pooled record never keeps a
        // deleted buffer, bounds or list.
        super.recycle();
    }
}
