/*
 * Drives rendering through the DxControl taken from a DirectXService, with the Scene resolved from
 * the owning Actor supplying the desired screen size, the mode constraints and the texture set.
 * Most get and create methods obtain a pooled wrapper bound to the control and throw if none comes
 * back, and their paired release methods (setState, addItem, setOverlay, removeItem and similar)
 * call delete on it. negotiateDisplayMode settles windowed versus full-screen operation, using
 * applyMode to search the control's mode list. beginFrame runs it before building the frame
 * surface that getRootItem uses. Texture loaders fill one shared ARGB pixel buffer and pass it to
 * a pooled TextureData.
 */
package neat.system.graphics;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.Actor;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.Painter;
import neat.system.graphics.renderer.RenderContext;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.graphics.renderer.RenderObject;
import neat.system.graphics.renderer.RenderSprite;
import neat.system.graphics.renderer.Renderer;
import neat.system.graphics.renderer.Scene;
import neat.system.graphics.renderer.SourceInfo;
import neat.system.wrapper.directx.DirectXService;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxModeDesc;
import neat.system.wrapper.directx.DxSet;

/**
 * System Display implementation using DirectX.
 */

public class DirectXRenderer extends Renderer
{
    /**
     * Frame size, taken from the Scene's surface in beginFrame; both stay 0 until beginFrame reads
     * a non-null surface.
     */
    private int width;
    private int height;
    /**
     * Holds the inverse of the control's isWindowed flag: negotiateDisplayMode sets it to
     * !set.isWindowed whenever it syncs with the control, and isEnabled reports it.
     */
    private boolean windowed;
    /**
     * Set when negotiateDisplayMode fills defaults from getOptimalSet, and cleared when
     * negotiation has to settle on the other window mode; setEnabled does nothing while it is
     * false.
     */
    private boolean modeChanged;
    private DxControl control;
    private Scene displayManager;
    /**
     * Frame buffer built by beginFrame for the current size; each beginFrame deletes the old one,
     * and the field stays null when the frame is inactive or the scene has no surface.
     */
    private BufferRenderer surface;
    /**
     * Reusable ARGB scratch buffer shared by the loadTexture overloads; it starts empty and grows
     * with 100000 spare ints whenever a request needs more, so a first 640x480 image (307200
     * pixels) allocates 407200 ints.
     */
    private int[] pixelBuffer = new int[0];

    /**
     * Obtains a pooled SpriteNode for the control; setState is its counterpart and returns the
     * node to its pool by deleting it.
     */
    public RenderObject getState()
    {
        SpriteNode state = SpriteNode.obtain(control);
        if (state == null)
        {
            throw new RuntimeException("");
        }
        return state;
    }

    public void setState(RenderObject state)
    {
        ((SpriteNode) state).delete();
    }

    /**
     * Wraps the frame surface from the last beginFrame together with the scene's texture set, so
     * the result reflects whatever surface that call built.
     */
    public Drawable getRootItem()
    {
        ControlRenderer control =
            ControlRenderer.create(displayManager.getTextureSet(),
                this.control, surface);
        if (control == null)
        {
            throw new RuntimeException("");
        }
        return control;
    }

    public Drawable createItem(RenderSprite root)
    {
        ControlRenderer control =
            ControlRenderer.create(this.control, surface, root);
        if (control == null)
        {
            throw new RuntimeException("");
        }
        return control;
    }

    /**
     * Releases a renderer from getRootItem or createItem; because of the cast, only
     * ControlRenderer instances may be passed.
     */
    public void addItem(Drawable renderer)
    {
        ((ControlRenderer) renderer).delete();
    }

    public RenderLayer getOverlay()
    {
        DxRenderState overlay = DxRenderState.obtain(control);
        if (overlay == null)
        {
            throw new RuntimeException("");
        }
        return overlay;
    }

    public void setOverlay(RenderLayer overlay)
    {
        ((DxRenderState) overlay).delete();
    }

    public Drawable createItemAt(int w, int h)
    {
        BufferRenderer surface =
            BufferRenderer.create(displayManager.getTextureSet(), control, w, h);
        if (surface == null)
        {
            throw new RuntimeException("");
        }
        return surface;
    }

