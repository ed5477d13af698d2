/*
 * Keeps a DirectX surface that listeners can attach to for a Drawable, while blits aimed at it are
 * passed on to a BufferRenderer blitter. Its lifecycle follows BufferRenderer: allocateSurface
 * builds a surface and notifies listeners, release detaches them and frees it, create does both,
 * and a second controlSurface is kept while inactive. Each newly built surface sets a dirty flag
 * that consumeDirty reports once. Instances are pooled: the two factories set control, blitter and
 * sprite, reuse resets fields, and recycle frees the surfaces and the list.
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

public class ControlRenderer extends Drawable implements Activatable
{
	/**
	 * Удобно называть так ;-)
	 */
	DxSurface surface;
	
	/**
	 * Эта поверхность содержит буффер, используемый когда спрайт
	 * не активен.
	 */
	private DxSurface controlSurface;
	
	/**
	 * Используется для обращения к конкретной поверхности.
	 */
	private DxControl control;
	
	/**
	 * Спрайт, присоединённый на время отрисовки.
	 */
	private DxSprite sprite;
	
	/**
	 * Сюда перенаправляется отрисовка из другого буфера.
	 */
	private BufferRenderer blitter;
	
	/**
	 * True when built from an existing sprite; surfaces then copy its TextureData resource.
	 */
	private boolean sourceBacked;
	
	/**
	 * Set by allocateSurface for every new surface and cleared by consumeDirty.
	 */
	private boolean dirty;
	
	/**
	 * Null until reuse obtains it, and again after recycle deletes it.
	 */
	private PooledArrayList2 listeners2 = null;
	
	/**
	 * Reports true once per surface allocation: the first call clears the flag, and later calls
	 * return false until the next allocation.
	 */
	public boolean consumeDirty()
	{
		if (!dirty) return false;
		dirty = false;
		return true;
	}
	
	/**
	 * Only BufferRenderer sources are accepted, and the copy is done by the blitter's onEvent, so
	 * it lands in the blitter's surfaces.
	 */
	public void onEvent(Drawable source,
		int dl, int dt, int dr, int db,
		int sl, int st, int sr, int sb)
	{
		if (!(source instanceof BufferRenderer))
			throw new RuntimeException(decode(""));
		
		blitter.onEvent(source, dl, dt, dr, db, sl, st, sr, sb);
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
		// Only the sprite given to attachSprite may be detached; a missing or different one is an
		// error.
		if (this.sprite == null)
			throw new RuntimeException(decode(""));
		
		if (this.sprite != sprite)
			throw new RuntimeException(decode(""));
		
		this.sprite = null;
	}
	
	DxSprite getSprite()
	{
		if (sprite == null)
			throw new RuntimeException(decode(""));
		return sprite;
	}
	
	/**
	 * A draw request or an active renderer gives surface; a non-draw request while inactive gives
	 * controlSurface, which may be null.
	 */
	DxSurface selectSurface(boolean draw)
	{
		return draw || isActive() ? surface : controlSurface;
	}
	
	/**
	 * Allocated surface size, or 0 without a surface.
	 */
	public int getPriority()
	{
		return surface == null ? 0 :
			control.getSurfaceAllocatedLength(surface);
	}
	
	/**
	 * Listeners are detached before the surface is freed; the control buffer is kept.
	 */
	public void release()
	{
		notifyDetached2();
		if (surface != null)
		{
			control.deleteSurface(surface);
			surface = null;
		}
	}
	
	public void create()
	{
		release();
		// Unlike BufferRenderer, suppression alone keeps no surface; only listeners do.
		if (!listeners2.isEmpty())
			allocateSurface();
	}
	
	/**
	 * Uses the same three sources as BufferRenderer.ensureSurface, but a blank surface is also
	 * cleared to 0x00000000 over its full size, and no transparency settings are applied here.
	 */
	private void allocateSurface()
	{
		if (surface != null) return;
		
		int width = getWidth();
		int height = getHeight();
		
		DxSurface surface;
		
		if (!isActive())
		{
			if (controlSurface == null) return;
			surface = control.getSurface(controlSurface, true);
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
			surface = control.getSurface(width, height, true);
			if (surface == null) throw new RuntimeException(decode(""));
			DxColor color = DxColor.newDxColor();
			color.set(0x00000000);
			surface.surfaceFill(0f, 0f, width, height, color);
			color.delete();
		}
		
		this.surface = surface;
		notifyAttached2();
		// Each branch that builds a surface ends here, so dirty marks every new surface.
		dirty = true;
	}
	
	public void addListener(SurfaceListener listener)
	{
		boolean added = listeners2.contains(listener);
		if (added) throw new RuntimeException(
			decode("") + this + "");
		
		// The surface is built before the listener joins the list, so the notify pass skips it and
		// the attach below is its only one.
		if (listeners2.isEmpty())
		{
			allocateSurface();
		}
		
		listeners2.add(listener);
		
		if (surface != null)
			listener.attach(this, surface);
	}
	
	/**
	 * The listener is detached while still listed; once the last one leaves and the renderer is
	 * not suppressed, the surface is freed.
	 */
	public void removeListener(SurfaceListener listener)
	{
		boolean removed = listeners2.contains(listener);
		if (!removed) throw new RuntimeException(
			decode("") + this + "");
		
		if (surface != null)
			listener.detach(this, surface);
		
		listeners2.remove(listener);
		
		if (!isSuppressed() && listeners2.isEmpty())
			release();
	}
	
	/**
	 * Only unsuppressing has an effect, freeing the surface when no listeners remain; becoming
	 * suppressed allocates nothing.
	 */
	protected void onSuppressedChanged(boolean value)
	{
		if (value == false)
		{
			if (listeners2.isEmpty())
				release();
		}
	}
	
	/**
	 * Passes surface to each listener; the pooled iterator is deleted after the walk.
	 */
	private void notifyAttached2()
	{
		Poolable poolable = listeners2.iterator();
		while (poolable.isInUse())
			((SurfaceListener) poolable.getValue()).attach(this, surface);
		poolable.delete();
	}
	
	private void notifyDetached2()
	{
		Poolable poolable = listeners2.iterator();
		while (poolable.isInUse())
			((SurfaceListener) poolable.getValue()).detach(this, surface);
		poolable.delete();
	}
	
	/**
	 * The old control buffer is always dropped and, when going inactive, rebuilt before create,
	 * because allocateSurface derives the inactive main surface from it.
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
		PooledInstanceFactory(ControlRenderer.class);
	
	/**
	 * Создаёт чистый буффер.
	 */
	public static ControlRenderer create(ResourceProvider resource,
		DxControl control, BufferRenderer blitter)
	{
		ControlRenderer renderer = (ControlRenderer) pool.acquire();
		renderer.blitter = blitter;

		// Both the sprite and the surface take the blitter's size.
		final int width = blitter.getWidth();
		final int height = blitter.getHeight();
		
		renderer.sourceBacked = false;
		renderer.attach(RenderSprite.createSized(resource, width, height));
		
		// This factory allocates the surface at once and clears it to 0x00000000; dirty is not set
		// here.
		DxSurface surface = control.getSurface(width, height, true);
		if (surface == null) throw new RuntimeException(decode(""));
		
		DxColor cc = DxColor.newDxColor();
		cc.set(0x00000000);
		surface.surfaceFill(0, 0, width, height, cc);
		cc.delete();
		
		renderer.surface = surface;
		renderer.control = control;
		return renderer;
	}
	
	/**
	 * Создаёт буффер по готовому спрайту.
	 */
	public static ControlRenderer create(DxControl control, BufferRenderer blitter,
		RenderSprite sprite)
	{
		// Sprite-backed variant: no surface is built until a listener arrives.
		if (control == null || blitter == null)
			throw new RuntimeException(decode(""));
		ControlRenderer renderer = (ControlRenderer) pool.acquire();
		renderer.control = control;
		renderer.blitter = blitter;
		renderer.sourceBacked = true;
		renderer.attach(sprite);
		return renderer;
	}
	
	public void delete()
	{
		pool.release(this);
	}
	
	/**
	 * Resets every per-use field and obtains a fresh pooled listener list.
	 */
	public void reuse()
	{
		super.reuse();
		surface = null;
		controlSurface = null;
		sprite = null;
		blitter = null;
		sourceBacked = false;
		dirty = false;
		
		listeners2 = PooledArrayList2.obtain();
	}
	
	/**
	 * Listeners are detached while the list and surface still exist. A missing sprite source or
	 * blitter, or a sprite still attached, is an error. control and blitter are cleared so the
	 * pooled instance keeps no references.
	 */
	public void recycle()
	{
		notifyDetached2();
		listeners2.delete();
		listeners2 = null;
		
		RenderSprite sharedSource = detach();
		if (sharedSource == null)
			throw new RuntimeException(decode(""));
		
		if (blitter == null)
			throw new RuntimeException(decode(""));
		
		if (sprite != null)
			throw new RuntimeException(decode(""));
		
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
		
		blitter = null;
		control = null;
		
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
						key = 41;
						break;
					case 1:
						key = 49;
						break;
					case 2:
						key = 90;
						break;
					case 3:
						key = 55;
						break;
					default:
						key = 119;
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
