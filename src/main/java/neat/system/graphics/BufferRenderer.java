/*
 * Keeps an off-screen DirectX surface for a Drawable, so that blits and fills aimed at it can
 * later serve as the source for another renderer. A surface exists only while listeners are
 * registered or the renderer is suppressed. ensureSurface builds it and notifies the listeners,
 * release detaches them and frees it, and create does both in turn. While inactive,
 * onActiveChanged keeps a second controlSurface that also receives draws, and the main surface is
 * then derived from it. Instances come from a shared pool: the static factories set control and
 * the sprite, reuse resets state, and recycle frees everything.
 */
package neat.system.graphics;

import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.system.PooledInstanceFactory;
import neat.system.applet.ResourceProvider;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.RenderSprite;
import neat.system.graphics.renderer.SourceInfo;
import neat.system.wrapper.directx.DxColor;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxResource;
import neat.system.wrapper.directx.DxSprite;
import neat.system.wrapper.directx.DxSurface;

/**
 * Рисовальщик прикрепленный к графическому буфферу, который,
 * в дальнейшем, может выступать в качестве источника для другого
 * рисовальщика.
 */
public class BufferRenderer extends Drawable implements Activatable
{
	/**
	 * Checked against the detached sprite source in recycle and deleted there when set; reuse
	 * clears it.
	 */
	private RenderSprite buffer;
	
	/**
	 * Удобно называть так ;-)
	 */
	private DxSurface surface;
	
	/**
	 * Эта поверхность содержит буффер, используемый когда спрайт
	 * не активен.
	 */
	private DxSurface controlSurface;
	
	/**
	 * Спрайт, присоединённый на время отрисовки.
	 */
	private DxSprite sprite;
	
	/**
	 * Используется для обращения к конкретной поверхности.
	 */
	private DxControl control;
	
	/**
	 * True for instances made by createFromRenderer; their surfaces are then built from the
	 * sprite's TextureData resource rather than as blank width-by-height surfaces.
	 */
	private boolean sourceBacked;
	
	/**
	 * Copies the source rectangle (sl, st)-(sr, sb) into the destination rectangle (dl, dt)-(dr,
	 * db); source edges are passed on as fractions of the source size, destination edges stay in
	 * pixels.
	 */
	public void onEvent(Drawable source
	, int dl, int dt, int dr, int db
	, int sl, int st, int sr, int sb
	)
	{
		if (source==null) throw new RuntimeException(decode("")+source);
		
		// Example: sl = 50 on a 200-pixel-wide source gives relLeft = 0.25; the float cast keeps
		// integer division from yielding 0.
		float relLeft = (float)sl/source.getWidth();
		float relTop = (float)st/source.getHeight();
		float relRight = (float)sr/source.getWidth();
		float relBottom = (float)sb/source.getHeight();

		// Destination size from the edges: dl = 10, dr = 30 gives w = 20; empty or inverted
		// rectangles are rejected below.
		int w = dr-dl;
		int h = db-dt;
		
		if( w<=0 || h<=0 ) throw new RuntimeException(decode("")+w+""+h);
			
		DxSurface src = null;
		
		// While inactive, the control buffer gets the same copy, read from the source's non-draw
		// surface, which is the source's own control buffer when the source is inactive too.
		if (!isActive()&&this.controlSurface!=null)
		{
			if (source instanceof BufferRenderer)
				src = ((BufferRenderer)source).selectSurface(false);
			else
				if (source instanceof ControlRenderer)
					src = ((ControlRenderer)source).selectSurface(false);
					 
			this.controlSurface.surfaceCopy(dl, dt, w, h, src, relLeft, relTop, relRight, relBottom);
		}
		
		DxSurface dest = null;
		
		// The main surface always reads from the source's draw surface, and only these two
		// renderer types expose one, so any other source fails here.
		if (source instanceof BufferRenderer)
			dest = ((BufferRenderer)source).selectSurface(true);
		else
			if (source instanceof ControlRenderer)
				dest = ((ControlRenderer)source).selectSurface(true);
			else
				throw new RuntimeException(decode("")+source.getClass());
		
		// With no surface (no listeners, not suppressed) the main copy is simply skipped.
		if (this.surface!=null)
			this.surface.surfaceCopy(dl, dt, w, h, dest, relLeft, relTop, relRight, relBottom);
	}
	
