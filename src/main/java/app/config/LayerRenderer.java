/*
 * Holds the drawables, tiles and layout settings of one layer loaded from a NodeData, and keeps
 * registered TextLabel sublayers in step with them. load first clears the previous state, then
 * fills imageMap with textures fetched from the scene and fills tileMap. It copies origin,
 * z-order, alpha and rotation, and ends by refreshing every sublayer through updateChildren;
 * setters that change what sublayers see also call updateChildren. A separate spare list,
 * freeRenderers, holds off-screen rects that acquireRenderer hands out and recycleRenderer takes
 * back, and releaseRenderers gives them back to the scene renderer. Instances come from a shared
 * pool through obtain and go back through delete.
 */
package app.config;

import app.config.data.NodeData;
import app.config.font.GlyphMetrics;
import app.model.ItemList;
import neat.pool.PooledArrayList2;
import neat.pool.PooledHashMap;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.Scene;

public class LayerRenderer implements Recyclable {
    /**
     * pooledClass is still null when this initializer runs, because its declaration below has no
     * initializer of its own. The class is therefore looked up once by name and cached there. A
     * failed lookup surfaces as the NoClassDefFoundError thrown by classForName.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(LayerRenderer.pooledClass != null ? LayerRenderer.pooledClass : (LayerRenderer.pooledClass = classForName(xorDecode(""))));
    /**
     * Owned: load stores the caller's NodeData here, and clearState or recycle deletes it. A
     * non-null value is what hasData and the throwing getters test.
     */
    private NodeData data = null;
    private PooledHashMap imageMap = null;
    /**
     * Fallback drawable: the first texture load resolved, or whatever selectKey last chose.
     * getRenderer returns it for unknown keys. It stays null when imagePaths is empty.
     */
    private Drawable firstImage = null;
    private PooledHashMap tileMap = null;
    public float originX;
    public float originY;
    /**
     * Copied from NodeData.layer, not NodeData.columnCount, which getColumnCount reads instead.
     * createSnapshot passes this value to setLayer.
     */
    public int columnCount;
    public boolean dirty;
    public int zOrder;
    public float alpha;
    public float rotation;
    /**
     * Duplicated names gathered by addNodes (and, for removedNodes, removeNodes). They accumulate
     * across calls until clearState or recycle deletes them with deleteAll.
     */
    public PooledArrayList2 addedNodes = null;
    public PooledArrayList2 removedNodes = null;
    /**
     * Set by load only when tileMap has an entry for TextLabel.SHARED_TEXT; clearState deletes it.
     */
    public TextBuffer currentKey = null;
    private PooledArrayList2 subLayers = null;
    private PooledArrayList2 freeRenderers = null;
    private static Class pooledClass;

