/*
 * Pooled scene that keeps two lists from its RendererFactory: render nodes sorted by descending
 * layer and render layers sorted by descending z-order. Nodes and layers report changes back
 * through onChanged and applyObjectClip, which grow a dirty region clamped to the frame bounds.
 * render runs one frame in fixed order: it prepares everything or resolves overlaps, flushes,
 * paints the dirty region, presents, then clears the per-frame flags. A paused flag guarded by the
 * object's monitor lets awaitIdle block while a frame is drawn. reuse allocates the lists and
 * bounds, and recycle returns them.
 */
package neat.system.graphics.renderer;

import java.awt.Image;
import java.io.InvalidObjectException;

import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;
import neat.system.Actor;
import neat.system.InputValidatable;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.applet.AppletHost2;
import neat.system.graphics.AbstractPosition;
import neat.system.message.Message;

public class Scene extends Actor implements InputValidatable, RenderObserver, LayerOwner, Recyclable {
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final TextBuffer firstKey = TextBuffer.obtainFrom(decrypt(""));
    /**
     * Like firstKey, this key is built during class initialization, before pool and poolKey.
     */
    public static final TextBuffer secondKey = TextBuffer.obtainFrom(decrypt(""));
    public static final TextBuffer thirdKey = TextBuffer.obtainFrom(decrypt(""));
    private static PooledInstanceFactory pool = new PooledInstanceFactory(Scene.loadedClass != null ? Scene.loadedClass : (Scene.loadedClass = loadClass(decrypt(""))));
    /**
     * Reuses the Class cached by pool's initializer just above, so poolKey and the pool refer to
     * the same Class.
     */
    public static final Object poolKey = Scene.loadedClass != null ? Scene.loadedClass : (Scene.loadedClass = loadClass(decrypt("")));
    /**
     * Owned by this scene: setSurface and recycle delete the surface they replace.
     */
    private AbstractPosition surface = null;
    private PooledArrayList2 objects;
    private PooledArrayList2 nodes;
    private PooledArrayList2 spareList;
    /**
     * Set to the frame's size by setSize; the bounds object itself comes from reuse.
     */
    private Bounds viewport;
    /**
     * Area to repaint in the next frame; onChanged and applyObjectClip grow it and finishFrame
     * empties it.
     */
    private Bounds dirtyRegion;
    private boolean busy;
    /**
     * Null after reuse until setSize runs; onChanged, applyObjectClip and applyClip read its
     * bounds.
     */
    private Drawable frame;
    private RendererFactory factory;
    /**
     * Guarded by this object's monitor; true while render is drawing so awaitIdle can wait.
     */
    private boolean paused;
    private int minLayer;
    private int maxLayer;
    private transient RendererFactory cachedFactory = null;
    private static Class loadedClass;

    /**
     * Besides storing the frame and sizing the viewport, each call creates one more node through
     * createNode.
     */
    public void setSize(Drawable frame) {
        this.frame = frame;
        final int width = frame.getWidth();
        final int height = frame.getHeight();
        this.viewport.set(0, 0, width, height);
        this.createNode();
    }

    public void setSurface(final AbstractPosition surface) {
        if (this.surface != null) {
            this.surface.delete();
        }
        this.surface = surface;
    }

    public AbstractPosition getSurface() {
        return this.surface;
    }

    /**
     * The node is added before sortNode runs because sortNode throws for a node that is not in the
     * list.
     */
    public RenderObject createNode() {
        final RenderObject state = this.factory.getState();
        this.nodes.add(state);
        state.attachObserver(this);
        // Display area and bounds both start at the factory's full size, for example 0,0,640,480
        // on a 640 by 480 factory.
        state.setDisplayArea(0, 0, this.getWidth(), this.getHeight());
        state.setBounds(0, 0, this.getWidth(), this.getHeight());
        this.sortNode(state);
        state.setVisible(true);
        return state;
    }