	/**
	 * Fills a width-by-height rectangle at (l, t) with argb, using the same inactive/active rule
	 * as the blit.
	 */
	public void onEvent(int l, int t, int width, int height, int argb)
	{
		// The DxColor comes from a pool and is returned with delete at the end.
		DxColor color = DxColor.newDxColor();
		color.set(argb);
		
		if( width<=0 || height<=0 ) throw new RuntimeException(decode("")+width+""+height);
		
		if (!isActive()&&this.controlSurface!=null)
			this.controlSurface.surfaceFill(l, t, width, height, color);
		
		if (this.surface!=null)
			this.surface.surfaceFill(l, t, width, height, color);
		
		color.delete();
	}
	
	/**
	 * Присоединяет спрайт и переносит в него настройки прозрачности.
	 */
	void attachSprite(DxSprite sprite)
	{
		this.sprite = sprite;

		if (isOffsetSet())
			this.sprite.tempSetTransparency(getOffsetX(), getOffsetY());
		else
			this.sprite.tempDisableTransparency();
		
		// Each attach sets the transparency colour explicitly: the frame override, or else the
		// fixed 0xFFFFFFFF.
		if (isFrameOverridden())
			this.sprite.tempSetTransparencyColor(getFrameOverride());
		else
			this.sprite.tempSetTransparencyColor(0xFFFFFFFF);
	}
	
	/**
	 * Отсоединяет текущий спрайт.
	 */
	void detachSprite(DxSprite sprite)
	{
		// Only the sprite given to attachSprite may be detached; a missing or different sprite is
		// an error.
		if (this.sprite == null)
			throw new RuntimeException(decode(""));
		
		if (this.sprite != sprite)
			throw new RuntimeException(decode(""));
		
		this.sprite = null;
	}
	
	/**
	 * Fails rather than returning null, so callers must run between attachSprite and detachSprite.
	 */
	DxSprite getSprite()
	{
		if (sprite == null)
			throw new RuntimeException(decode(""));
		return sprite;
	}
	
	/**
	 * A draw request or an active renderer gives surface; only a non-draw request on an inactive
	 * renderer gives controlSurface, which may be null.
	 */
	DxSurface selectSurface(boolean draw)
	{
		return draw || isActive() ? surface : controlSurface;
	}
	
	/**
	 * Pushes offset and frame-override transparency onto the surfaces; settings that are not set
	 * are left as they are on the surfaces, not cleared. The control buffer is updated only while
	 * inactive.
	 */
	public void onInvalidate()
	{
		if (surface == null) return;

		if (isOffsetSet())
		{
			surface.setTransparency(getOffsetX(), getOffsetY());

			if (!isActive() && this.controlSurface != null)
				this.controlSurface.setTransparency(getOffsetX(), getOffsetY());
		}
		
		if (isFrameOverridden())
		{
			// One pooled colour serves both surfaces and is returned afterwards.
			DxColor color = DxColor.newDxColor();
			color.set(getFrameOverride());
			surface.setTransparentColor(color);
			
			if (!isActive() && this.controlSurface != null)
				this.controlSurface.setTransparentColor(color);
			
			color.delete();
		}
	}
	
	public void setFrame(int frameIndex)
	{
		// The old index is kept so that the surface is rebuilt only for animated renderers whose
		// frame actually changed; setting the same frame costs nothing.
		final int index = getFrameIndex();
		super.setFrame(frameIndex);
		
		if (isAnimated() && index!=getFrameIndex())
			create();
	}
	
