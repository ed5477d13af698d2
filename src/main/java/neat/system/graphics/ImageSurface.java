/*
 * Pooled Drawable whose drawing lands in the AWT Image of its ImageBuffer source info, using that
 * image's Graphics for scaled copies from other image-backed surfaces and for solid fills.
 * Instances come from a static PooledInstanceFactory: the obtain variants attach a sized, tiled or
 * given RenderSprite, delete returns the surface to the pool, and recycle detaches the sprite and
 * offers it for deletion.
 */
package neat.system.graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.RenderSprite;
import neat.system.graphics.renderer.SourceInfo;
import neat.system.applet.ResourceProvider;
import neat.system.wrapper.awt.AwtComponentService;

/**
 * Renders a region to an Image buffer.
 */

public class ImageSurface extends Drawable
{

    /**
     * Calls the base handler first, then takes the source image from an ImageSurface or
     * DrawerSurface, throwing with the class in the message for any other type. It scales the
     * source corners sx1,sy1 to sx2,sy2 onto dx1,dy1 to dx2,dy2 with no image observer.
     */
    public void onEvent(Drawable source, int dx1, int dy1, int dx2, int dy2,
        int sx1, int sy1, int sx2, int sy2)
    {
        super.onEvent(source, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
        Image image = null;
        if (source instanceof ImageSurface)
        {
            image = ((ImageSurface) source).getImage();
        }
        else if (source instanceof DrawerSurface)
        {
            image = ((DrawerSurface) source).getImage();
        }
        else
        {
            throw new RuntimeException("" +
                source.getClass());
        }
        Graphics g = getImage().getGraphics();
        // Drawing is skipped when the image yields no Graphics.
        if (g == null)
        {
            return;
        }
        g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
    }

    /**
     * Graphics.fillRect takes x, y, width and height, so r and b act as a size: 10,10,20,20 fills
     * a 20x20 block at (10,10). new Color(int) keeps only the low 24 bits, so 0x80FF0000 paints
     * opaque red.
     */
    public void onEvent(int l, int t, int r, int b, int color)
    {
        Graphics g = getImage().getGraphics();
        if (g == null)
        {
            return;
        }
        g.setColor(new Color(color));
        g.fillRect(l, t, r, b);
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

    public static Drawable obtain(ResourceProvider device,
        int maxWidth, int maxHeight)
    {
        ImageSurface surface = (ImageSurface) pool.acquire();
        surface.attach(RenderSprite.createSized(device, maxWidth, maxHeight));
        return surface;
    }

    public static Drawable obtain(ResourceProvider device,
        int maxWidth, int maxHeight, int maxTiles)
    {
        ImageSurface surface = (ImageSurface) pool.acquire();
        surface.attach(
            RenderSprite.createTiled(device, maxWidth, maxHeight, maxTiles));
        return surface;
    }

    public static Drawable obtain(AwtComponentService service,
        RenderSprite root)
    {
        ImageSurface surface = (ImageSurface) pool.acquire();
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
        new PooledInstanceFactory(ImageSurface.class);

}