    /**
     * Refuses to remove the root node or a node this scene does not hold; otherwise it hides and
     * detaches the node before handing it back to the factory.
     */
    public void removeNode(final RenderObject renderObject) {
        if (this.getRootNode() == renderObject) {
            throw new RuntimeException(decrypt("") + decrypt(""));
        }
        if (!this.nodes.contains(renderObject)) {
            throw new RuntimeException(decrypt("") + decrypt(""));
        }
        renderObject.setVisible(false);
        renderObject.detachObserver();
        this.nodes.remove(renderObject);
        this.factory.setState(renderObject);
    }

    public RenderLayer createObject() {
        final RenderLayer overlay = this.factory.getOverlay();
        this.objects.add(overlay);
        overlay.setOwner(this);
        this.sortObject(overlay);
        return overlay;
    }

    /**
     * Disables the layer and drops its drawable and owner before the layer leaves the list and
     * goes back to the factory.
     */
    public void removeObject(final RenderLayer renderLayer) {
        renderLayer.setEnabled(false);
        if (renderLayer.getDrawable() != null) {
            renderLayer.clearDrawable();
        }
        renderLayer.clearOwner();
        this.objects.remove(renderLayer);
        this.factory.setOverlay(renderLayer);
    }

    public Drawable createBatch() {
        return this.factory.getRootItem();
    }

    public Drawable loadTexture(final TextBuffer textBuffer, final int n) {
        // The sprite is built against the AppletHost2 resolved from this actor's context, then the
        // factory wraps it as a Drawable.
        final RenderSprite create = RenderSprite.create((AppletHost2)this.resolve(AppletHost2.contextKey), textBuffer, n);
        return this.factory.createItem(create);
    }

    public Drawable loadTextureFlagged(final TextBuffer textBuffer, final int n, final boolean b) {
        final RenderSprite looping = RenderSprite.createLooping((AppletHost2)this.resolve(AppletHost2.contextKey), textBuffer, n, b);
        return this.factory.createItem(looping);
    }

    public void addBatch(final Drawable drawable) {
        this.factory.addItem(drawable);
    }

    public Drawable createRect(final int n, final int n2) {
        return this.factory.createItemAt(n, n2);
    }

    public Drawable createRectLayered(final int n, final int n2, final int n3) {
        return this.factory.createItemAt(n, n2, n3);
    }

    /**
     * Same sprite as loadTexture, but it is handed to factory.createItemCopy instead of
     * createItem.
     */
    public Drawable loadSecondaryTexture(final TextBuffer textBuffer, final int n) {
        final RenderSprite create = RenderSprite.create((AppletHost2)this.resolve(AppletHost2.contextKey), textBuffer, n);
        return this.factory.createItemCopy(create);
    }

    public void removeBatch(final Drawable drawable) {
        this.factory.removeItem(drawable);
    }

    public int getWidth() {
        return this.factory.getWidth();
    }

    public int getHeight() {
        return this.factory.getHeight();
    }

    /**
     * Returns whatever node is first; because sortNode keeps descending layer order, this is a
     * node with the highest layer.
     */
    public RenderObject getRootNode() {
        return (RenderObject)this.nodes.get(0);
    }

    /**
     * applyClip draws only layers whose z-order lies in this inclusive range.
     */
    public void setLayerRange(final int minLayer, final int maxLayer) {
        this.minLayer = minLayer;
        this.maxLayer = maxLayer;
    }

    public void resetLayerRange() {
        this.minLayer = 0;
        // Any z-order from 0 to 100000000 is drawn; negative z-orders fall outside the range.
        this.maxLayer = 100000000;
    }

    public void fillRect(final int x, final int y, final int n, final int n2) {
        // Changes only the root node's display area; nothing is drawn here.
        this.getRootNode().setDisplayArea(x, y, n, n2);
    }

    public void setClipping(final boolean enabled) {
        this.factory.setEnabled(enabled);
    }

    public boolean isClipping() {
        return this.factory.isEnabled();
    }

    public void onChanged(final RenderObject renderObject) {
        // State 1 means the node's layer may have changed, so its place in the sorted list is
        // updated first.
        if (renderObject.hasState(1)) {
            this.sortNode(renderObject);
        }
        this.dirtyRegion.union(renderObject.getClip());
        // Clamping to the frame keeps the dirty region on screen; a clip at 600,0 to 700,100 on a
        // 640 wide frame ends up at 600,0 to 640,100.
        this.dirtyRegion.intersect(this.frame.getBounds());
    }