	/**
	 * Does nothing if a surface exists. Otherwise it makes a draw copy of controlSurface while
	 * inactive (nothing at all if there is no control buffer yet), a copy of the texture resource
	 * when sourceBacked, or else a blank surface of the renderer's size.
	 */
	private void ensureSurface()
	{
		if (surface != null) return;
		
		final int width = getWidth();
		final int height = getHeight();
		
		DxSurface surface;
		
		if (!isActive())
		{
			if (controlSurface == null) return;
			surface = control.getSurface(controlSurface, true	);
			if (surface == null) throw new RuntimeException(decode(""));
			
		} else if (sourceBacked)
		{
			SourceInfo sourceInfo = getSourceInfo();
			if (!(sourceInfo instanceof TextureData))
				throw new RuntimeException(decode(""));
			
			DxResource source = ((TextureData) sourceInfo).getResource();
			surface = control.getSurface(source, true);
			if (surface == null) throw new RuntimeException(decode(""));

		} else
		{
			surface = control.getSurface(width, height, true	);
			
			if (surface == null) throw new RuntimeException(decode(""));
		}
		
		// The field must be set before onInvalidate and notifyAttached3, since both read it and
		// return early while it is null.
		this.surface = surface;
		onInvalidate();
		notifyAttached3();
	}
	
	/**
	 * A larger allocated surface gives a higher value; a renderer without a surface reports 0.
	 */
	public int getPriority()
	{
		return surface == null ? 0 :
			control.getSurfaceAllocatedLength(surface);
	}
	
	/**
	 * Listeners are detached while the surface still exists, then it is freed; the control buffer
	 * is kept.
	 */
	public void release()
	{
		notifyDetached3();
		if (surface != null)
		{
			control.deleteSurface(surface);
			surface = null;
		}
	}
	
	public void create()
	{
		release();
		
		// Rebuilds the surface only if something needs it, meaning a listener or suppression;
		// otherwise the renderer stays without one.
		if (!listeners3.isEmpty() || isSuppressed())
			ensureSurface();
	}
	
	public void addListener(SurfaceListener listener)
	{
		boolean added = listeners3.contains(listener);
		if (added) throw new RuntimeException(
			decode("") + this + "");
		
		// For the first listener the surface is built while the list is still empty, so that
		// notify pass reaches no one and the new listener is attached exactly once below.
		if (listeners3.isEmpty())
		{
			ensureSurface();
		}
		
		listeners3.add(listener);
		
		DxSurface surface = selectSurface(true);
		if (surface != null)
			listener.attach(this, surface);
	}
	
	/**
	 * The listener is detached before it leaves the list; when the last one leaves and the
	 * renderer is not suppressed, the surface is released.
	 */
	public void removeListener(SurfaceListener listener)
	{
		boolean removed = listeners3.contains(listener);
		if (!removed) throw new RuntimeException(
			decode("") + this + "");
		
		DxSurface surface = selectSurface(true);
		if (surface != null)
			listener.detach(this, surface);
		
		listeners3.remove(listener);
		
		if (!isSuppressed() && listeners3.isEmpty())
			release();
	}
	
	/**
	 * Unsuppressing with no listeners frees the surface; any other change, including becoming
	 * suppressed, makes sure a surface exists.
	 */
	protected void onSuppressedChanged(boolean value)
	{
		if (value == false && listeners3.isEmpty())
		{
			release();
		} else
		{
			ensureSurface();
		}
	}
	
	/**
	 * Attaches each listener to the draw surface, and is skipped when there is none; the pooled
	 * iterator is returned with delete after the walk.
	 */
	private void notifyAttached3()
	{
		DxSurface surface = selectSurface(true);
		if (surface == null) return;
		
		Poolable poolable = listeners3.iterator();
		while (poolable.isInUse())
			((SurfaceListener) poolable.getValue()).attach(this, surface);
		poolable.delete();
	}
	
	private void notifyDetached3()
	{
		DxSurface surface = selectSurface(true);
		if (surface == null) return;
		
		Poolable poolable = listeners3.iterator();
		while (poolable.isInUse())
			((SurfaceListener) poolable.getValue()).detach(this, surface);
		poolable.delete();
	}

