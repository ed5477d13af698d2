/*
 * Base for pooled render items that draw from a RenderSprite. attach binds one sprite and picks an
 * initial frame or full-size bounds, and setFrame turns a frame number into a source rectangle on
 * a sprite sheet. Listeners registered through addListener are told of attach and detach
 * notifications, which the onEvent overloads trigger. A layer can impose frame, bounds and offset
 * for a while through saveState and restoreState. While state is saved, attach notifications are
 * skipped and detach notifications throw. reuse must run before use and recycle after, because
 * they allocate and release the pooled bounds and listener list.
 */
package neat.system.graphics.renderer;

import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;
import neat.system.Recyclable;

public abstract class Drawable implements Recyclable
{
	/**
	 * Shared by all drawables; each new instance takes the current value as its serial and then
	 * advances it, so serials start at 10.
	 */
	static int counter = 10;
	
	public int serial = counter++;
	
	/**
	 * Source rectangle stored as x, y, width, height; frameIndex is -1 whenever bounds were set
	 * directly rather than by frame selection.
	 */
	private Bounds bounds;
	private int frameIndex;
	private boolean hasOffset;
	private float offsetX;
	private float offsetY;
	private boolean hasFrameOverride;
	private int frameOverride;
	private boolean active;
	private boolean locked;

	public static boolean flag;

	private RenderSprite source;
	private PooledArrayList2 listeners;

	/**
	 * Binds this drawable to one sprite and throws if it is already bound. If the sprite has a
	 * transparency colour, that colour is recorded as the frame override. Then frame 0 is selected
	 * when frames exist, otherwise the bounds cover the whole sprite.
	 */
	protected void attach(RenderSprite sprite)
	{
		if (this.source != null)
		{
			throw new RuntimeException(decode(""));
		}

		this.source = sprite;
		sprite.attachItem(this);

		if (sprite.hasTransparency())
		{
			setFrameOverride(sprite.getTransparencyColor());
		}

		if (getFrameCount() > 0)
		{
			setFrame(0);
		}
		else
		{
			setBounds(0, 0, sprite.getDrawableWidth(), sprite.getDrawableHeight());
		}
	}

	/**
	 * Inverse of attach: throws if unbound, unregisters from the sprite and returns the former
	 * sprite.
	 */
	protected RenderSprite detach()
	{
		if (this.source == null)
		{
			throw new RuntimeException(decode(""));
		}

		this.source.detachItem(this);
		RenderSprite ref = this.source;
		this.source = null;

		return ref;
	}

	public TextBuffer getImageData()
	{
		if (source == null)
			return null;
		else
			return source.getResource();
	}

	public boolean hasNoListeners()
	{
		return listeners.isEmpty();
	}

	/**
	 * A duplicate registration throws, and so does removing an unregistered listener, so each
	 * listener appears at most once.
	 */
	void addListener(AttachListener listener)
	{
		if (listeners.contains(listener))
		{
			throw new RuntimeException(decode(""));
		}
		
		listeners.add(listener);
	}

	void removeListener(AttachListener listener)
	{
		if (!listeners.contains(listener))
		{
			throw new RuntimeException(decode(""));
		}

		listeners.remove(listener);
	}

	/**
	 * Does nothing while state is saved by saveState; otherwise calls onAttached on every listener
	 * in list order.
	 */
	void notifyAttached()
	{
		if (stateSaved)
			return;
		
		for (int index = 0; index < listeners.count(); index++)
		{
			AttachListener listener = (AttachListener)listeners.get(index);
			listener.onAttached(this);
		}
	}

	/**
	 * Unlike notifyAttached, a detach notification during saved state throws instead of being
	 * skipped.
	 */
	void notifyDetached()
	{
		if (stateSaved)
		{
			throw new RuntimeException(decode(""));
		}

		for (int index = 0; index < listeners.count(); index++)
		{
			AttachListener listener = (AttachListener)listeners.get(index);
			listener.onDetached(this);
		}
	}

	// --------------------------------------------------
	// Accessors
	// --------------------------------------------------

	public SourceInfo getSourceInfo()
	{
		return source.getDrawable();
	}

	public int getWidth()
	{
		return source.getDrawableWidth();
	}

	public int getHeight()
	{
		return source.getDrawableHeight();
	}

	/**
	 * All bounds setters lead into setBoundsInternal with the frame index cleared to -1. The
	 * overloads take corners, a renderer Bounds (x, y, width, height converted to corners) or a
	 * loaded rectangle.
	 */
	protected void setBounds(int x1, int y1, int x2, int y2)
	{
		setBoundsInternal(x1, y1, x2, y2, false);
	}
	
	protected void setBounds(Bounds newBounds)
	{
		setBoundsInternal(newBounds.x , newBounds.y, newBounds.x + newBounds.width, newBounds.y + newBounds.height, false);
	}