    /**
     * Takes ownership of nodeData and rebuilds all state from it. It throws if imagePaths is null,
     * or if the scene has no texture for a mapped path. In both cases clearState has already run
     * and data already points at nodeData, so the layer is left partly loaded.
     */
    public void load(SceneBase scene, NodeData nodeData) {
        // Clearing first detaches sublayers, lifts the suppression on the old drawables and
        // deletes the previous NodeData. Without it the old drawables would stay suppressed and
        // stale entries would remain in the maps.
        clearState(scene);
        this.data = nodeData;
        if (nodeData.imagePaths != null) {
            Poolable iterkeys = nodeData.imagePaths.keys();
            while (iterkeys.isInUse()) {
                TextBuffer key = (TextBuffer) iterkeys.getValue();
                TextBuffer mapped = nodeData.imagePaths.lookup(key);
                // The node's zOrder is passed along with the mapped path. A null result aborts the
                // whole load, with the path in the exception message.
                Drawable drawable = scene.getTexture(mapped, nodeData.zOrder);
                if (drawable != null) {
                    drawable.setSuppressed(nodeData.suppressed);
                    // Iteration order decides which texture becomes the default: if key a is
                    // visited before key b, a's drawable is the fallback.
                    if (this.firstImage == null) {
                        this.firstImage = drawable;
                    }
                    // Image keys are duplicated before being handed to imageMap; clearState later
                    // empties this map with deleteAllKeys.
                    this.imageMap.remove(key.duplicate(), drawable);
                } else {
                    throw new RuntimeException(new StringBuffer(xorDecode("")).append(mapped).toString());
                }
            }
            iterkeys.delete();
            Poolable iterkeys2 = nodeData.tiles.keys();
            while (iterkeys2.isInUse()) {
                TextBuffer tileKey = (TextBuffer) iterkeys2.getValue();
                // Tile keys go in without duplication, unlike image keys, and clearState empties
                // tileMap with plain clear.
                this.tileMap.remove(tileKey, (GlyphMetrics) nodeData.tiles.lookup(tileKey));
            }
            iterkeys2.delete();
            this.originX = nodeData.originX;
            this.originY = nodeData.originY;
            this.columnCount = nodeData.layer;
            this.zOrder = nodeData.zOrder;
            this.alpha = nodeData.alpha;
            this.rotation = nodeData.rotation;
            if (this.tileMap.get(TextLabel.SHARED_TEXT) != null) {
                this.currentKey = TextLabel.SHARED_TEXT.duplicate();
            }
            // addNodes and removeNodes each refresh sublayers themselves, and updateChildren
            // refreshes them once more after renderers are preallocated.
            if (nodeData.addedNodes != null) {
                addNodes(scene, nodeData.addedNodes);
            }
            if (nodeData.removedNodes != null) {
                removeNodes(scene, nodeData.removedNodes);
            }
            // Must run after data is assigned, since it reads data.fixedPool and the pool
            // dimensions.
            preallocateRenderers(scene);
            updateChildren(scene);
            return;
        }
        // Reached only when imagePaths is null.
        throw new RuntimeException(new StringBuffer(xorDecode("")).append(nodeData).toString());
    }

    /**
     * Undoes load without returning the instance to the pool. originX, originY and zOrder are not
     * reset here: load overwrites them, and reuse starts the origin at 1.0.
     */
    public void clearState(SceneBase scene) {
        detachChildren(scene);
        this.firstImage = null;
        Poolable iterkeys = this.imageMap.iterator();
        while (iterkeys.isInUse()) {
            TextBuffer key = (TextBuffer) iterkeys.getValue();
            Drawable drawable = (Drawable) this.imageMap.get(key);
            if (drawable != null) {
                // Clears the suppression load applied from NodeData before the map lets go of the
                // drawable.
                drawable.setSuppressed(false);
            }
        }
        iterkeys.delete();
        this.imageMap.deleteAllKeys();
        this.tileMap.clear();
        this.columnCount = 0;
        this.dirty = false;
        this.alpha = 1.0f;
        this.rotation = 0.0f;
        this.addedNodes.deleteAll();
        this.removedNodes.deleteAll();
        if (this.currentKey != null) {
            this.currentKey.delete();
            this.currentKey = null;
        }
        if (this.data != null) {
            this.data.delete();
            this.data = null;
        }
    }

    public boolean hasData() {
        return this.data != null;
    }

    /**
     * Uniform form of setOrigin: a level of 2 sets both originX and originY to 2.
     */
    public void setScale(SceneBase scene, float level) {
        setOrigin(scene, level, level);
    }

    public void setOrigin(SceneBase scene, float x, float y) {
        // Exact float comparison, so sublayers are refreshed only when a coordinate actually
        // changes; repeating the same values does no layout work.
        if (this.originX != x || this.originY != y) {
            this.originX = x;
            this.originY = y;
            updateChildren(scene);
        }
    }

    /**
     * Makes the drawable stored under key the new fallback and refreshes sublayers. A null or
     * unknown key returns false and changes nothing. currentKey is left as it was.
     */
    public boolean selectKey(SceneBase scene, TextBuffer key) {
        if (key == null) {
            return false;
        }
        Drawable drawable = (Drawable) this.imageMap.get(key);
        if (drawable == null) {
            return false;
        }
        this.firstImage = drawable;
        updateChildren(scene);
        return true;
    }

    public TextBuffer getCurrentKey() {
        return this.currentKey;
    }

    /**
     * Appends a duplicate of each name rather than replacing the list, then refreshes sublayers.
     * createSnapshot forwards the whole list as required tags.
     */
    public void addNodes(SceneBase scene, ItemList sprite) {
        Poolable iterator = sprite.iterator();
        while (iterator.isInUse()) {
            this.addedNodes.add(((TextBuffer) iterator.getValue()).duplicate());
        }
        iterator.delete();
        updateChildren(scene);
    }

