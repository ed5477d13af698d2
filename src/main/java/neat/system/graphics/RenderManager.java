/*
 * Fronts one Renderer backend, either the AWT software renderer or the DirectX renderer, and
 * forwards drawing, texture and color calls to it. Each handle it hands out is recorded in one of
 * four pooled lists, one per kind. The matching setter or remover accepts only a handle still in
 * its list and throws otherwise. pauseAll and resumeAll walk those lists to release and recreate
 * Activatable handles around backend-wide changes, and flush and present add DirectX-specific
 * rectangle and device-recovery steps. Instances are pooled: obtain binds the Actor, reuse creates
 * the lists and recycle returns them.
 */
package neat.system.graphics;

import java.awt.Graphics;
import java.awt.Image;

import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;
import neat.system.Actor;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.Painter;
import neat.system.graphics.renderer.RenderContext;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.graphics.renderer.RenderObject;
import neat.system.graphics.renderer.RenderSprite;
import neat.system.graphics.renderer.Renderer;
import neat.system.graphics.renderer.RendererFactory;
import neat.system.graphics.renderer.Scene;
import neat.system.graphics.renderer.SourceInfo;
import neat.system.wrapper.awt.AwtComponentService;
import neat.system.wrapper.directx.DirectXService;

/**
 * Implementation of RendererFactory interface which wraps graphical subsystem.
 */
public class RenderManager implements RendererFactory,Recyclable {
    /**
     * Null right after obtain until setBackend or setDirectX runs. Every delegating method except
     * paint dereferences it without a check.
     */
    private Renderer renderer;
    /**
     * Source of the Scene that getCanvas looks up.
     */
    private Actor provider;

    /**
     * clipList tracks getState results, handleList getRootItem and createItem results, objectList
     * getOverlay results and drawableList createItemAt and createItemCopy results. Each list is
     * null outside the span between reuse and recycle.
     */
    private PooledArrayList2 clipList, handleList, objectList, drawableList;
    /**
     * Counts presents during which the DirectX renderer reported lost graphics; present resets it
     * after handling a dirty frame.
     */
    private int frameCounter;

    Scene getCanvas() {
        // resumeAll checks this result for null before using it.
        return (Scene)provider.resolve(Scene.poolKey);
    }

    public void setBackend(final AwtComponentService component) {
        // The old renderer gets beginFrame(false) before it is dropped and the new one gets
        // beginFrame(true), so only one backend is active at a time; the tracked handle lists are
        // kept across the switch.
        if (renderer != null) {
            renderer.beginFrame(false);
            renderer = null;
        }
        renderer = new AwtRenderer(component,provider);
        renderer.beginFrame(true);
    }

    public void setDirectX(final DirectXService component) {
        // Same hand-over as setBackend: the old backend is ended before the DirectX one starts.
        if (renderer != null) {
            renderer.beginFrame(false);
            renderer = null;
        }
        final DirectXRenderer newRenderer = new DirectXRenderer(component,provider);
        renderer = newRenderer ;
        newRenderer.beginFrame(true);
    }

    public boolean isSoftware() { return (renderer instanceof AwtRenderer); }
    public boolean isDirectX() { return (renderer instanceof DirectXRenderer); }

    /**
     * Casts to AwtRenderer, so both this and getImage require the software backend and throw
     * ClassCastException under DirectX.
     */
    public boolean isReady2() { return ((AwtRenderer)renderer).isOffscreenDirty(); }

    public Image getImage() {
        return ((AwtRenderer)renderer).getOffscreenImage();
    }

    public void paint(
        final Graphics dc,
        final boolean clear)
    {
        if (dc == null) {
            return;
        }
        if (renderer == null) {
            return;
        }
        // Only the AWT backend copies its offscreen image into dc; with DirectX this method draws
        // nothing.
        if (renderer instanceof AwtRenderer) {
            ((AwtRenderer)renderer).drawOffscreen(dc,clear);
        }
    }

//********************************************
//  State separators
//********************************************

    public RenderObject getState() {
        // Each handle returned here is meant to be passed later to setState, which removes it from
        // clipList. Until then, flush and the pause and resume walks include it.
        final RenderObject handle = renderer.getState();
        clipList.add(handle);
        return handle;
    }

