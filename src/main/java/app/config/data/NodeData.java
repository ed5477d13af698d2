/*
 * Pooled record of a node's settings: image paths, tiles, origin, alpha, rotation, layer, z-order,
 * grid and tile size, flags, fixed-pool sizes, and lists of added and removed nodes. Every
 * instance comes from one static pool through obtain or newShadow and goes back through release.
 * reuse restores the scalar defaults. recycle deletes the four owned objects and nulls their
 * fields before the base recycle.
 */
package app.config.data;

import app.model.ItemList;
import app.model.ShapeController;
import app.model.Table;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * A bitmap font as a LayerRenderer loads it: its images, its glyph table, the text
 * metrics, the defaults of its labels and the pool of cached text images.
 */
public class NodeData extends Member {
    /**
     * One pool is shared by all instances of the class.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(NodeData.class);
    public Table imagePaths = null;
    public ShapeController tiles = null;
    public boolean suppressed;
    public float originX;
    public float originY;
    public float alpha;
    public float rotation;
    public int layer;
    public int zOrder;
    public ItemList addedNodes = null;
    public ItemList removedNodes = null;
    public int width;
    public int height;
    public int rowCount;
    public int columnCount;
    public int tileSize;
    public int flags;
    public boolean fixedPool;
    public int poolWidth;
    public int poolHeight;
    public int poolSize;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static NodeData obtain() {
        return (NodeData) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        suppressed = false;
        // Origin and alpha start at 1.0 and zOrder at -1, unlike the other ints, which start at 0.
        originX = originY = 1.0F;
        alpha = 1.0F;
        rotation = 0.0F;
        layer = 0;
        zOrder = -1;
        width = height = 0;
        rowCount = columnCount = tileSize = 0;
        // -1 sets every bit of flags.
        flags = -1;
        fixedPool = false;
        poolWidth = poolHeight = poolSize = 0;
    }

    /**
     * Each owned object is deleted and its field nulled before the base recycle. reuse does not
     * touch these fields, so a record taken from the pool again starts with them null only because
     * of this step.
     */
    public void recycle() {
        if (imagePaths != null) {
            imagePaths.delete();
            imagePaths = null;
        }
        if (tiles != null) {
            tiles.delete();
            tiles = null;
        }
        if (addedNodes != null) {
            addedNodes.delete();
            addedNodes = null;
        }
        if (removedNodes != null) {
            removedNodes.delete();
            removedNodes = null;
        }
        super.recycle();
    }
}