    /**
     * Same as addNodes but for removedNodes, which createSnapshot forwards as excluded tags.
     */
    public void removeNodes(SceneBase scene, ItemList sprite) {
        Poolable iterator = sprite.iterator();
        while (iterator.isInUse()) {
            this.removedNodes.add(((TextBuffer) iterator.getValue()).duplicate());
        }
        iterator.delete();
        updateChildren(scene);
    }

    Drawable getFirstImage() {
        if (hasData()) {
            return this.firstImage;
        }
        throw new RuntimeException(xorDecode(""));
    }

    /**
     * Per-key lookup that falls back to firstImage, so a key with no texture draws with the
     * default. That fallback is null when no images were loaded.
     */
    Drawable getRenderer(TextBuffer key) {
        if (hasData()) {
            Drawable found = (Drawable) this.imageMap.get(key);
            if (found != null) {
                return found;
            }
            return this.firstImage;
        }
        throw new RuntimeException(xorDecode(""));
    }

    /**
     * These getters read straight from the loaded NodeData and throw when none is loaded. They do
     * not reflect changes made through setOrigin or the public fields.
     */
    public int getWidth() {
        if (hasData()) {
            return this.data.width;
        }
        throw new RuntimeException(xorDecode(""));
    }

    public int getHeight() {
        if (hasData()) {
            return this.data.height;
        }
        throw new RuntimeException(xorDecode(""));
    }

    public int getRowCount() {
        if (hasData()) {
            return this.data.rowCount;
        }
        throw new RuntimeException(xorDecode(""));
    }

    /**
     * Returns data.columnCount, which can differ from the columnCount field copied from
     * data.layer.
     */
    public int getColumnCount() {
        if (hasData()) {
            return this.data.columnCount;
        }
        throw new RuntimeException(xorDecode(""));
    }

    public int getTileSize() {
        if (hasData()) {
            return this.data.tileSize;
        }
        throw new RuntimeException(xorDecode(""));
    }

    public float getOriginX() {
        return this.originX;
    }

    public float getOriginY() {
        return this.originY;
    }

    GlyphMetrics getTile(TextBuffer key) {
        if (hasData()) {
            return (GlyphMetrics) this.tileMap.get(key);
        }
        throw new RuntimeException(xorDecode(""));
    }

    public int getFlags() {
        return this.data.flags;
    }

    /**
     * Builds a pooled TextLabel parented to this layer from its current settings. A negative
     * zOrder means no shadow colour, so clearShadow is called instead of setShadowColor. The tag
     * lists are passed only when non-empty, each through a fresh iterator deleted right after use.
     * Pair every call with releaseSnapshot.
     */
    public TextLabel createSnapshot(SceneBase scene) {
        TextLabel label = TextLabel.obtain();
        label.setParent(scene, this);
        label.setLayer(scene, this.columnCount);
        if (this.zOrder >= 0) {
            label.setShadowColor(scene, this.zOrder);
        } else {
            label.clearShadow(scene);
        }
        label.setShadowOffset(scene, this.alpha, this.rotation);
        if (!this.addedNodes.isEmpty()) {
            Poolable iterOnce = this.addedNodes.iterator();
            label.addRequiredTags(scene, iterOnce);
            iterOnce.delete();
        }
        if (!this.removedNodes.isEmpty()) {
            Poolable iterOnce2 = this.removedNodes.iterator();
            label.addExcludedTags(scene, iterOnce2);
            iterOnce2.delete();
        }
        return label;
    }

    /**
     * Reverses createSnapshot by clearing the text and detaching the label from its parent, then
     * deletes it. The label must not be used afterwards.
     */
    public void releaseSnapshot(SceneBase scene, TextLabel tile) {
        tile.clearText(scene);
        tile.removeFromParent(scene);
        tile.delete();
    }

    /**
     * Registers a sublayer for layout refreshes. Registering the same label twice throws.
     */
    void addSubLayer(TextLabel layer) {
        if (this.subLayers.contains(layer)) {
            throw new RuntimeException(new StringBuffer(xorDecode("")).append(layer).toString());
        }
        this.subLayers.add(layer);
    }

