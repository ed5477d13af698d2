package app.config;

import app.config.font.GlyphMetrics;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.graphics.renderer.RenderObject;

public class Sprite implements Recyclable
{
	// instance pool
	private static PooledInstanceFactory pool = new PooledInstanceFactory((Sprite.spriteClass == null)?(Sprite.spriteClass = loadClass(unscramble(""))):Sprite.spriteClass);
	
	private RenderLayer drawable = null;
	private int width, height;
	
	public Sprite()
	{
	}
	
	void attach(SceneBase sc, GlyphMetrics bnds)
	{
		detach(sc);
		drawable = sc.getRenderer().createObject();
		drawable.setBounds(bnds.left, bnds.top, bnds.right-bnds.left, bnds.bottom-bnds.top);
		width = bnds.right-bnds.left; height = bnds.bottom-bnds.top;
		drawable.setEnabled(false);
	}
	void detach(SceneBase sc)
	{
		if (drawable != null)
		{
			sc.getRenderer().removeObject(drawable);
			drawable = null;
		}
	}
	void addDirtyRegion(RenderObject r)
	{
		if (drawable != null) {
			drawable.addDirtyRegion(r);
		}
	}
	
	
	void setVisible(boolean b)
	{
		if (drawable != null) {
			drawable.setEnabled(b);
		}
	}
	void setOpacity(int o)
	{
		if (drawable != null) {
			drawable.setZOrder(o);
		}
	}
	void setPosition(int x, int y)
	{
		if (drawable != null) {
			drawable.setSize(x,y);
		}
	}
	void move(int x, int y)
	{
		if (drawable != null) {
			drawable.setSize(drawable.getWidth()+x, drawable.getHeight()+y);
		}
	}
	void resize(int w, int h)
	{
		if (drawable != null) {
			this.width = w;
			this.height = h;
			
			if (drawable.getDrawable() != null)
			{
				drawable.setPosition(w, h);
			}
		}
	}
	void setTransform(boolean rotation, int angle, float scrollx, float scrolly)
	{
		if (drawable != null) {
			if (rotation) {
				drawable.setRotation(angle, scrollx, scrolly);
			} else {
				drawable.setScale(scrollx, scrolly);
			}
		}
	}
	Bounds getBounds()
	{
		Bounds b = Bounds.obtain();
		if (drawable != null) {
			b.set(drawable.getWidth(), drawable.getHeight(), drawable.getX(), drawable.getY());
		}
		return b;
	}
	
	void draw(Drawable bitmap)
	{
		drawable.setDrawable(bitmap);
		if (width > 0 && height > 0) {
			drawable.setPosition(width, height);
		} // display
	}
	void drawClipped(Drawable bitmap, int clipw, int cliph, int offx, int offy)
	{
		// intersection-check with the new bitmap's clip-region
		
		if (drawable == null) {
			return;
		}
		
		int minx = 0;
		int miny = 0;
		int maxx = minx+clipw;
		int maxy = miny+cliph;
		
		int bx1 = drawable.getPendingBounds().getX();
		int by1 = drawable.getPendingBounds().getY();
		int bx2 = bx1+drawable.getPendingBounds().getWidth();
		int by2 = by1+drawable.getPendingBounds().getHeight();
		int cx1 = drawable.getWidth()-offx;
		int cy1 = drawable.getHeight()-offy;
		int cx2 = cx1+drawable.getX();
		int cy2 = cy1+drawable.getY();
		
		if (cx2-cx1 != bx2-bx1 || cy2-cy1 != by2-by1) {
			throw new RuntimeException(unscramble("")); // source and destination sizes must match
		}
		
		// these values are the "destination" (we want to render here)
		// either/both left and/or right coordinate are/is outside range
		if ((cx1 >= maxx || cx2 <= minx)
				// same with top/bottom (either/both top and/or bottom)
				|| (cy1 >= maxy || cy2 <= miny)) {
			return; // desired location is NOT within the clip range
		}
		
		// left of the canvas
		if (cx1<minx)
		{
			// something was left out of range
			int dx = minx-cx1;
			
			bx1 = bx1+dx;
			
			cx1 = minx;
		}
		// right of the canvas
		if (cx2>maxx)
		{
			// something was left out of range
			int dx = maxx-cx2;
			
			bx2 = bx2+dx;
			
			cx2 = maxx;
		}
		
		// top of the canvas
		if (cy1<miny)
		{
			// something was left out of range
			int dy = miny-cy1;
			
			by1 = by1+dy;
			
			cy1 = miny;
		}
		// bottom of the canvas
		if (cy2>maxy)
		{
			// something was left out of range
			int dy = maxy-cy2;
			
			by2 = by2+dy;
			
			cy2 = maxy;
		}
		
		// draw the clipped region
		if (cx1 >= cx2 || cy1 >= cy2 || bx1 >= bx2 || by1 >= by2) {
			return; // we're not sending over empty or negative areas
		}
		
		bitmap.onEvent(drawable.getDrawable(), cx1, cy1, cx2, cy2, bx1, by1, bx2, by2);
	}
	
	public static Sprite obtain()
	{
		return (Sprite)pool.acquire();
	}
	
	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		this.width = this.height = 0;
	}
	public void recycle()
	{
		this.drawable = null;
	}
	
	private static Class spriteClass;
	static Class loadClass(String classLoc)
	{
		Class c = null;
		try
		{
			c = Class.forName(classLoc);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		return c;
	}
	
	// decodes an XOR-obfuscated string literal
	private static String unscramble(String str)
	{
		boolean t = 1<str.length();
		char c[] = str.toCharArray();
		for (int i = 0;;)
		{
			if (t)
			{
				if (i >= c.length)
				{
					break;
				}
				t = false;
				continue;
			}
			int g = 0;
			switch(i%5)
			{
				case 0: g = 0x6b;
				break;
				
				case 1: g = 0x5e;
				break;
				
				case 2: g = 0x38;
				break;
				
				case 3: g = 0x50;
				break;
				
				default:
				g = 0x47;
			}
			c[i] ^= g;
			if (c.length != 0)
			{
				t = true;
				i++;
			}
		}
		return new String(c);
	}
}
