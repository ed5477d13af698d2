/*
 * Pooled record of four ints, left, top, width and height. reuse zeroes all four, so a reused
 * instance starts as an empty area at (0, 0), and with no owned members it needs no recycle
 * override.
 */
package app.model;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * The content area of a layout, in cells.
 */
public class Margins extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(Margins.class);
    public int left;
    public int top;
    public int width;
    public int height;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static Margins obtain() {
        return (Margins) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        left = 0;
        top = 0;
        width = 0;
        height = 0;
    }
}