    /**
     * Unregisters the sublayer and throws if it was not registered, so each addSubLayer needs
     * exactly one matching call here.
     */
    void requireSubLayer(TextLabel layer) {
        if (!this.subLayers.remove(layer)) {
            throw new RuntimeException(new StringBuffer(xorDecode("")).append(layer).toString());
        }
    }

    /**
     * Unlinks every sublayer's layout and hands all spare rects back to the renderer. The
     * sublayers stay registered in subLayers.
     */
    public void detachChildren(SceneBase scene) {
        Poolable iterator = this.subLayers.iterator();
        while (iterator.isInUse()) {
            ((TextLabel) iterator.getValue()).unlinkLayout(scene);
        }
        iterator.delete();
        releaseRenderers(scene);
    }

    /**
     * Asks every registered sublayer to recompute its layout. It is called after any change to
     * origin, selection or tag lists.
     */
    public void updateChildren(SceneBase scene) {
        Poolable iterator = this.subLayers.iterator();
        while (iterator.isInUse()) {
            ((TextLabel) iterator.getValue()).refreshLayout(scene);
        }
        iterator.delete();
    }

    /**
     * Runs only for NodeData with fixedPool set, replacing the spare rects with up to poolSize new
     * ones of poolWidth by poolHeight, each created suppressed. A zero or negative dimension
     * leaves the pool empty. Creation stops at the first failure and keeps the rects made so far:
     * poolSize 4 with the third failing leaves two.
     */
    private void preallocateRenderers(SceneBase scene) {
        if (this.data.fixedPool) {
            releaseRenderers(scene);
            if (this.data.poolWidth > 0 && this.data.poolHeight > 0) {
                Scene renderer = scene.getRenderer();
                for (int i = 0; i < this.data.poolSize; i++) {
                    Drawable drawable = null;
                    try {
                        drawable = renderer.createRect(this.data.poolWidth, this.data.poolHeight);
                        drawable.setSuppressed(true);
                    } catch (Throwable t) {
                        return;
                    }
                    if (drawable == null) {
                        return;
                    }
                    this.freeRenderers.add(drawable);
                }
            }
        }
    }

