/*
 * Pooled record of three owned requests, one key text buffer, ten int coordinates and a flag.
 * reuse resets the primitives and recycle deletes the four owned members, so one instance can pass
 * through the pool many times without carrying values over.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * What the pointer does on one cell path: its targets, offsets and keys.
 */
public class CellInfo extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(CellInfo.class);
    public TaskRequest targetNode = null;
    public TaskRequest overlayNode = null;
    public TaskRequest markerNode = null;
    public int offsetX;
    public int offsetY;
    public int overlayOffsetX;
    public int overlayOffsetY;
    public int markerX;
    public int markerY;
    public int targetX;
    public int targetY;
    public int screenX;
    public int screenY;
    public boolean triggerFlag;
    public TextBuffer keySet = null;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static CellInfo obtain() {
        return (CellInfo) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        offsetX = 0;
        offsetY = 0;
        overlayOffsetX = 0;
        overlayOffsetY = 0;
        markerX = 0;
        markerY = 0;
        targetX = 0;
        targetY = 0;
        // The screen coordinates reset to -1 while every other coordinate here resets to 0, so a
        // freshly reused cell reports (-1, -1) for screenX and screenY but (0, 0) for every other
        // pair.
        screenX = -1;
        screenY = -1;
        triggerFlag = false;
    }

    public void recycle() {
        // The request and text fields are deleted in declaration order. Each null check lets a
        // cell with only some members set be recycled without a NullPointerException.
        if (targetNode != null) {
            targetNode.delete();
            targetNode = null;
        }
        if (overlayNode != null) {
            overlayNode.delete();
            overlayNode = null;
        }
        if (markerNode != null) {
            markerNode.delete();
            markerNode = null;
        }
        if (keySet != null) {
            keySet.delete();
            keySet = null;
        }
        super.recycle();
    }
}