	/**
	 * The old control buffer is always dropped and, when going inactive, rebuilt from the texture
	 * or as a blank surface. It must exist before create, because ensureSurface derives the
	 * inactive main surface from it.
	 */
	protected void onActiveChanged(boolean value)
	{
		if (controlSurface != null)
		{
			control.deleteSurface(controlSurface);
			controlSurface = null;
		}
		
		if (!value)
		{
			int width = getWidth();
			int height = getHeight();
			
			if (sourceBacked)
			{
				SourceInfo sourceInfo = getSourceInfo();
				if (!(sourceInfo instanceof TextureData))
					throw new RuntimeException(decode(""));
				
				DxResource source = ((TextureData) sourceInfo).getResource();
				controlSurface = control.getSurface(source, false);
				if (controlSurface == null) throw new RuntimeException(decode(""));
				
			} else
			{
				controlSurface = control.getSurface(width, height, false);
				if (controlSurface == null) throw new RuntimeException(decode(""));
			}
		}
		
		create();
	}
	
	public void onTick()
	{
		// Each tick rebuilds the surface through create.
		create();
	}
	
	private static PooledInstanceFactory pool = new
		PooledInstanceFactory(BufferRenderer.class);
	
	/**
	 * Wraps a fresh sized sprite; this method allocates no surface itself.
	 */
	public static BufferRenderer create(ResourceProvider resource,
		DxControl control, int width, int height)
	{
		BufferRenderer renderer = (BufferRenderer) pool.acquire();
		renderer.sourceBacked = false;
		renderer.control = control;
		
		renderer.attach(RenderSprite.createSized(resource, width, height));
		return renderer;
	}
	
	/**
	 * Wraps an existing sprite; setting sourceBacked makes later surfaces copies of its
	 * TextureData resource.
	 */
	public static BufferRenderer createFromRenderer
		(DxControl control, RenderSprite sprite)
	{
		if (control == null || sprite == null)
			throw new RuntimeException(decode(""));
		BufferRenderer renderer = (BufferRenderer) pool.acquire();
		renderer.sourceBacked = true;
		renderer.control = control;
		renderer.attach(sprite);
		return renderer;
	}
	
	public void delete()
	{
		pool.release(this);
	}
	
	// Listeners.
	private PooledArrayList2 listeners3 = null;
	
	/**
	 * Clears per-use state and obtains a new pooled listener list, which stays valid until recycle
	 * deletes it.
	 */
	public void reuse()
	{
		super.reuse();
		surface = null;
		controlSurface = null;
		sprite = null;
		buffer = null;
		this.sourceBacked = false;
		
		listeners3 = PooledArrayList2.obtain();
	}
	
	/**
	 * Order matters here: listeners are detached while the list and surface still exist, then the
	 * list, the sprite source and both surfaces go, and super.recycle runs last.
	 */
	public void recycle()
	{
		notifyDetached3();
		listeners3.delete();
		listeners3 = null;
		
		// The shared source must still be attached, and when buffer is set it must be that same
		// object.
		RenderSprite sharedSource = detach();
		if (sharedSource == null)
			throw new RuntimeException(decode(""));
		
		if (buffer != null)
		{
			if (buffer != sharedSource)
				throw new RuntimeException(decode(""));
			buffer.delete();
			buffer = null;
		}
		
		if (surface != null)
		{
			control.deleteSurface(surface);
			surface = null;
		}
		
		if (controlSurface != null)
		{
			control.deleteSurface(controlSurface);
			controlSurface = null;
		}
		
		// A sprite still attached here is an error; detachSprite must come first.
		if (sprite != null)
			throw new RuntimeException(decode(""));
		
		sharedSource.deleteIfEmpty();
		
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
						key = 1;
						break;
					case 1:
						key = 82;
						break;
					case 2:
						key = 92;
						break;
					case 3:
						key = 20;
						break;
					default:
						key = 111;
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