    // Uses a layered rect when only a start frame is given and the scene allows it; otherwise reuses or grows a pooled one.
    Drawable acquireRenderer(SceneBase scene, int width, int height, int channel, int startFrame) {
        Drawable drawable = null;
        Scene renderer = scene.getRenderer();
        // The pooled path is taken whenever there is no start frame, a channel is given, or the
        // scene asks for pooled renderers. Only startFrame >= 0 with channel < 0 on a non-pooling
        // scene reaches the layered branch.
        if (startFrame < 0 || channel >= 0 || scene.usesPooledRenderers()) {
            Drawable candidate = null;
            Poolable iter = this.freeRenderers.iterator();
            while (iter.isInUse()) {
                candidate = (Drawable) iter.getValue();
                // First fit, not best fit: the first spare rect at least as wide and as tall is
                // taken, even if it is much larger.
                if (candidate.getWidth() >= width && candidate.getHeight() >= height) {
                    drawable = candidate;
                    iter.reset();
                    break;
                }
            }
            iter.delete();
            if (drawable == null) {
                // A fixed pool never grows, so the caller gets null when no spare rect fits.
                if (this.data.fixedPool) {
                    return null;
                }
                // Growth replaces the last spare rect. The request is widened to that rect's size
                // where it is bigger, then both sides get 20% headroom through integer division.
                // Asking for 100x50 with a last spare of 80x90 gives 100x90, then 120x108.
                Drawable largest = null;
                if (!this.freeRenderers.isEmpty()) {
                    largest = (Drawable) this.freeRenderers.removeLast();
                    if (largest.getWidth() > width) {
                        width = largest.getWidth();
                    }
                    if (largest.getHeight() > height) {
                        height = largest.getHeight();
                    }
                }
                width = (width * 12) / 10;
                height = (height * 12) / 10;
                try {
                    if (largest != null) {
                        // The old rect leaves the renderer before the new one is created. If
                        // creation then throws, the old rect is already gone from both the list
                        // and the renderer, and null is returned.
                        renderer.removeBatch(largest);
                        largest = null;
                    }
                    drawable = renderer.createRect(width, height);
                    drawable.setSuppressed(true);
                } catch (Throwable t) {
                    return null;
                }
            }
            // onEvent gets the requested size for a reused rect but the grown size for a new one.
            // A channel takes precedence over a start frame.
            if (channel >= 0) {
                drawable.onEvent(0, 0, width, height, channel);
            } else if (startFrame >= 0) {
                drawable.setFrameOverride(startFrame);
                drawable.onEvent(0, 0, width, height, startFrame);
            }
            return drawable;
        }
        // Layered rects never enter freeRenderers, and any failure yields null.
        try {
            Drawable layered = renderer.createRectLayered(width, height, startFrame);
            layered.setSuppressed(true);
            return layered;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Appends the rect to the spare list without checking for duplicates or size. The scene
     * argument is not used.
     */
    void recycleRenderer(SceneBase scene, Drawable drawable) {
        this.freeRenderers.add(drawable);
    }

    /**
     * Removes every spare rect from the renderer and empties the list. Used before preallocation
     * and on detach.
     */
    private void releaseRenderers(SceneBase scene) {
        Scene renderer = scene.getRenderer();
        Poolable iter = this.freeRenderers.iterator();
        while (iter.isInUse()) {
            renderer.removeBatch((Drawable) iter.getValue());
        }
        iter.delete();
        this.freeRenderers.clear();
    }

    public static LayerRenderer obtain() {
        return (LayerRenderer) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Allocates the maps and lists that every other method dereferences without null checks, so it
     * has to run before load or clearState. The origin starts at 1.0 on both axes.
     */
    public void reuse() {
        this.tileMap = PooledHashMap.obtain();
        this.imageMap = PooledHashMap.obtain();
        this.subLayers = PooledArrayList2.obtain();
        this.originX = 1.0f;
        this.originY = 1.0f;
        this.columnCount = 0;
        this.dirty = false;
        this.alpha = 1.0f;
        this.rotation = 0.0f;
        this.addedNodes = PooledArrayList2.obtain();
        this.removedNodes = PooledArrayList2.obtain();
        this.freeRenderers = PooledArrayList2.obtain();
    }

    /**
     * Deletes the owned NodeData, the name duplicates inside addedNodes and removedNodes, and each
     * collection, nulling every field. The instance needs reuse again before further use.
     */
    public void recycle() {
        this.freeRenderers.delete();
        this.freeRenderers = null;
        if (this.data != null) {
            this.data.delete();
            this.data = null;
        }
        this.addedNodes.deleteAll();
        this.addedNodes.delete();
        this.addedNodes = null;
        this.removedNodes.deleteAll();
        this.removedNodes.delete();
        this.removedNodes = null;
        this.tileMap.delete();
        this.tileMap = null;
        this.firstImage = null;
        this.imageMap.delete();
        this.imageMap = null;
        this.subLayers.delete();
        this.subLayers = null;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked error so the method can be called
     * from a static field initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // XORs each char with a key cycling over five values.
    private static String xorDecode(String data) {
        // The loop alternates between a bounds check and XORing the character at pos. Each
        // character is handled once, in order, and the array becomes the returned String when pos
        // reaches the end.
        char[] decoded = data.toCharArray();
        int length = decoded.length;
        int pos = 0;
        // For strings longer than one character, the first pass only runs the bounds check.
        boolean advance = length > 1;
        while (true) {
            if (advance) {
                if (pos >= length) {
                    return new String(decoded);
                }
                advance = false;
                continue;
            }
            char[] arr = decoded;
            int index = pos;
            while (true) {
                char ch = arr[index];
                int key;
                // The key depends only on pos modulo 5. Since XOR is its own inverse, applying the
                // same keys again restores the input.
                switch (pos % 5) {
                    case 0:
                        key = 76;
                        break;
                    case 1:
                        key = 56;
                        break;
                    case 2:
                        key = 42;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 125;
                        break;
                }
                arr[index] = (char) (ch ^ key);
                pos++;
                // Setting advance sends control back to the bounds check before the next
                // character.
                if (length != 0) {
                    advance = true;
                    break;
                }
                arr = decoded;
                index = length;
            }
        }
    }
}
