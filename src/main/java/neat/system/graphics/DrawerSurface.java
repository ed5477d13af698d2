/*
 * Pooled Drawable that forwards copy and fill requests to an ImageRenderer lent to it with
 * setDrawer and returned with takeDrawer, holding at most one at a time. Instances come from a
 * static PooledInstanceFactory: obtain attaches a RenderSprite, delete returns the surface to the
 * pool, recycle detaches the sprite and offers it for deletion, and reuse clears any drawer still
 * held.
 */
package neat.system.graphics;

import java.awt.Image;

import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.RenderSprite;
import neat.system.graphics.renderer.SourceInfo;
import neat.system.applet.ResourceProvider;

public class DrawerSurface extends Drawable
{

    private ImageRenderer drawer;

    /**
     * Rejects null and rejects a second drawer while one is held, so each setDrawer must be
     * followed by takeDrawer before the next.
     */
    void setDrawer(ImageRenderer drawer)
    {
        if (drawer == null)
        {
            throw new RuntimeException("");
        }
        if (this.drawer != null)
        {
            throw new RuntimeException("");
        }
        this.drawer = drawer;
    }

    /**
     * Hands the drawer back and clears the field; calling it with no drawer held throws.
     */
    ImageRenderer takeDrawer()
    {
        if (drawer == null)
        {
            throw new RuntimeException("");
        }
        ImageRenderer result = drawer;
        drawer = null;
        return result;
    }

    /**
     * Only ImageSurface sources are accepted; the rectangles are forwarded unchanged to the drawer
     * held since setDrawer.
     */
    public void onEvent(Drawable surface, int srcL, int srcT, int srcR, int srcB,
        int dstL, int dstT, int dstR, int dstB)
    {
        if (surface instanceof ImageSurface == false)
        {
            throw new RuntimeException("");
        }
        drawer.onEvent(surface, srcL, srcT, srcR, srcB, dstL, dstT, dstR, dstB);
    }

    public void onEvent(int l, int t, int r, int b, int color)
    {
        drawer.onEvent(l, t, r, b, color);
    }

    /**
     * Returns null unless the attached source info is an ImageBuffer.
     */
    public Image getImage()
    {
        SourceInfo info = getSourceInfo();
        if (info instanceof ImageBuffer == false)
        {
            return null;
        }
        return ((ImageBuffer) info).getImage();
    }

    public static DrawerSurface obtain(ResourceProvider device,
        int maxWidth, int maxHeight)
    {
        DrawerSurface surface = (DrawerSurface) pool.acquire();
        surface.attach(RenderSprite.createSized(device, maxWidth, maxHeight));
        return surface;
    }

    public static DrawerSurface obtain(ResourceProvider device,
        RenderSprite root)
    {
        DrawerSurface surface = (DrawerSurface) pool.acquire();
        surface.attach(root);
        return surface;
    }

    public void delete()
    {
        pool.release(this);
    }

    public void reuse()
    {
        super.reuse();
        drawer = null;
    }

    public void recycle()
    {
        RenderSprite root = detach();
        if (root == null)
        {
            throw new RuntimeException("");
        }
        root.deleteIfEmpty();
        super.recycle();
    }

    private static PooledInstanceFactory pool =
        new PooledInstanceFactory(DrawerSurface.class);

}