    public void setState(final RenderObject handle) {
        // A handle not found in clipList, such as one already restored or never issued, raises
        // RuntimeException before the renderer is touched.
        if (!clipList.remove(handle)) {
            throw new RuntimeException(new StringBuffer(decode("")).append(handle).toString());
        }
        renderer.setState(handle);
    }

//********************************************
//  Scene graph operations
//********************************************

    public Drawable getRootItem() {
        // getRootItem and createItem share handleList, so either kind of handle is accepted by
        // addItem.
        final Drawable handle = renderer.getRootItem();
        handleList.add(handle);
        return handle;
    }

    public Drawable createItem(final RenderSprite settings) {
        final Drawable handle = renderer.createItem(settings);
        handleList.add(handle);
        return handle;
    }

    public void addItem(final Drawable handle) {
        if (!handleList.remove(handle)) {
            throw new RuntimeException(new StringBuffer(decode("")).append(handle).toString());
        }
        renderer.addItem(handle);
    }

    public RenderLayer getOverlay() {
        final RenderLayer handle = renderer.getOverlay();
        objectList.add(handle);
        return handle;
    }

    public void setOverlay(final RenderLayer handle) {
        // Same guard as setState, applied to overlays in objectList.
        if (!objectList.remove(handle)) {
            throw new RuntimeException(new StringBuffer(decode("")).append(handle).toString());
        }
        renderer.setOverlay(handle);
    }

    public Drawable createItemAt(final int x,final int y) {
        final Drawable handle = renderer.createItemAt(x,y);
        // Both createItemAt overloads and createItemCopy record into drawableList, which is the
        // list removeItem checks.
        drawableList.add(handle);
        return handle;
    }

    public Drawable createItemAt(final int x,final int y,final int z) {
        final Drawable handle = renderer.createItemAt(x,y,z);
        drawableList.add(handle);
        return handle;
    }

    public Drawable createItemCopy(final RenderSprite handle) {
        final Drawable result = renderer.createItemCopy(handle);
        drawableList.add(result);
        return result;
    }

    public void removeItem(final Drawable handle) {
        // A handle not found in drawableList throws before the renderer removes anything.
        if (!drawableList.remove(handle)) {
            throw new RuntimeException(new StringBuffer(decode("")).append(handle).toString());
        }
        renderer.removeItem(handle);
    }

//********************************************
//  Main renderer operations
//********************************************

    public boolean isReady() {
        return renderer.isReady();
    }

    public void flush() {
        // hand the areas of visible states and enabled overlays to the DirectX renderer
        if (renderer instanceof DirectXRenderer) {
            ((DirectXRenderer)renderer).clearTransparentRect();
            // Bounds here is the imported renderer Bounds, since a single-type import shadows this
            // package's own Bounds. One instance is reused for every handle and handed back by
            // delete at the end.
            final Bounds area = Bounds.obtain();
            if (clipList != null)
                for (int i = 0; i < clipList.count(); ++i) {
                    final RenderObject handle = (RenderObject)clipList.get(i);
                    // Only visible states that also implement this package's Drawable report an
                    // area. That type is named in full because the import brings in the renderer
                    // Drawable.
                    if (!handle.isVisible() || !(handle instanceof neat.system.graphics.Drawable)) {
                        continue;
                    }
                    ((neat.system.graphics.Drawable)handle).draw(area);
                    // An unset area adds no rectangle and needs no clear; a set area is cleared
                    // after use so the next handle starts empty.
                    if (!area.isSet()) {
                        continue;
                    }
                    ((DirectXRenderer)renderer).addTransparentRect(area.x,area.y,area.width,area.height);
                    area.clear();
                }
            if (objectList != null)
                for (int i = 0; i < objectList.count(); ++i) {
                    final RenderLayer handle = (RenderLayer)objectList.get(i);
                    if (!handle.isEnabled() || !(handle instanceof neat.system.graphics.Drawable)) {
                        continue;
                    }
                    ((neat.system.graphics.Drawable)handle).draw(area);
                    if (!area.isSet()) {
                        continue;
                    }
                    ((DirectXRenderer)renderer).addTransparentRect(area.x,area.y,area.width,area.height);
                    area.clear();
                }
            area.delete();
        }
        // Every backend gets flush, after any DirectX rectangles have been registered.
        renderer.flush();
    }