    /**
     * A negative capacity returns the plain surface; otherwise capacity is set as the frame
     * override and also passed as the last argument of onEvent over the full 0,0,w,h rectangle.
     */
    public Drawable createItemAt(int w, int h, int capacity)
    {
        Drawable surface = createItemAt(w, h);
        if (capacity >= 0)
        {
            surface.setFrameOverride(capacity);
            surface.onEvent(0, 0, w, h, capacity);
        }
        return surface;
    }

    /**
     * Builds a new BufferRenderer from source on the control; release it with removeItem.
     */
    public Drawable createItemCopy(RenderSprite source)
    {
        BufferRenderer copy = BufferRenderer.createFromRenderer(control, source);
        if (copy == null)
        {
            throw new RuntimeException("");
        }
        return copy;
    }

    public void removeItem(Drawable renderer)
    {
        ((BufferRenderer) renderer).delete();
    }

    public boolean isGraphicsLost()
    {
        return control.getGraphicsLost();
    }

    public boolean isReady()
    {
        return true;
    }

    /**
     * Begins a painting pass on the control; draw after this call and finish with present, which
     * ends the pass and shows the display.
     */
    public void flush()
    {
        if (control == null)
        {
            throw new RuntimeException("");
        }
        control.beginPainting();
    }

    public void present()
    {
        if (control == null)
        {
            throw new RuntimeException("");
        }
        control.endPainting();
        control.showDisplay();
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Only acts when the requested value differs and modeChanged is set. The new value is stored
     * first because negotiateDisplayMode reads the field, and the old one is restored if
     * negotiation fails. Negotiation may itself rewrite windowed to the mode the control actually
     * accepted.
     */
    public void setEnabled(boolean enable)
    {
        if ((windowed != enable) && modeChanged)
        {
            boolean lastMode = windowed;
            windowed = enable;
            if (!negotiateDisplayMode())
            {
                windowed = lastMode;
            }
        }
    }

    public boolean isEnabled()
    {
        return windowed;
    }

    public void clearTransparentRect()
    {
        control.clearTransparentRect();
    }

    public void setTransparentRect(int l, int t, int r, int b)
    {
        control.setTransparentRect(l, t, r, b);
    }

    public void addTransparentRect(int l, int t, int r, int b)
    {
        control.addTransparentRect(l, t, r, b);
    }

    /**
     * Applies set to the control and reports success. A windowed set is applied directly;
     * otherwise the scene's desired surface must exist with non-negative size and a drawState
     * list, and a display mode is searched for before anything is applied.
     */
    private boolean applyMode(DxSet set)
    {
        if (!set.isWindowed)
        {
            PooledShadow desired = (PooledShadow) displayManager.getSurface();
            if (desired == null)
            {
                return false;
            }
            if (((desired.x < 0) || (desired.y < 0)) ||
                (desired.drawState == null))
            {
                return false;
            }
            boolean matched = false;
            DxModeDesc modeDesc = DxModeDesc.newDxModeDesc();
            DxSet current = control.getSet();
            // First pass wants the exact size, second accepts any larger mode
            for (int pass = 0; pass < 2; pass++)
            {
                // For a desired 800x600, a 1024x768 mode is rejected in pass 0 and accepted in
                // pass 1, while an 800x600 mode matches in either pass.
                boolean exactSize = (pass == 0);
                // The drawState iterator supplies the Bounds constraints; a fresh iterator is
                // taken for each pass and deleted after it.
                Poolable range = desired.drawState.iterator();
                while (range.isInUse())
                {
                    Bounds next = (Bounds) range.getValue();
                    // Walks the control's mode indexes from 0 until getModeDesc reports no mode at
                    // that index, refilling the one reused modeDesc each time.
                    for (int mode = 0; current.getModeDesc(mode, modeDesc);
                        mode++)
                    {
                        boolean ok = false;
                        if (exactSize)
                        {
                            if ((modeDesc.width == desired.x) &&
                                (modeDesc.height == desired.y))
                            {
                                ok = true;
                            }
                        }
                        else if ((modeDesc.width >= desired.x) &&
                                 (modeDesc.height >= desired.y))
                        {
                            ok = true;
                        }
                        if (ok)
                        {
                            // Each Bounds field constrains one bit count, and a negative value
                            // means any: x1 checks the total bitCount, y1 red, x2 green, y2 blue
                            // and flags alpha. For example, Bounds with x1 = 32 and the rest -1
                            // accepts any 32-bit mode of suitable size.
                            if ((next.x1 < 0) ||
                                (modeDesc.bitCount == next.x1))
                            {
                                if ((next.y1 < 0) ||
                                    (modeDesc.rBitCount == next.y1))
                                {
                                    if ((next.x2 < 0) ||
                                        (modeDesc.gBitCount == next.x2))
                                    {
                                        if ((next.y2 < 0) ||
                                            (modeDesc.bBitCount == next.y2))
                                        {
                                            ok = (next.flags < 0) ||
                                                (modeDesc.aBitCount == next.flags);
                                        }
                                        else
                                        {
                                            ok = false;
                                        }
                                    }
                                    else
                                    {
                                        ok = false;
                                    }
                                }
                                else
                                {
                                    ok = false;
                                }
                            }
                            else
                            {
                                ok = false;
                            }
                        }
                        // A mode that passes is tried through control.update; if the control
                        // refuses it, the search moves on to the next mode index instead of
                        // failing.
                        if (ok)
                        {
                            set.mode = mode;
                            if (control.update(set))
                            {
                                matched = true;
                                break;
                            }
                        }
                    }
                    // A successful update ends the mode loop, the Bounds loop and the pass loop in
                    // turn.
                    if (matched)
                    {
                        break;
                    }
                }
                range.delete();
                if (matched)
                {
                    break;
                }
            }
            // modeDesc is released on both the success and the failure path before returning.
            modeDesc.delete();
            if (!matched)
            {
                return false;
            }
        }
        else
        {
            if (!control.update(set))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the isDirectDraw flag in the control's settings, applying the change only when the
     * flag was set, so a following negotiateDisplayMode takes its default-filling path.
     */
    private void disableDirectDraw()
    {
        DxSet set = control.createSet();
        control.getSet(set);
        if (set.isDirectDraw)
        {
            set.isDirectDraw = false;
            control.update(set);
        }
        control.deleteSet(set);
    }

    /**
     * Brings the control to a working window mode and syncs windowed and modeChanged with it,
     * returning false only when no attempt could be applied. The DxSet from createSet is deleted
     * on every return path.
     */
    private boolean negotiateDisplayMode()
    {
        DxSet set = control.createSet();
        control.getSet(set);
        // Only when direct draw is off are the settings reset from getOptimalSet with fixed device
        // and memory options and a mode applied from scratch.
        if (!set.isDirectDraw)
        {
            control.getOptimalSet(set);
            set.isD3D = false;
            set.deviceType = 0;
            set.areRenderingInSystemMemory = false;
            set.areSurfacesInSystemMemory = true;
            set.areSurfacesInVideoMemory = true;
            set.areTransparentSurfacesPaintingInSystemMemory = true;
            modeChanged = true;
            // The first attempt uses isWindowed = !windowed, so while windowed is false the
            // control is asked for windowed operation; audio starts enabled.
            set.isWindowed = !windowed;
            set.isDirectMusic = true;
            set.isDirectSound = true;
            boolean mode = false;
            while (true)
            {
                // If a mode cannot be applied with DirectMusic and DirectSound on, the attempt is
                // repeated once with both off; a second failure leaves the loop.
                if (applyMode(set))
                {
                    mode = true;
                    break;
                }
                if ((mode == false) && set.isDirectMusic)
                {
                    set.isDirectMusic = false;
                    set.isDirectSound = false;
                    continue;
                }
                break;
            }
            // Falls back to the opposite window mode, again starting with audio on and dropping it
            // once on failure.
            if (!mode)
            {
                set.isWindowed = windowed;
                set.isDirectMusic = true;
                set.isDirectSound = true;
                mode = false;
                while (true)
                {
                    if (applyMode(set))
                    {
                        mode = true;
                        break;
                    }
                    if ((mode == false) && set.isDirectMusic)
                    {
                        set.isDirectMusic = false;
                        set.isDirectSound = false;
                        continue;
                    }
                    break;
                }
                if (!mode)
                {
                    control.deleteSet(set);
                    return false;
                }
            }
            // Re-reads what the control accepted. With windowed false, a failed windowed attempt
            // followed by a successful full-screen one reads isWindowed false, so windowed becomes
            // true and modeChanged false.
            control.getSet(set);
            if (windowed != !set.isWindowed)
            {
                windowed = !set.isWindowed;
                modeChanged = false;
            }
            boolean audio = set.isDirectSound;
        }
        // Reached on both paths: if the control still disagrees with windowed, the requested mode
        // is tried and then the control's previous one; only a successful fallback changes
        // windowed and clears modeChanged.
        if (set.isWindowed != !windowed)
        {
            set.isWindowed = !windowed;
            if (!applyMode(set))
            {
                set.isWindowed = !set.isWindowed;
                if (!applyMode(set))
                {
                    control.deleteSet(set);
                    return false;
                }
                else
                {
                    modeChanged = false;
                    windowed = !set.isWindowed;
                }
            }
        }
        control.deleteSet(set);
        return true;
    }

    /**
     * Starts a frame: the previous frame surface is deleted first, an inactive frame then returns
     * true with no surface, and an active one negotiates the display mode and throws if that
     * fails.
     */
    public boolean beginFrame(boolean active)
    {
        if (surface != null)
        {
            surface.delete();
            surface = null;
        }
        if (!active)
        {
            return true;
        }
        if (!negotiateDisplayMode())
        {
            throw new RuntimeException("");
        }
        // Returns false with no surface when the scene has no desired surface; otherwise width and
        // height come from it, and a matching BufferRenderer becomes the frame surface, is passed
        // to the scene's setSize, and the display is cleared.
        PooledShadow desired = (PooledShadow) displayManager.getSurface();
        if (desired == null)
        {
            return false;
        }
        width = desired.x;
        height = desired.y;
        surface = BufferRenderer.create(displayManager.getTextureSet(), control, width, height);
        if (surface == null)
        {
            throw new RuntimeException("");
        }
        displayManager.setSize(surface);
        control.clearDisplay();
        return true;
    }

    /**
     * Clears direct draw on the control and renegotiates the display mode, then clears the
     * display.
     */
    public void refreshDisplay()
    {
        if (isEnabled())
        {
            disableDirectDraw();
            negotiateDisplayMode();
        }
        else
        {
            disableDirectDraw();
            negotiateDisplayMode();
        }
        control.clearDisplay();
    }

    /**
     * Painter and texture cache are pooled objects bound to the control; setPainter and
     * setTextureCache release them by calling delete.
     */
    public Painter getPainter()
    {
        return SoundPlayer.obtain(control);
    }

    public void setPainter(Painter painter)
    {
        painter.delete();
    }

    public RenderContext getTextureCache()
    {
        return MusicPlayer.obtain(control);
    }

    public void setTextureCache(RenderContext cache)
    {
        cache.delete();
    }

    /**
     * Fills the shared pixel buffer from image when one is given, replacing width and height with
     * the image's own size, then loads the buffer into a new TextureData; returns null if grabbing
     * or loading fails.
     */
    public SourceInfo loadTexture(Image image, int width, int height,
        int colorCount)
    {
        int[] argb = null;

        if (image != null)
        {
            width = image.getWidth(null);
            height = image.getHeight(null);

            int count = width * height;
            if (count > pixelBuffer.length)
            {
                pixelBuffer = new int[(count + 100000)];
            }
            argb = pixelBuffer;
            PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height,
                argb, 0, width);

            // grabPixels returns false on abort, error or timeout; if the wait is interrupted, the
            // grab still counts as good when the ALLBITS status bit shows that all pixels arrived.
            boolean ok = true;
            try {
                if (pg.grabPixels() == false)
                {
                    ok = false;
                }
            }
            catch (InterruptedException e) {
                if ((pg.getStatus() & ImageObserver.ALLBITS) == 0)
                {
                    ok = false;
                }
            }
            if (ok == false)
            {
                return null;
            }
        }
        // With no image, the shared buffer is only sized for width times height and passed on as
        // it stands.
        if (argb == null)
        {
            int count = width * height;
            if (count > pixelBuffer.length)
            {
                pixelBuffer = new int[(count + 100000)];
            }
            argb = pixelBuffer;
        }
        // On a load failure the TextureData is deleted before returning null, so the obtained
        // object is released on that path too.
        TextureData data = TextureData.obtain(control);
        if (data.loadFromArray(argb, width, height) == false)
        {
            data.delete();
            return null;
        }
        // Releases the image's resources with flush, and only after a successful load.
        if (image != null)
        {
            image.flush();
            image = null;
        }
        return data;
    }

    /**
     * Requires 3 bytes per pixel: a 4x2 texture (8 pixels) needs a capacity of at least 24, so 20
     * throws. Bytes beyond count*3 are ignored.
     */
    public SourceInfo loadTexture(byte[] bytes, int capacity, int width,
        int height, int colorCount)
    {
        int count = width * height;
        if ((count * 3) > capacity)
        {
            throw new RuntimeException("" +
                capacity +
                "" +
                width +
                "" +
                height +
                "" +
                (count * 3));
        }
        if (count > pixelBuffer.length)
        {
            pixelBuffer = new int[(count + 100000)];
        }
        int[] argb = pixelBuffer;
        int offset = 0;
        for (int i = 0; i < count; i++)
        {
            // Packs each byte triple into an opaque ARGB int with the first byte as red, so 0x12,
            // 0x34, 0x56 becomes 0xFF123456; masking with 0xFF stops negative bytes from
            // sign-extending.
            argb[i] = ((0xFF << 24) |
                (((((int) bytes[offset++]) & 0xFF) << 16) |
                    ((((int) bytes[offset++]) & 0xFF) << 8) |
                    (((int) bytes[offset++]) & 0xFF)));
        }
        TextureData data = TextureData.obtain(control);
        if (data.loadFromArray(argb, width, height) == false)
        {
            data.delete();
            return null;
        }
        return data;
    }

    /**
     * TextureData decodes the bytes using the file name; on failure it is deleted and null is
     * returned, as for loadFromBytes below.
     */
    public SourceInfo loadTexture(TextBuffer fileName, byte[] bytes,
        int capacity, int colorCount)
    {
        TextureData data = TextureData.obtain(control);
        if (data.loadWithFormat(fileName, bytes, capacity) == false)
        {
            data.delete();
            return null;
        }
        return data;
    }

    public SourceInfo loadTexture(byte[] jpgBytes, int capacity)
    {
        TextureData data = TextureData.obtain(control);
        if (data.loadFromBytes(jpgBytes, capacity) == false)
        {
            data.delete();
            return null;
        }
        return data;
    }

    /**
     * Native objects are not accepted here; every call throws.
     */
    public SourceInfo loadTexture(Object nativeObject)
    {
        throw new RuntimeException("");
    }

    public void deleteTexture(SourceInfo texture)
    {
        ((TextureData) texture).delete();
    }

    /**
     * Hands reason to control.exit, waits ten seconds while ignoring anything thrown during the
     * sleep, then ends the JVM with status 0, so this method never returns normally.
     */
    public void setClearColor(TextBuffer reason)
    {
        control.exit(reason);
        try {
            Thread.sleep(10000);
        }
        catch (Throwable t) {
        }
        System.exit(0);
    }

    /**
     * This method and the next two forward to the control's openDocument, getBox and setBox, and
     * the renderer keeps no state for them.
     */
    public void setFogColor(TextBuffer filename)
    {
        control.openDocument(filename);
    }

    public TextBuffer blendColor(TextBuffer key)
    {
        return control.getBox(key);
    }

    public void copyColor(TextBuffer key, TextBuffer value)
    {
        control.setBox(key, value);
    }

    /**
     * Reports the control's active state; invalidate asks the control to refresh it.
     */
    public boolean isDirty()
    {
        return control.isActive();
    }

    public void invalidate()
    {
        control.updateActive();
    }

    /**
     * Fails fast when the service has no DxControl, and resolves through Scene.poolKey the Scene
     * that the mode and surface methods read.
     */
    DirectXRenderer(DirectXService device, Actor owner)
    {
        control = device.getDxControl();
        if (control == null)
        {
            throw new RuntimeException("");
        }
        displayManager =
            (Scene) owner.resolve(Scene.poolKey);
    }

}
