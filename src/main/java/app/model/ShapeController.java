/*
 * Pooled keyed container whose entry type is named by the static _default field. It adds no
 * instance fields, only pooling through obtain, newShadow and release.
 */
package app.model;

import app.config.font.GlyphMetrics;
import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * The glyph boxes of a search layer, keyed by letter.
 */
public class ShapeController extends DefaultMember {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ShapeController.class);

    /**
     * Type of the entries.
     */
    public static transient GlyphMetrics _default;

    /**
     * Returns the container to the class's static pool; obtain or newShadow may hand the same
     * instance out again.
     */
    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static ShapeController obtain() {
        return (ShapeController) pool.acquire();
    }
}