    public void present() {
        renderer.present();
        if (renderer instanceof DirectXRenderer) {
            final DirectXRenderer dxRenderer = (DirectXRenderer)renderer;
            // Example: with the counter at 0 and graphics lost on four presents in a row, the
            // counter goes 1, 2, 3 with ready false. On the fourth present it reaches 4, so a
            // dirty frame then triggers pauseAll, refreshDisplay, resumeAll and a reset to 0.
            boolean ready = frameCounter > 0;

            if (dxRenderer.isGraphicsLost()) {
                ++frameCounter;
                ready = frameCounter > 3;
            }

            if (ready) {
                if (dxRenderer.isDirty()) {
                    // If the loss cleared before the counter passed 3, say at 2, then ready is
                    // true from the counter alone. A dirty frame then skips refreshDisplay but
                    // still runs resumeAll and resets the counter.
                    if (frameCounter > 3) {
                        pauseAll();
                        dxRenderer.refreshDisplay();
                    }
                    resumeAll();
                    frameCounter = 0;
                }
            }
        }
    }

    public int getWidth() {
        return renderer.getWidth();
    }

    public int getHeight() {
        return renderer.getHeight();
    }

    public void setEnabled(final boolean enabled) {
        // Brackets the renderer change between releasing and recreating every tracked Activatable
        // handle.
        pauseAll();
        renderer.setEnabled(enabled);
        resumeAll();
    }

    public boolean isEnabled() {
        return renderer.isEnabled();
    }

    public void pauseAll() {
        // Each list is null-checked because recycle sets them to null. The order is handleList,
        // drawableList, clipList, objectList, and resumeAll uses the same order.
        if (handleList != null)
            for (int i = 0; i < handleList.count(); ++i) {
                final Drawable drawable = (Drawable)handleList.get(i);
                if ((drawable instanceof Activatable)) {
                    ((Activatable)drawable).release();
                }
            }
        if (drawableList != null)
            for (int i = 0; i < drawableList.count(); ++i) {
                final Drawable drawable = (Drawable)drawableList.get(i);
                if ((drawable instanceof Activatable)) {
                    ((Activatable)drawable).release();
                }
            }
        if (clipList != null)
            for (int i = 0; i < clipList.count(); ++i) {
                final RenderObject layer = (RenderObject)clipList.get(i);
                if ((layer instanceof Activatable)) {
                    ((Activatable)layer).release();
                }
            }
        if (objectList != null)
            for (int i = 0; i < objectList.count(); ++i) {
                final RenderLayer drawable = (RenderLayer)objectList.get(i);
                if ((drawable instanceof Activatable)) {
                    ((Activatable)drawable).release();
                }
            }
    }

    public void resumeAll() {
        if (handleList != null)
            for (int i = 0; i < handleList.count(); ++i) {
                final Drawable drawable = (Drawable)handleList.get(i);
                if ((drawable instanceof Activatable)) {
                    ((Activatable)drawable).create();
                }
            }
        if (drawableList != null)
            for (int i = 0; i < drawableList.count(); ++i) {
                final Drawable drawable = (Drawable)drawableList.get(i);
                if ((drawable instanceof Activatable)) {
                    ((Activatable)drawable).create();
                }
            }
        if (clipList != null)
            for (int i = 0; i < clipList.count(); ++i) {
                final RenderObject layer = (RenderObject)clipList.get(i);
                if ((layer instanceof Activatable)) {
                    ((Activatable)layer).create();
                }
            }
        if (objectList != null)
            for (int i = 0; i < objectList.count(); ++i) {
                final RenderLayer drawable = (RenderLayer)objectList.get(i);
                if ((drawable instanceof Activatable)) {
                    ((Activatable)drawable).create();
                }
            }
        // After all handles are recreated, the scene resolved from provider, if there is one, gets
        // prepareAll.
        final Scene canvas = getCanvas();
        if (canvas != null) {
            canvas.prepareAll();
        }
    }

//********************************************
//  Rendering parameter setup
//********************************************

    public Painter getPainter() {
        return renderer.getPainter();
    }

    public void setPainter(final Painter painter) {
        renderer.setPainter(painter);
    }

    public RenderContext getTextureCache() {
        return renderer.getTextureCache();
    }

    public void setTextureCache(final RenderContext cache) {
        renderer.setTextureCache(cache);
    }

//********************************************
//  Source image setup and release methods
//********************************************

