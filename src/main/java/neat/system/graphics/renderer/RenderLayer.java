/*
 * Pooled layer that places one drawable on screen with position, size, z-order, enabled state, a
 * pending frame or bounds, scale and dirty regions. Each visible change calls dispatchEvent, which
 * stores an event code and hands the layer to its owner's applyObjectClip. Before drawing,
 * applyToDrawable saves the drawable's state and pushes the pending frame or bounds and the scale
 * into it; revertFromDrawable restores that state afterwards. A LayerListener created in reuse
 * ties the layer to its drawable's attach and detach notifications.
 */
package neat.system.graphics.renderer;

import neat.pool.PooledArrayList2;
import neat.system.Recyclable;

public abstract class RenderLayer implements Recyclable
{
	/**
	 * Separate from the Drawable counter; layer serials also start at 10, and LayerListener
	 * returns them as listener ids.
	 */
	static int counter = 10;
	
	public int serial = counter++;
	
	private LayerOwner owner;
	private Drawable drawable;
	/**
	 * Width and height are stored in the x/y slots of size, and x and y in its width/height slots;
	 * the getters below read them back from those same slots.
	 */
	private Bounds size;
	/**
	 * Receives a copy of size on clearPending and is what hasSavedBounds and getSavedBounds
	 * expose.
	 */
	private Bounds clip;
	private boolean enabled;
	private int zOrder;
	private PooledArrayList2 dirtyRegions;
	private boolean pending;
	/**
	 * Nonzero only while dispatchEvent runs; it is reset to 0 once the owner returns.
	 */
	int eventType;
	private LayerListener adapter;

	private boolean framePending;
	private int pendingFrame;
	private Bounds pendingBounds;

	private boolean hasScale;
	private boolean hasRotation;
	private int rotation;
	private float scaleX;
	private float scaleY;

	static Drawable drawableOf(RenderLayer layer)
	{
		return layer.drawable;
	}

	static void assignDrawable(RenderLayer layer, Drawable drawable)
	{
		layer.drawable = drawable;
	}

	protected abstract void onApply();

	protected abstract void onRevert();

	// Size
	public final void setSize(int width, int height)
	{
		// No-op when unchanged; otherwise it stores the new values and dispatches event 4, but
		// only if enabled.
		if (getWidth() == width && getHeight() == height)
			return;

		size.setPosition(width, height);

		if (isEnabled())
			dispatchEvent(4);
	}

	public final int getWidth()
	{
		return size.getX();
	}

	public final int getHeight()
	{
		return size.getY();
	}

	// Position
	public final void setPosition(int x, int y)
	{
		// Same pattern as setSize, with event 6.
		if (getX() == x && getY() == y)
			return;

		size.setSize(x, y);

		if (isEnabled())
			dispatchEvent(6);
	}

	public final int getX()
	{
		size.validate();
		return size.getWidth();
	}

	public final int getY()
	{
		size.validate();
		return size.getHeight();
	}

	// Z-Order
	public final void setZOrder(int zOrder)
	{
		// Unlike size and position, a z-order change dispatches event 1 even on a disabled layer,
		// so an owner must already be set.
		if (this.zOrder == zOrder)
			return;

		this.zOrder = zOrder;

		dispatchEvent(1);
	}

	public final int getZOrder()
	{
		return zOrder;
	}

	// Drawable
	public void setDrawable(Drawable drawable)
	{
		// Rejects null and moves the listener from any previous drawable to the new one. It sizes
		// the layer from frame 0's bounds when frames exist, otherwise from the whole drawable.
		// Event 7 follows only when enabled.
		if (drawable == null)
			throw new RuntimeException(decode(""));

		if (this.drawable != null)
			this.drawable.removeListener(adapter);

		this.drawable = drawable;
		drawable.addListener(adapter);

		if (drawable.getFrameCount() > 0)
		{
			drawable.resetFrame();
			size.setSize(drawable.getBounds().getWidth(), drawable.getBounds().getHeight());
		}
		else
		{
			size.setSize(drawable.getWidth(), drawable.getHeight());
		}

		if (isEnabled())
			dispatchEvent(7);
	}