    public void applyObjectClip(final RenderLayer renderLayer) {
        // Event 1 means the layer's z-order may have changed, so it is re-sorted first.
        if (renderLayer.isEvent(1)) {
            this.sortObject(renderLayer);
        }
        // A disabled layer still adds to the dirty region when its event type is 2.
        if (!renderLayer.isEnabled() && renderLayer.eventType != 2) {
            return;
        }
        // Temporary area made of the layer's current size plus any saved earlier bounds, so nodes
        // are clipped to both where the layer is and where it was.
        final Bounds obtain = Bounds.obtain();
        obtain.copyFrom(renderLayer.getSize());
        if (renderLayer.hasSavedBounds()) {
            this.dirtyRegion.union(renderLayer.getSavedBounds());
            obtain.union(renderLayer.getSavedBounds());
        }
        this.dirtyRegion.union(renderLayer.getSize());
        // A change that lies fully off the frame is dropped: the whole dirty region is cleared and
        // the temporary bounds are released before returning.
        if (!this.dirtyRegion.intersects(this.frame.getBounds())) {
            this.dirtyRegion.clear();
            obtain.delete();
            return;
        }
        this.dirtyRegion.intersect(this.frame.getBounds());
        final Poolable iterator = this.nodes.iterator();
        while (iterator.isInUse()) {
            final RenderObject renderObject = (RenderObject)iterator.getValue();
            // Only nodes whose bounds the layer contains are clipped to the combined area.
            if (renderLayer.contains(renderObject.getBounds())) {
                renderObject.clipTo(obtain);
            }
        }
        obtain.delete();
        iterator.delete();
        Poolable valueIterator = null;
    }

    // Moves the layer within the list so that the list stays ordered by descending z-order.
    private void sortObject(final RenderLayer renderLayer) {
        // One insertion step that treats the rest of the list as already sorted; lists of 0 or 1
        // entries need no work, and a layer missing from the list throws. With z-orders [5,3,8],
        // the 8 at index 2 shifts past 3 and then 5, giving [8,5,3].
        if (this.objects.count() > 1) {
            int indexOf = this.objects.indexOf(renderLayer);
            if (indexOf < 0) {
                throw new RuntimeException(decrypt(""));
            }
            boolean b = false;
            if (indexOf > 0) {
                RenderLayer set = (RenderLayer)this.objects.get(indexOf - 1);
                if (set.getZOrder() < renderLayer.getZOrder()) {
                    do {
                        this.objects.set(indexOf, set);
                        --indexOf;
                        if (indexOf <= 0) {
                            break;
                        }
                        set = (RenderLayer)this.objects.get(indexOf - 1);
                    } while (set.getZOrder() < renderLayer.getZOrder());
                    this.objects.set(indexOf, renderLayer);
                    b = true;
                }
            }
            // The layer is moved toward the back only when it did not move toward the front.
            if (b || indexOf >= this.objects.count() - 1) {
                return;
            }
            RenderLayer set2 = (RenderLayer)this.objects.get(indexOf + 1);
            if (set2.getZOrder() > renderLayer.getZOrder()) {
                do {
                    this.objects.set(indexOf, set2);
                    ++indexOf;
                    if (indexOf >= this.objects.count() - 1) {
                        break;
                    }
                    set2 = (RenderLayer)this.objects.get(indexOf + 1);
                } while (set2.getZOrder() > renderLayer.getZOrder());
                this.objects.set(indexOf, renderLayer);
            }
        }
    }

