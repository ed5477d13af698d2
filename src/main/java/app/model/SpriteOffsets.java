/*
 * Pooled loader record of four image requests plus a border size and an x/y offset. It extends
 * Member directly: obtain, newShadow and release handle pooling, reuse zeroes the three ints, and
 * recycle deletes and nulls each owned request before the base recycle.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

/**
 * The border images of a panel and their offsets.
 */
public class SpriteOffsets extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(SpriteOffsets.class);
    /**
     * The four requests belong to this record, and recycle deletes whichever are non-null.
     */
    public TaskRequest horizontalEdge = null;
    public TaskRequest verticalEdge = null;
    public TaskRequest cornerImage = null;
    public TaskRequest frame = null;
    public int borderSize;
    public int offsetX;
    public int offsetY;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static SpriteOffsets obtain() {
        return (SpriteOffsets) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // All three measurements default to 0, so an unset record reads as no border and no
        // offset.
        borderSize = 0;
        offsetX = 0;
        offsetY = 0;
    }

    public void recycle() {
        if (horizontalEdge != null) {
            horizontalEdge.delete();
            horizontalEdge = null;
        }
        if (verticalEdge != null) {
            verticalEdge.delete();
            verticalEdge = null;
        }
        if (cornerImage != null) {
            cornerImage.delete();
            cornerImage = null;
        }
        if (frame != null) {
            frame.delete();
            frame = null;
        }
        super.recycle();
    }
}
