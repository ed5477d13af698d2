/*
 * Draws into a java.awt Image through its Graphics, either by copying from another image-backed
 * renderer or by filling rectangles, and records the union of the rectangles touched. create
 * attaches a sized RenderSprite and binds its image when the sprite is backed by an ImageBuffer.
 * Each draw then grows dirtyRegion and sets dirty. Callers poll consumeDirty and flushDirtyTo to
 * learn whether and where the image changed, and both clear what they report.
 */
package neat.system.graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import neat.system.PooledInstanceFactory;
import neat.system.applet.ResourceProvider;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.RecyclableDrawable;
import neat.system.graphics.renderer.RenderSprite;
import neat.system.graphics.renderer.SourceInfo;

public class ImageRenderer extends RecyclableDrawable
{
	/**
	 * Set by every draw and cleared by consumeDirty.
	 */
	private boolean dirty;
	
	private Image image;
	
	private Graphics graphics;
	
	/**
	 * Union of rectangles drawn since the last flushDirtyTo; a pooled Bounds held while an image
	 * is bound.
	 */
	private Bounds dirtyRegion;
	
	/**
	 * Caches the image's Graphics for all later draws and takes a pooled Bounds.
	 */
	private void bind(Image image)
	{
		this.image = image;
		this.graphics = image.getGraphics();
		
		dirtyRegion = Bounds.obtain();
	}
	
	/**
	 * Reverse of bind: returns the Bounds to its pool, drops both references and hands back the
	 * image.
	 */
	private Image unbind()
	{
		dirtyRegion.delete();
		dirtyRegion = null;

		Image image = this.image;
		
		this.image = null;
		this.graphics = null;
		
		return image;
	}
	
	/**
	 * Copies the accumulated region into bounds and empties it; with nothing drawn, bounds is
	 * cleared instead, so the caller never keeps a stale rectangle.
	 */
	void flushDirtyTo(Bounds bounds)
	{
		if (dirtyRegion.isSet())
		{
			bounds.copyFrom(dirtyRegion);
			dirtyRegion.clear();
		}
		else
			bounds.clear();
	}
	
	Image getImage()
	{
		return image;
	}
	
	boolean consumeDirty()
	{
		final boolean result = dirty;
		dirty = false;
		return result;
	}
	
	/**
	 * Graphics.drawImage scales the source corners (sl, st)-(sr, sb) onto the destination corners
	 * (dl, dt)-(dr, db).
	 */
	public void onEvent(Drawable renderer
	, int dl, int dt, int dr, int db
	, int sl, int st, int sr, int sb
	)
	{
		super.onEvent(renderer, dl, dt, dr, db, sl, st, sr, sb);
		
		Image image;
		
		if (renderer instanceof ImageSurface)
		{
			image = ((ImageSurface) renderer).getImage();
			
		} else
			if (renderer instanceof DrawerSurface)
			{
				image = ((DrawerSurface) renderer).getImage();
				
			} else
				throw new RuntimeException(decode("") +
					renderer.getClass());
		
		graphics.drawImage(image, dl, dt, dr, db, sl, st, sr, sb, null);
		// The region takes position and size: dl = 10, dr = 30 adds a span 20 pixels wide.
		dirtyRegion.include(dl, dt, dr - dl, db - dt);
		
		dirty = true;
	}
	
	public void onEvent(int left, int top, int width, int height, int argb)
	{
		Graphics graphics = this.graphics;
		// java.awt.Color(int) uses only the low 24 bits, so the fill is opaque whatever the alpha
		// byte of argb.
		graphics.setColor(new Color(argb));
		graphics.fillRect(left, top, width, height);
		dirtyRegion.include(left, top, width, height);
		
		dirty = true;
	}
	
	private static PooledInstanceFactory pool = new
		PooledInstanceFactory(ImageRenderer.class);
	
	public static ImageRenderer create(ResourceProvider resource, int width, int height)
	{
		ImageRenderer renderer = (ImageRenderer) pool.acquire();
		
		if (width <= 0 || height <= 0)
			throw new RuntimeException(decode("") + width + decode("") + height);

		RenderSprite sharedSource = RenderSprite.createSized(resource, width, height);
		renderer.attach(sharedSource);
		SourceInfo sourceInfo = sharedSource.getDrawable();
		// The image is bound only when the sized sprite's drawable is an ImageBuffer.
		if (sourceInfo instanceof ImageBuffer)
		{
			renderer.bind(((ImageBuffer) sourceInfo).getImage());
		}
		
		renderer.dirty = false;
		
		return renderer;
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
		super.recycle();
	}
	
	/**
	 * Расшифровывает строку: XOR с циклическим ключом из пяти значений.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		int index = 0;
		int checkEnd;
		if (length <= 1)
			checkEnd = 0;
		else
			checkEnd = 1;
		while (true)
		{
			if (checkEnd != 0)
			{
				if (index >= length)
					return new String(chars);
				checkEnd = 0;
				continue;
			}
			char[] target = chars;
			int position = index;
			while (true)
			{
				char c = target[position];
				int key;
				switch (index % 5)
				{
					case 0:
						key = 107;
						break;
					case 1:
						key = 50;
						break;
					case 2:
						key = 29;
						break;
					case 3:
						key = 61;
						break;
					default:
						key = 117;
						break;
				}
				target[position] = (char) (c ^ key);
				index++;
				if (length != 0)
				{
					checkEnd = 1;
					break;
				}
				target = chars;
				position = length;
			}
		}
	}
}