    public SourceInfo loadTexture(
        final Image image,
        final int limitWidth,
        final int limitHeight,
        final int maxSlices)
    {
        // The loadTexture overloads, deleteTexture and the color methods below forward their
        // arguments unchanged to the current renderer.
        return renderer.loadTexture(image,limitWidth,limitHeight,maxSlices);
    }

    public SourceInfo loadTexture(
        final byte[] data,
        final int length,
        final int limitWidth,
        final int limitHeight,
        final int maxSlices)
    {
        return renderer.loadTexture(data,length,limitWidth,limitHeight,maxSlices);
    }

    public SourceInfo loadTexture(
        final TextBuffer name,
        final byte[] data,
        final int limitWidth,
        final int limitHeight)
    {
        return renderer.loadTexture(name,data,limitWidth,limitHeight);
    }

    public SourceInfo loadTexture(final byte[] data,final int maxSlices) {
        return renderer.loadTexture(data,maxSlices);
    }

    public SourceInfo loadTexture(final Object data) {
        return renderer.loadTexture(data);
    }

    public void deleteTexture(final SourceInfo handle) {
        renderer.deleteTexture(handle);
    }

//********************************************
//  Color parameter setup
//********************************************

    public void setClearColor(final TextBuffer color) {
        renderer.setClearColor(color);
    }

    public void setFogColor(final TextBuffer color) {
        renderer.setFogColor(color);
    }

    public TextBuffer blendColor(final TextBuffer color) {
        return renderer.blendColor(color);
    }

    public void copyColor(
        final TextBuffer color,
        final TextBuffer output)
    {
        renderer.copyColor(color,output);
    }

//********************************************
//  Cached frame parameter queries
//********************************************

    public boolean isDirty() {
        return renderer.isDirty();
    }

    public void invalidate() {
        renderer.invalidate();
    }

//********************************************
//  Pooling support
//********************************************

    public static RenderManager obtain(final Actor resources) {
        // Only renderer and provider are set here, while the four lists come from reuse. renderer
        // is cleared so no backend from a previous pooled use remains.
        final RenderManager result = (RenderManager)RenderManager.pool.acquire();
        result.renderer = null;
        result.provider = resources;
        return result;
    }

    public void delete() {
        RenderManager.pool.release(this);
    }

//********************************************
//  Pool lifecycle
//********************************************

    public void reuse() {
        // Fresh lists mean a reused manager starts with no tracked handles.
        clipList = PooledArrayList2.obtain();
        handleList = PooledArrayList2.obtain();
        objectList = PooledArrayList2.obtain();
        drawableList = PooledArrayList2.obtain();
        frameCounter = 0;
    }

    public void recycle() {
        // Each list is deleted back to its pool and nulled, which the null checks in flush,
        // pauseAll and resumeAll rely on.
        if (clipList != null) {
            clipList.delete();
            clipList = null;
        }
        if (handleList != null) {
            handleList.delete();
            handleList = null;
        }
        if (handleList != null) {
            handleList.delete();
            handleList = null;
        }
        if (objectList != null) {
            objectList.delete();
            objectList = null;
        }
        if (drawableList != null) {
            drawableList.delete();
            drawableList = null;
        }
    }

//********************************************
//  Class members
//********************************************

    private static PooledInstanceFactory pool;

    static {
        // The pooled class is loaded by name once and cached in cachedClass.
        pool = new PooledInstanceFactory(RenderManager.cachedClass != null ? RenderManager.cachedClass : (RenderManager.cachedClass = RenderManager.loadClass(decode(""))));
    }

    private static Class cachedClass;

    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            // Because this is an Error, a failed lookup during static initialization leaves the
            // class unusable, and later uses fail with NoClassDefFoundError.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decode(final String s) {
        final char[] value = s.toCharArray();
        final int count = value.length;
        int index = 0;
        boolean again;
        if (count <= 1) {
            again = false;
        }
        else {
            again = true;
        }
        do {
            if (again) {
                if (index >= count) {
                    return new String(value);
                }
            }
            final int mask;
            // Each character's XOR mask is chosen by index % 5, so index 6 uses the case 1 mask.
            switch (index % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 6;
                    break;
            }
            value[index] ^= mask;
            ++index;
            again = true;
        } while (true);
    }
}
