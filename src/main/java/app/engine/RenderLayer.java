/*
 * Wraps a pooled widget whose handle must be a Frame2 and which owns at most one RenderContext
 * taken from the owner scene's renderer. prepare rebuilds that context from the frame's source
 * through the scene's AppletHost2, and detach hands it back with setFontSet. The context's data is
 * flushed only while the layer is both visible and active, and it is cleared when either flag
 * drops. For that reason show, hide and setActive each check the other flag first.
 */
package app.engine;

import app.core.Animatable;
import app.core.event.BaseTile;
import app.engine.model.Frame2;
import neat.system.PooledInstanceFactory;
import neat.system.applet.AppletHost2;
import neat.system.graphics.renderer.RenderContext;
import neat.system.graphics.renderer.Scene;

public class RenderLayer
    extends BaseWidget
    implements Animatable
{
    /**
     * Shared pool for this class. The Class object is looked up once and cached in cls, and a
     * failed lookup surfaces as the Error thrown by loadClass.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(
            ( RenderLayer.cls != null ? RenderLayer.cls
                    : ( RenderLayer.cls = loadClass(decode(""))) ));
    private RenderContext renderer = null;
    private boolean visible;
    private boolean active;
    private static Class cls;

    // Recreates the renderer from the frame's source, keeping visibility.
    private void refresh()
    {
        // Saved before detach, because detach calls hide and clears the flag. Without this, a
        // visible layer would stay hidden after a refresh.
        boolean visible = this.visible;
        this.detach();
        Scene scene = ownerScene.getRenderer();
        Frame2 frame = (Frame2)this.getHandle();
        // With no source the layer ends up with no context, and show then only sets the flag.
        if (frame.source != null)
        {
            AppletHost2 applet = (AppletHost2)ownerScene.lookup(
                    AppletHost2.contextKey);
            this.renderer = scene.getFontSet();
            this.renderer.loadFrom(applet, frame.source, ownerScene.getKeyA());
        }
        if (visible)
        {
            // show runs after loading, so the new context is flushed if the layer is active.
            this.show();
        }
    }

    private void detach()
    {
        this.hide();
        if (this.renderer == null)
        {
            return;
        }
        ownerScene.getRenderer().setFontSet(this.renderer);
        this.renderer = null;
    }

    private void onSelect(int id)
    {
    }

    public void show()
    {
        // Repeated calls do nothing, so data is flushed only on a change from hidden to visible.
        if (this.visible)
        {
            return;
        }
        if (this.renderer != null)
        {
            if (this.active)
            {
                this.renderer.flushData();
            }
        }
        this.visible = true;
    }

    public void hide()
    {
        if (!this.visible)
        {
            return;
        }
        this.visible = false;
        if (this.renderer != null)
        {
            if (this.active)
            {
                this.renderer.clearData();
            }
        }
    }

    public boolean isShown()
    {
        return this.visible;
    }

    /**
     * True only when the layer is visible, holds a context, is active, and the context reports
     * itself loaded.
     */
    public boolean isRendered()
    {
        if (!this.visible)
        {
            return false;
        }
        if (this.renderer == null)
        {
            return false;
        }
        if (!this.active)
        {
            return false;
        }
        return this.renderer.isLoaded();
    }

    public void setActive(boolean active)
    {
        // Only a real change reaches the context. A hidden layer or one with no context just
        // records the flag, and the flush happens later in show.
        if (this.active == active)
        {
            return;
        }
        this.active = active;
        if (this.renderer == null)
        {
            return;
        }
        if (!this.visible)
        {
            return;
        }
        if (active)
        {
            this.renderer.flushData();
        }
        else
        {
            this.renderer.clearData();
        }
    }

    protected void attachHandle(BaseTile tile)
    {
        super.attachHandle(tile);
        // A handle that is not a Frame2 is rejected with a RuntimeException whose message ends
        // with the tile's string form.
        if (!(tile instanceof Frame2))
        {
            throw new RuntimeException(
                    new StringBuffer(decode("")).append(tile).
                        toString());
        }
        Frame2 frame = (Frame2)tile;
    }

    public void prepare()
    {
        this.refresh();
    }

    public void step(int sessionActive)
    {
        this.onSelect(sessionActive);
    }

    public static RenderLayer obtain()
    {
        return (RenderLayer)pool.acquire();
    }

    public void delete()
    {
        pool.release(this);
    }

    public void reuse()
    {
        super.reuse();
        // A reused layer starts hidden but active, so the first show after prepare flushes its
        // context.
        this.visible = false;
        this.active = true;
    }

    public void recycle()
    {
        // Detach runs first so the context goes back to the scene renderer before the base class
        // recycles.
        this.detach();
        super.recycle();
    }

    static Class loadClass(String value)
    {
        try
        {
            return Class.forName(value);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XOR-decodes an obfuscated string literal, starting with the first character.
    private static String decode(String value)
    {
        char[] buf = value.toCharArray();
        int len = buf.length;
        int i = 0;
        do
        {
            char c = buf[i];
            // The key cycles through five values by position, so characters 0 and 5 share one key.
            // XORing twice restores the input.
            switch (i % 5)
            {
            case 0:
                c ^= 0x27;
                break;
            case 1:
                c ^= 0x5A;
                break;
            case 2:
                c ^= 0x78;
                break;
            case 3:
                c ^= 0x4A;
                break;
            default:
                c ^= 0x47;
                break;
            };
            buf[i] = c;
        }
        while (++i < len);
        return new String(buf);
    }
}