    // Moves the node within the list so that the list stays ordered by descending layer.
    private void sortNode(final RenderObject renderObject) {
        // Same single insertion step as sortObject, keyed on getLayer; with layers [2,9,7], the 2
        // at index 0 shifts past 9 and 7, giving [9,7,2].
        if (this.nodes.count() > 1) {
            int indexOf = this.nodes.indexOf(renderObject);
            if (indexOf < 0) {
                throw new RuntimeException(decrypt(""));
            }
            boolean b = false;
            if (indexOf > 0) {
                RenderObject set = (RenderObject)this.nodes.get(indexOf - 1);
                if (set.getLayer() < renderObject.getLayer()) {
                    do {
                        this.nodes.set(indexOf, set);
                        --indexOf;
                        if (indexOf <= 0) {
                            break;
                        }
                        set = (RenderObject)this.nodes.get(indexOf - 1);
                    } while (set.getLayer() < renderObject.getLayer());
                    this.nodes.set(indexOf, renderObject);
                    b = true;
                }
            }
            // A node that already moved toward the front, or that sits last, is finished.
            if (b || indexOf >= this.nodes.count() - 1) {
                return;
            }
            RenderObject set2 = (RenderObject)this.nodes.get(indexOf + 1);
            if (set2.getLayer() > renderObject.getLayer()) {
                do {
                    this.nodes.set(indexOf, set2);
                    ++indexOf;
                    if (indexOf >= this.nodes.count() - 1) {
                        break;
                    }
                    set2 = (RenderObject)this.nodes.get(indexOf + 1);
                } while (set2.getLayer() > renderObject.getLayer());
                this.nodes.set(indexOf, renderObject);
            }
        }
    }

    /**
     * Waits at most once; it returns after the next notify from render, and an interrupt ends the
     * wait without being passed on.
     */
    public void awaitIdle() {
        synchronized (this) {
            if (this.paused) {
                try {
                    this.wait();
                }
                catch (InterruptedException ex) {}
            }
        }
    }

    public void render() {
        // A scene whose root node has no parent draws nothing and leaves paused untouched.
        if (this.getRootNode().getParent() == null) {
            return;
        }
        synchronized (this) {
            this.paused = true;
        }
        // When the factory reports ready, every layer and node is prepared; otherwise only clip
        // overlaps are resolved.
        if (this.factory.isReady()) {
            this.prepareAll();
        }
        else {
            this.resolveOverlaps();
        }
        // The order matters: flush, then paint into the frame, then present, then clear the
        // per-frame flags.
        this.factory.flush();
        this.applyClip();
        this.factory.present();
        this.finishFrame();
        this.busy = false;
        synchronized (this) {
            // notify wakes one thread blocked in awaitIdle.
            this.paused = false;
            this.notify();
        }
    }

    /**
     * Marks the scene busy until render ends, then sends event 3 to each enabled layer that is not
     * yet pending. It also resets the clip of each node that is not queued and notifies it with 3.
     */
    public void prepareAll() {
        this.busy = true;
        final Poolable iterator = this.objects.iterator();
        while (iterator.isInUse()) {
            final RenderLayer renderLayer = (RenderLayer)iterator.getValue();
            if (!renderLayer.isPending() && renderLayer.isEnabled()) {
                renderLayer.dispatchEvent(3);
            }
        }
        iterator.delete();
        Poolable valueIterator = null;
        final Poolable iterator2 = this.nodes.iterator();
        while (iterator2.isInUse()) {
            final RenderObject renderObject = (RenderObject)iterator2.getValue();
            if (!renderObject.isQueued()) {
                renderObject.resetClip();
                renderObject.notifyChange(3);
            }
        }
        iterator2.delete();
        Poolable valueIterator2 = null;
    }

    // Spreads clip regions to lower nodes and overlapping layers until nothing changes any more.
    private void resolveOverlaps() {
        boolean b;
        do {
            b = false;
            final Poolable iterator = this.nodes.iterator();
            while (iterator.isInUse()) {
                final RenderObject renderObject = (RenderObject)iterator.getValue();
                if (renderObject.hasClip()) {
                    final Bounds clip = renderObject.getClip();
                    final Bounds obtain = Bounds.obtain();
                    final Poolable iterator2 = this.nodes.iterator();
                    while (iterator2.isInUse()) {
                        final RenderObject renderObject2 = (RenderObject)iterator2.getValue();
                        if (renderObject != renderObject2 && renderObject.getLayer() >= renderObject2.getLayer() && renderObject2.isWithin(clip)) {
                            if (renderObject2.hasClip()) {
                                obtain.copyFrom(renderObject2.getClip());
                                renderObject2.clipTo(clip);
                                // A copy of the old clip is compared after clipTo, so a node whose
                                // clip already covered the area does not force another pass.
                                if (obtain.equals(renderObject2.getClip())) {
                                    continue;
                                }
                                b = true;
                            }
                            else {
                                renderObject2.clipTo(clip);
                                b = true;
                            }
                        }
                    }
                    iterator2.delete();
                    Poolable valueIterator = null;
                    obtain.delete();
                    final Poolable iterator3 = this.objects.iterator();
                    while (iterator3.isInUse()) {
                        final RenderLayer renderLayer = (RenderLayer)iterator3.getValue();
                        if (!renderLayer.isPending() && renderLayer.contains(renderObject.getBounds()) && renderLayer.contains(clip)) {
                            renderLayer.dispatchEvent(5);
                            b = true;
                        }
                    }
                    iterator3.delete();
                    Poolable valueIterator2 = null;
                }
            }
            iterator.delete();
            Poolable valueIterator3 = null;
        } while (b);
    }