	// A loaded rectangle: left, top, right, bottom
	public void setBounds(neat.system.graphics.Bounds newBounds)
	{
		setBounds(newBounds.x1, newBounds.y1, newBounds.x2, newBounds.y2);
	}

	/**
	 * @param x1 Left
	 * @param y1 Top
	 * @param x2 Right
	 * @param y2 Bottom
	 * @param keepFrameIterator true if the current frame index should be kept
	 */
	private void setBoundsInternal(int x1, int y1, int x2, int y2, boolean keepFrameIterator)
	{
		if (!keepFrameIterator)
			frameIndex = -1;
		
		// Corners become width and height, e.g. (10, 20, 74, 52) gives a 64 by 32 rectangle at
		// (10, 20).
		bounds.set(x1, y1, (x2 - x1), (y2 - y1));
	}

	/**
	 * Returns the drawable's own Bounds instance after validating it, so changes made through it
	 * affect this drawable.
	 */
	public Bounds getBounds()
	{
		bounds.validate();
		return bounds;
	}
	
	// --------------------------------------------------
	// Frames
	// --------------------------------------------------

	public void resetFrame()
	{
		if (getFrameCount() > 0)
			setFrame(0);
	}
	
	/**
	 * Animated sprites report their own frame count. Otherwise the count is the length of the
	 * shadow frame table, or 0 when there is no shadow or no table.
	 */
	protected int getFrameCount()
	{
		if (source.isAnimated())
		{
			return source.getFrameCount();
		}
		else if (source.shadow == null)
		{
			return 0;
		}
		else if (source.shadow.intArrayFrames == null)
		{
			return 0;
		}
		else
		{
			return source.shadow.intArrayFrames.length;
		}
	}
	
	/**
	 * Animated sprites keep the index themselves, and the bounds reset to the full drawable.
	 * Otherwise the index is clamped into the frame table, e.g. 9 with 4 frames becomes 3, and the
	 * table entry at that index picks the tile.
	 */
	protected void setFrame(int frameIndex)
	{
		if (source.isAnimated())
		{
			source.setFrameIndex(frameIndex);
			setBounds(0, 0, source.getDrawableWidth(), source.getDrawableHeight());
			return;
		}
		else if (source.shadow != null)
		{
			if (frameIndex < 0)
				frameIndex = 0;
			if (frameIndex >= source.shadow.intArrayFrames.length)
			{
				frameIndex = source.shadow.intArrayFrames.length - 1;
				if (frameIndex < 0)
					frameIndex = 0;
			}
			
			this.frameIndex = frameIndex;
		}
		else
		{
			this.frameIndex = 0;
		}
		
		int realFrameWidth = source.shadow.width;
		int realFrameHeight = source.shadow.height;
		int currentFrame = source.shadow.intArrayFrames[this.frameIndex];
		int nLines = source.getDrawableWidth();
		source.getDrawableHeight();
		int bitMapWidth = realFrameWidth;
		int column;
		int row;

		// A frame wider than the sheet fits no column, so the bounds stay unchanged even though
		// the clamped index was stored.
		if (bitMapWidth > nLines)
			return;

		// Frames are laid out row by row across the sheet width
		row = currentFrame / (nLines / bitMapWidth);
		column = currentFrame % (nLines / bitMapWidth);
		
		int x1 = column * realFrameWidth;
		int x2 = x1 + realFrameWidth; 
		int y1 = (row) * realFrameHeight;
		int y2 = y1 + realFrameHeight;

		// Passing true keeps the frame index just chosen, which the other bounds setters would
		// reset to -1.
		setBoundsInternal(x1, y1, x2, y2, true);
	}

	/**
	 * Returns the sprite's index for animated sources and -1 when there is no shadow. Otherwise it
	 * returns the stored index, which is -1 after a direct bounds change.
	 */
	public int getFrameIndex()
	{
		if (source.isAnimated())
		{
			return source.getFrameIndex();
		}
		else if (source.shadow == null)
		{
			return -1;
		}
		return frameIndex;
	}
	
	public boolean isAnimated()
	{
		return source.isAnimated();
	}
	
	// --------------------------------------------------
	// Frame Offsets
	// --------------------------------------------------

	public void setFrameOverride(int transparencyColor)
	{
		// Stores the colour value as the frame override. Only reuse and restoreState ever reset
		// the flag.
		frameOverride = transparencyColor;
		hasFrameOverride = true;
	}
	
