/*
 * Pooled record owning three requests, a Margins and an ItemList, plus an origin point. reuse
 * resets the origin to (0, 0), and recycle deletes each owned member that is set, including the
 * nested Margins and ItemList, before Member's recycle runs.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

/**
 * The layout of a scroll view: backdrop, viewport, margins, action and layers.
 */
public class LayoutData extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(LayoutData.class);
    public TaskRequest backdrop = null;
    public TaskRequest viewportImage = null;
    public Margins margins = null;
    public TaskRequest action = null;
    public ItemList layers = null;
    public int originX;
    public int originY;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static LayoutData obtain() {
        return (LayoutData) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        originX = 0;
        originY = 0;
    }

    /**
     * Margins and layers are members owned by this layout, so they are deleted with it rather than
     * left to the caller. Each is nulled so that a second recycle skips it.
     */
    public void recycle() {
        if (backdrop != null) {
            backdrop.delete();
            backdrop = null;
        }
        if (viewportImage != null) {
            viewportImage.delete();
            viewportImage = null;
        }
        if (margins != null) {
            margins.delete();
            margins = null;
        }
        if (action != null) {
            action.delete();
            action = null;
        }
        if (layers != null) {
            layers.delete();
            layers = null;
        }
        super.recycle();
    }
}