    /**
     * For each visible node in descending layer order, the dirty region is painted first. Then
     * each pending layer with an in-range z-order that needs redrawing for that node is drawn in.
     * Last, the node repaints the dirty region.
     */
    private void applyClip() {
        if (!this.dirtyRegion.isSet()) {
            return;
        }
        final Bounds obtain = Bounds.obtain();
        final Poolable iterator = this.nodes.iterator();
        while (iterator.isInUse()) {
            final RenderObject renderObject = (RenderObject)iterator.getValue();
            if (!renderObject.isVisible()) {
                continue;
            }
            renderObject.paint(this.frame, this.dirtyRegion);
            final Poolable iterator2 = this.objects.iterator();
            while (iterator2.isInUse()) {
                final RenderLayer renderLayer = (RenderLayer)iterator2.getValue();
                if (!renderLayer.isPending()) {
                    continue;
                }
                final int zOrder = renderLayer.getZOrder();
                if (zOrder < this.minLayer || zOrder > this.maxLayer || !renderLayer.needsRedraw(renderObject)) {
                    continue;
                }
                renderObject.drawInto(renderLayer);
            }
            iterator2.delete();
            Poolable valueIterator = null;
            renderObject.repaint(this.frame, this.dirtyRegion);
        }
        iterator.delete();
        Poolable valueIterator2 = null;
        obtain.delete();
    }

    /**
     * Clears the queued, clip and pending marks and the dirty region, so the next frame starts
     * with nothing carried over.
     */
    private void finishFrame() {
        final Poolable iterator = this.nodes.iterator();
        while (iterator.isInUse()) {
            final RenderObject renderObject = (RenderObject)iterator.getValue();
            if (renderObject.isQueued()) {
                renderObject.clearQueued();
            }
            if (renderObject.hasClip()) {
                renderObject.clearClip();
            }
        }
        iterator.delete();
        Poolable valueIterator = null;
        final Poolable iterator2 = this.objects.iterator();
        while (iterator2.isInUse()) {
            final RenderLayer renderLayer = (RenderLayer)iterator2.getValue();
            if (renderLayer.isPending()) {
                renderLayer.clearPending();
            }
        }
        iterator2.delete();
        Poolable valueIterator2 = null;
        this.dirtyRegion.clear();
    }

    public AppletHost2 getTextureSet() {
        return (AppletHost2)this.resolve(AppletHost2.contextKey);
    }

    public Painter getPalette() {
        return this.factory.getPainter();
    }

    public RenderContext getFontSet() {
        return this.factory.getTextureCache();
    }

    /**
     * Each createBitmap overload passes its arguments to the matching factory.loadTexture;
     * releaseBitmap gives the result back through deleteTexture.
     */
    public SourceInfo createBitmap(final Image image, final int n, final int n2, final int n3) {
        return this.factory.loadTexture(image, n, n2, n3);
    }

    public SourceInfo createBitmap(final byte[] array, final int n, final int n2, final int n3, final int n4) {
        return this.factory.loadTexture(array, n, n2, n3, n4);
    }

    public SourceInfo createBitmap(final TextBuffer textBuffer, final byte[] array, final int n, final int n2) {
        return this.factory.loadTexture(textBuffer, array, n, n2);
    }