	public void setOffset(float x, float y)
	{
		hasOffset = true;
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Sets offset and frame override together; clearOffset later drops only the offset flag and
	 * leaves the override in place.
	 */
	public void setFrameOffset(int frame, float x, float y)
	{
		hasOffset = true;

		frameOverride = frame;
		hasFrameOverride = true;

		offsetX = x;
		offsetY = y;
	}

	public boolean isOffsetSet()
	{
		return hasOffset;
	}

	public void clearOffset()
	{
		hasOffset = false;
	}

	public boolean isFrameOverridden()
	{
		return hasFrameOverride;
	}

	/**
	 * Throws unless an offset has been set, so callers must check isOffsetSet first.
	 */
	protected float getOffsetX()
	{
		if (isOffsetSet() == false)
			throw new RuntimeException(decode(""));
		
		return offsetX;
	}

	protected float getOffsetY()
	{
		if (isOffsetSet() == false)
			throw new RuntimeException(decode(""));
		
		return offsetY;
	}

	public int getFrameOverride()
	{
		return frameOverride;
	}
	
	public void onInvalidate()
	{
		
	}
	
	// --------------------------------------------------
	// State Masking
	// --------------------------------------------------

	private int savedFrameIndex;
	private Bounds savedBounds;
	private boolean savedHasOffset;
	private float savedOffsetX;
	private float savedOffsetY;
	private boolean savedHasFrameOverride;
	private int savedFrameOverride;
	private boolean stateSaved = false;
	
	/**
	 * Snapshots frame index, bounds, offset and override into the saved fields and marks state as
	 * saved. Bounds are copied only when set; otherwise the saved copy stays cleared. Each call
	 * must pair with restoreState, which writes everything back and clears the mark.
	 */
	void saveState()
	{
		stateSaved = true;
		savedFrameIndex = frameIndex;
		savedBounds.clear();
		if (bounds.isSet())
			savedBounds.copyFrom(bounds);
		savedHasOffset = hasOffset;
		savedHasFrameOverride = hasFrameOverride;
		savedFrameOverride = frameOverride;
		savedOffsetX = offsetX;
		savedOffsetY = offsetY;
	}

	void restoreState()
	{
		frameIndex = savedFrameIndex;
		bounds.clear();
		if (savedBounds.isSet())
			bounds.copyFrom(savedBounds);
		hasOffset = savedHasOffset;
		hasFrameOverride = savedHasFrameOverride;
		frameOverride = savedFrameOverride;
		offsetX = savedOffsetX;
		offsetY = savedOffsetY;
		stateSaved = false;
	}
	
	// --------------------------------------------------
	// Event callback
	// --------------------------------------------------
	
	public abstract void delete();
	
	/**
	 * Both event overloads ignore their arguments and only notify attach listeners.
	 */
	public void onEvent(Drawable r, int renderTargetStartX, int renderTargetStartY, int renderTargetEndX, int renderTargetEndY,
			int textureBoundsOffsetX, int textureBoundsOffsetY, int textureBoundsWidth, int textureBoundsHeight)
	{	
		notifyAttached();
	}

	public void onEvent(int x, int y, int width, int height, int frame)
	{
		notifyAttached();
	}

	public int getPriority()
	{
		return 0;
	}
	
	private int suppressCount;
	
	/**
	 * Counts nested requests: true increments, and false decrements but never below zero. For
	 * example, true, true, false leaves the count at 1, so the drawable is still suppressed. The
	 * hook receives the resulting state on every call, even when it did not change.
	 */
	public void setSuppressed(boolean isSuppressed)
	{
		if (isSuppressed)
			suppressCount++;
		else if (suppressCount > 0)
			suppressCount--;
		
		onSuppressedChanged(isSuppressed());
	}
	
	public boolean isSuppressed()
	{
		return suppressCount > 0;
	}
	
	protected void onSuppressedChanged(boolean isSuppressed) {}
	
	/**
	 * The hook fires only when the value actually changes.
	 */
	public void setActive(boolean active)
	{
		if (this.active != active)
		{
			this.active = active;
			onActiveChanged(active);
		}
	}
	
	protected void onActiveChanged(boolean active) {}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void onTick()
	{
		
	}
	
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
	
	public boolean isLocked()
	{
		return locked;
	}

	/**
	 * Takes fresh pooled bounds and a fresh listener list, resets the flags and marks the drawable
	 * active. It must come before any use, since recycle leaves these references null.
	 */
	public void reuse()
	{
		bounds = Bounds.obtain();
		savedBounds = Bounds.obtain();
		listeners = PooledArrayList2.obtain();
		hasOffset = false;
		hasFrameOverride = false;
		suppressCount = 0;
		active = true;
		locked = false;
	}
	
	/**
	 * Throws while any listener is still registered, so layers must let go first; then it returns
	 * the pooled objects and nulls the references.
	 */
	public void recycle()
	{
		if (listeners.count() > 0)
		{
			throw new RuntimeException(decode(""));
		}
		
		bounds.delete();
		savedBounds.delete();
		listeners.delete();
		bounds = null;
		savedBounds = null;
		listeners = null;
	}

	/**
	 * Reverses a per-character XOR whose key cycles through five values by position (index mod 5);
	 * it produces the exception texts.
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
					key = 66;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 105;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
			index++;
		}
		while (index < chars.length);

		return new String(chars);
	}
}