	public void clearDrawable()
	{
		// Disabling first dispatches event 2 while the drawable is still present, since setEnabled
		// ignores changes on a layer without a drawable.
		if (drawable == null)
			return;

		setEnabled(false);
		drawable.removeListener(adapter);
		drawable = null;
	}

	public Drawable getDrawable()
	{
		return drawable;
	}

	// State
	public void setEnabled(boolean enabled)
	{
		// Without a drawable the call is ignored, so a layer cannot become enabled before
		// setDrawable.
		if (this.enabled == enabled)
			return;

		if (drawable != null)
		{
			this.enabled = enabled;
			dispatchEvent(2);
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	// Inside / overlap
	public boolean contains(Bounds dirty)
	{
		return size.intersects(dirty);
	}

	public void addDirtyRegion(RenderObject renderObject)
	{
		dirtyRegions.add(renderObject);

		if (isEnabled())
			dispatchEvent(9);
	}

	public void removeDirtyRegion(RenderObject renderObject)
	{
		dirtyRegions.remove(renderObject);

		if (isEnabled())
			dispatchEvent(10);
	}

	public boolean isRegionClean(RenderObject renderObject)
	{
		return !isRegionDirty(renderObject);
	}

	public boolean isRegionDirty(RenderObject renderObject)
	{
		return dirtyRegions.contains(renderObject);
	}

	public boolean needsRedraw(RenderObject renderObject)
	{
		if (!isEnabled())
			return false;

		return isRegionDirty(renderObject);
	}

	/**
	 * pendingBounds stores the raw corners through set, so x2 and y2 are compared against its
	 * width and height fields. A pending frame always forces replacement, and clearPendingBounds
	 * drops it in favour of the explicit bounds.
	 */
	public void setBounds(int x1, int y1, int x2, int y2)
	{
		if (framePending || x1 != pendingBounds.x || y1 != pendingBounds.y || x2 != pendingBounds.width
				|| y2 != pendingBounds.height)
		{
			clearPendingBounds();
			pendingBounds.set(x1, y1, x2, y2);

			if (isEnabled())
				dispatchEvent(7);
		}
	}

	public boolean hasPendingBounds()
	{
		return pendingBounds.isSet();
	}

	public Bounds getPendingBounds()
	{
		if (!hasPendingBounds())
			throw new RuntimeException(decode(""));

		return pendingBounds;
	}

	public boolean isFramePending()
	{
		return framePending;
	}

	public void clearPendingBounds()
	{
		framePending = false;
		pendingBounds.clear();
	}

	// Frames
	public int getFrameCount()
	{
		if (drawable == null)
			throw new RuntimeException(decode(""));

		return drawable.getFrameCount();
	}

	public void setFrame(int index)
	{
		// Clamps the index into the frame range, e.g. 9 with 4 frames becomes 3, and with no
		// frames -1 becomes 0. Repeating the already pending frame returns early. Otherwise the
		// pending bounds are discarded and the adapter dispatches event 7 whatever the enabled
		// state.
		if (drawable == null)
			throw new RuntimeException(decode(""));

		// Retain current selected frame
		if (pendingFrame == index && isFramePending())
			return;

		if (index >= getFrameCount())
			index = getFrameCount() - 1;

		if (index < 0)
			index = 0;

		framePending = true;
		pendingFrame = index;
		pendingBounds.clear();

		adapter.onAttached(getDrawable());
	}

	public int getFrame()
	{
		if (drawable == null)
			throw new RuntimeException(decode(""));

		// A pending frame wins over the drawable's own index.
		if (isFramePending())
			return pendingFrame;
		else
			return drawable.getFrameIndex();
	}

	// Misc.
	public void setScale(float offsetX, float offsetY)
	{
		// The pair (1, 0) matches the defaults returned by getScaleX and getScaleY, so it clears
		// the flag instead of storing values.
		if (offsetX == 1 && offsetY == 0)
		{
			resetScale();
		}
		else
		{
			hasScale = true;

			scaleX = offsetX;
			scaleY = offsetY;
		}
	}

	public void setRotation(int angle, float offsetX, float offsetY)
	{
		// Records the angle and delegates to setScale, so a (1, 0) pair still clears the scale
		// while rotation stays set.
		hasRotation = true;
		rotation = angle;
		setScale(offsetX, offsetY);
	}

	public boolean hasScale()
	{
		return hasScale;
	}

	public void resetScale()
	{
		hasScale = false;
	}

	public float getScaleX()
	{
		if (!hasScale)
			return 1;

		return scaleX;
	}

	public float getScaleY()
	{
		if (!hasScale)
			return 0;

		return scaleY;
	}

	// Internal; package-private
	void setOwner(LayerOwner owner)
	{
		this.owner = owner;
	}

	void clearOwner()
	{
		owner = null;
	}

	Bounds getSize()
	{
		size.validate();
		return size;
	}

	/**
	 * Must pair with revertFromDrawable. The drawable's state is saved first, then a pending frame
	 * takes precedence over pending bounds, the scale is pushed in as the drawable's offset, and
	 * the subclass hook runs last.
	 */
	void applyToDrawable()
	{
		Drawable drawable = getDrawable();
		drawable.saveState();

		if (isFramePending())
			drawable.setFrame(getFrame());
		else if (hasPendingBounds())
			drawable.setBounds(getPendingBounds());

		if (hasScale())
			drawable.setOffset(scaleX, scaleY);
		else
			drawable.clearOffset();

		onApply();
	}

	void revertFromDrawable()
	{
		// Runs the subclass hook before restoring, so the hook still sees the applied frame,
		// bounds and offset.
		onRevert();
		getDrawable().restoreState();
	}

	// Saved bounds
	boolean hasSavedBounds()
	{
		return clip.isSet();
	}

	Bounds getSavedBounds()
	{
		return clip;
	}

	// Pending
	void dispatchEvent(int eventType)
	{
		// Stores the code and marks the layer pending, then rejects code 0 and a missing owner. It
		// lets the owner process the layer and resets the code to 0. The pending flag stays set
		// until clearPending.
		this.eventType = eventType;
		pending = true;

		// 0 means no event
		if (isEvent(0))
			throw new RuntimeException(decode(""));

		if (owner == null)
			throw new RuntimeException(decode(""));

		owner.applyObjectClip(this);
		this.eventType = 0;
	}

	boolean isPending()
	{
		return pending;
	}

	void clearPending()
	{
		// Copying size into clip afterwards is what hasSavedBounds and getSavedBounds then expose.
		pending = false;
		
		clip.copyFrom(getSize());
	}

	boolean isEvent(int eventType)
	{
		return this.eventType == eventType;
	}

	public boolean isCacheable()
	{
		return false;
	}

	public void onChanged()
	{
	}

	/**
	 * Resets the flags and takes fresh pooled bounds, a pooled list and a new LayerListener; this
	 * must come before any use.
	 */
	public void reuse()
	{
		zOrder = 0;
		drawable = null;
		owner = null;
		enabled = false;
		pending = false;
		hasScale = false;
		hasRotation = false;
		size = Bounds.obtain();
		clip = Bounds.obtain();
		dirtyRegions = PooledArrayList2.obtain();
		pendingBounds = Bounds.obtain();
		adapter = new LayerListener(this);
	}

	public void recycle()
	{
		// Throws while a drawable is still assigned, so clearDrawable must come first; then it
		// releases the pooled objects and nulls the references.
		if (drawable != null)
			throw new RuntimeException(decode(""));

		size.delete();
		clip.delete();
		pendingBounds.delete();
		dirtyRegions.delete();
		size = null;
		clip = null;
		pendingBounds = null;
		dirtyRegions = null;
		adapter = null;
	}

	public abstract void delete();

	/**
	 * Same position-keyed XOR scheme as in Drawable, with this class's own five key values.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		int index = 0;

		do
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 92;
					break;
				case 1:
					key = 100;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 28;
					break;
				default:
					key = 118;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
			index++;
		}
		while (index < chars.length);

		return new String(chars);
	}
}