    public SourceInfo createBitmap(final byte[] array, final int n) {
        return this.factory.loadTexture(array, n);
    }

    public SourceInfo createBitmap(final Object source) {
        return this.factory.loadTexture(source);
    }

    public void releaseBitmap(final SourceInfo bitmap) {
        this.factory.deleteTexture(bitmap);
    }

    /**
     * Forwards to factory.setClearColor; unregisterKey, resolveKey and mapKey also forward, to
     * setFogColor, blendColor and copyColor.
     */
    public void registerKey(final TextBuffer textBuffer) {
        this.factory.setClearColor(textBuffer);
    }

    public void unregisterKey(final TextBuffer textBuffer) {
        this.factory.setFogColor(textBuffer);
    }

    public TextBuffer resolveKey(final TextBuffer textBuffer) {
        return this.factory.blendColor(textBuffer);
    }

    public void mapKey(final TextBuffer key, final TextBuffer value) {
        this.factory.copyColor(key, value);
    }

    /**
     * Reports factory.isDirty(), which is not the isReady check that render uses.
     */
    public boolean isFactoryReady() {
        return this.factory.isDirty();
    }

    public void resetFactory() {
        this.factory.invalidate();
    }

    public void setFontSet(final RenderContext textureCache) {
        this.factory.setTextureCache(textureCache);
    }

    public void setPalette(final Painter painter) {
        this.factory.setPainter(painter);
    }

    /**
     * The factory is set before bindTo, so it is in place when the scene is bound to the actor
     * under poolKey.
     */
    public static Scene obtain(final Actor actor, final RendererFactory factory) {
        final Scene scene = (Scene)Scene.pool.acquire();
        scene.factory = factory;
        scene.bindTo(actor, Scene.poolKey);
        return scene;
    }

    @Override
    public void delete() {
        Scene.pool.release(this);
    }

    @Override
    public void reuse() {
        // Fresh lists and bounds are taken from their pools for each reuse; frame stays null until
        // setSize and the layer range goes back to 0..100000000.
        this.frame = null;
        this.objects = PooledArrayList2.obtain();
        this.nodes = PooledArrayList2.obtain();
        this.spareList = PooledArrayList2.obtain();
        this.viewport = Bounds.obtain();
        this.dirtyRegion = Bounds.obtain();
        this.resetLayerRange();
        super.reuse();
    }

    @Override
    public void recycle() {
        // Each owned resource is released only if present and then nulled, so a repeated recycle
        // skips what was already freed.
        if (this.surface != null) {
            this.surface.delete();
            this.surface = null;
        }
        if (this.nodes != null) {
            this.nodes.clear();
            this.nodes.delete();
            this.nodes = null;
        }
        if (this.objects != null) {
            this.objects.clear();
            this.objects.delete();
            this.objects = null;
        }
        if (this.frame != null) {
            this.frame.delete();
            this.frame = null;
        }
        if (this.viewport != null) {
            this.viewport.delete();
            this.viewport = null;
        }
        if (this.dirtyRegion != null) {
            this.dirtyRegion.delete();
            this.dirtyRegion = null;
        }
        super.recycle();
    }

    @Override
    public void validateObject() throws InvalidObjectException {
        // The factory is resolved again through the actor's Message under poolKey; cachedFactory
        // is transient, so default Java serialization does not write it.
        this.cachedFactory = (RendererFactory)((Message)this.resolve(Message.typeKey)).transform(Scene.poolKey);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, which propagates out of
     * static initialization.
     */
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Each character is XORed with one of five values picked by index modulo 5; index 6 gives 6 %
     * 5 = 1 and so the value 115.
     */
    private static String decrypt(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        boolean b = length > 1;
        int n = 0;
        while (true) {
            if (b) {
                if (n >= length) {
                    return new String(charArray);
                }
                b = false;
                continue;
            }
            int n2 = n;
            while (true) {
                charArray[n2] ^= switch (n % 5) {
                    case 0 -> 79;
                    case 1 -> 115;
                    case 2 -> 29;
                    case 3 -> 88;
                    default -> 115;
                };
                ++n;
                if (length != 0) {
                    b = true;
                    break;
                }
                n2 = length;
            }
        }
    }
}
