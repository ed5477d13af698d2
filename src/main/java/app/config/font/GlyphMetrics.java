/*
 * Pooled record of one glyph: a source rectangle, offsets, advance and scale, all integers. It
 * comes from its class pool through obtain or newShadow and goes back through release. reuse
 * zeroes every field.
 */
package app.config.font;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * One glyph of a bitmap font: its source rectangle in the font image and its placement.
 */
public class GlyphMetrics extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(GlyphMetrics.class);
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int offsetX;
    public int offsetY;
    public int advance;
    public int scale;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static GlyphMetrics obtain() {
        return (GlyphMetrics) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        left = top = right = bottom = 0;
        offsetX = offsetY = 0;
        advance = 0;
        scale = 0;
    }

    /**
     * The record owns no objects, so only the base recycle runs.
     */
    public void recycle() {
        super.recycle();
    }
}
