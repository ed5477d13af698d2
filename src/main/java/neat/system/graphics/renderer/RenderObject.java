/*
 * Tracks one on-screen element and applies its state to a parent Drawable when it is painted. That
 * state is its bounds clipped to a display area, a layer, visibility, a clip region still to
 * paint, and an optional saved frame, snapshot rectangle or offset. Changes to layer and
 * visibility always call notifyChange, while bounds and parent changes call it only while visible;
 * notifyChange tags the change with a code and calls the attached RenderObserver synchronously, so
 * an observer must be attached first. A RenderObjectListener on the parent keeps the parent link
 * in step with attach and detach events. Pooled Bounds are obtained in reuse and returned in
 * recycle, so reuse must run before any geometry call.
 */
package neat.system.graphics.renderer;

import java.awt.Rectangle;

import neat.system.Recyclable;

public abstract class RenderObject
  implements Recyclable
{
  /**
   * Receives onChanged from notifyChange; besides reuse, it is set and cleared only through
   * attachObserver and detachObserver, which throw on a second attach or on a detach with none
   * attached.
   */
  protected RenderObserver observer;
  private Drawable parent;
  /**
   * Code of the notification in progress; nonzero only while the observer's onChanged runs, see
   * hasState.
   */
  private int state;
  /**
   * Set by every notifyChange and cleared only by clearQueued, so a consumer can tell which
   * objects changed since it last cleared the flag.
   */
  private boolean queued;
  private int layer;
  protected Bounds bounds;
  private boolean visible;
  private RenderObjectListener listenerHandle;
  /**
   * Limit that setBounds clips the bounds to; set by setDisplayArea.
   */
  protected Bounds displayArea;
  /**
   * Area still to be painted, kept inside the bounds by clipTo; when it is unset, paint returns
   * without drawing.
   */
  protected Bounds clipRegion;
  /**
   * Rectangle pushed onto the parent's bounds in paint when no frame is saved; cleared when saved
   * turns true.
   */
  private Bounds snapshotRect;
  private int frame;
  /**
   * When true, paint and getFrame use the stored frame instead of the parent's current frame
   * index.
   */
  private boolean saved;
  protected boolean hasOffset;
  /**
   * Chooses in paint between the parent's setFrameOffset with offsetIndex and its plain setOffset.
   */
  protected boolean hasIndexOffset;
  protected int offsetIndex;
  protected float offsetX;
  protected float offsetY;
  public int serialNumber;
  /**
   * Shared counter for serial numbers: the first object built gets 1000, the next 1001, and so on.
   */
  static int idCounter = 1000;

  public RenderObject() {
    this.serialNumber = idCounter++;
  }

  protected abstract void prepare();

  protected abstract void finish();

  /**
   * Package-private, and only one observer can be linked at a time.
   */
  void attachObserver(RenderObserver paramRenderObserver) {
    if (this.observer != null) {
      throw new RuntimeException(decodeString(""));
    }
    this.observer = paramRenderObserver;
  }

  void detachObserver() {
    if (this.observer == null) {
      throw new RuntimeException(decodeString(""));
    }
    this.observer = null;
  }

  /**
   * Rejects any negative value, including x and y, unlike setBounds; existing bounds are not
   * re-clipped here, so the new area takes effect at the next setBounds call.
   */
  void setDisplayArea(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    if ((paramInt1 < 0) || (paramInt2 < 0) || (paramInt3 < 0) || (paramInt4 < 0)) {
      throw new RuntimeException(decodeString("") + paramInt1 + " " +
        paramInt2 + " " +
        paramInt3 + " " + paramInt4);
    }

    this.displayArea.set(paramInt1, paramInt2, paramInt3, paramInt4);
    if (isVisible()) {
      notifyChange(6);
    }
  }

  /**
   * Only width and height are checked; x and y may be negative.
   */
  public void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    if ((paramInt3 < 0) || (paramInt4 < 0)) {
      throw new RuntimeException(decodeString("") + paramInt3 +
        "" + paramInt4);
    }

    this.bounds.set(paramInt1, paramInt2, paramInt3, paramInt4);

    // Stores the overlap with the display area, so the getters report the clipped rectangle; e.g.
    // bounds (-10, 0, 50, 20) inside display area (0, 0, 640, 480) become (0, 0, 40, 20).
    this.bounds.intersect(this.displayArea);
    // The clip is reset to the whole new bounds so the next paint redraws all of it.
    this.clipRegion.copyFrom(this.bounds);
    if (isVisible()) {
      notifyChange(6);
    }
  }
  public void setBoundsFromRect(Rectangle paramRectangle) {
    setBounds(paramRectangle.x, paramRectangle.y, paramRectangle.width, paramRectangle.height); } 
  /**
   * Does nothing when the value is unchanged; otherwise it unions the bounds into the clip so the
   * area is repainted whether the object appears or disappears, and notifies with code 2 even when
   * hiding.
   */
  public void setVisible(boolean paramBoolean) { if (this.visible != paramBoolean) {
      this.visible = paramBoolean;
      this.clipRegion.union(this.bounds);
      notifyChange(2);
    }
  }
  public boolean isVisible() {
    return this.visible; } 
  /**
   * Unlike setVisible, this notifies with code 1 even when the layer is unchanged or the object is
   * hidden.
   */
  public final void setLayer(int paramInt) {
    this.layer = paramInt;
    this.clipRegion.union(this.bounds);
    notifyChange(1);
  }
  public final int getLayer() {
    return this.layer; } 
  /**
   * Calls the observer synchronously and resets state to 0 afterwards, so hasState(code) is true
   * only inside onChanged; with no observer attached this throws NullPointerException.
   */
  public void notifyChange(int paramInt) {
    this.state = paramInt;
    this.queued = true;
    this.observer.onChanged(this);
    this.state = 0;
  }
  public void clearQueued() {
    this.queued = false;
  }
  public boolean isQueued() {
    return this.queued; } 
  public int getX() {
    return this.bounds.getX(); } 
  public int getY() {
    return this.bounds.getY(); } 
  public int getWidth() {
    return this.bounds.getWidth(); } 
  public int getHeight() {
    return this.bounds.getHeight(); } 
  public Bounds getBounds() {
    return this.bounds; } 
  /**
   * True when the given region overlaps these bounds; clipTo uses it to skip regions that miss the
   * object.
   */
  public boolean isWithin(Bounds paramBounds) {
    return paramBounds.intersects(this.bounds);
  }

  /**
   * Moves the listener from the old parent to the new one, so only the current parent's attach and
   * detach events reach this object; a visible object then gets its full bounds as clip and a code
   * 7 notification.
   */
  public void setParent(Drawable paramDrawable) { if (paramDrawable == null) {
      throw new RuntimeException(decodeString(""));
    }
    if (this.parent != null) {
      this.parent.removeListener(this.listenerHandle);
    }
    this.parent = paramDrawable;
    this.parent.addListener(this.listenerHandle);

    if (isVisible()) {
      this.clipRegion.copyFrom(this.bounds);
      notifyChange(7);
    }
  }
  /**
   * Hiding comes first, so the observer is notified while the parent link still exists; the
   * listener is then removed before the link is dropped.
   */
  public void removeParent() {
    if (this.parent == null) {
      return;
    }
    setVisible(false);
    this.parent.removeListener(this.listenerHandle);
    this.parent = null;
  }
  public Drawable getParent() {
    return this.parent; } 
  /**
   * Setting a snapshot turns saved off, so paint pushes this rectangle instead of a stored frame.
   */
  public void setSnapshotRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    this.snapshotRect.set(paramInt1, paramInt2, paramInt3, paramInt4);
    setSaved(false);
  }
  public boolean hasSnapshot() {
    return this.snapshotRect.isSet(); } 
  public Bounds getSnapshot() {
    if (!hasSnapshot()) {
      throw new RuntimeException(decodeString(""));
    }
    return this.snapshotRect;
  }
  /**
   * Clears the snapshot only when saved goes from false to true, so a stored frame and a snapshot
   * are not both applied.
   */
  public void setSaved(boolean paramBoolean) {
    if ((paramBoolean) && (!this.saved)) {
      this.snapshotRect.clear();
    }
    this.saved = paramBoolean;
  }
  public boolean isSaved() {
    return this.saved; } 
  /**
   * The frame count comes from the parent, and this throws when there is none.
   */
  public int getFrameCount() {
    if (this.parent == null) {
      throw new RuntimeException(decodeString(""));
    }
    return this.parent.getFrameCount(); } 
  public void setFrame(int paramInt) {
    if (this.parent == null) {
      throw new RuntimeException(decodeString(""));
    }
    // Clamps into 0..count-1; e.g. with 4 frames, 9 becomes 3 and -2 becomes 0, and with 0 frames
    // any value ends as 0 because the lower clamp runs last.
    if (paramInt >= getFrameCount()) paramInt = getFrameCount() - 1;
    if (paramInt < 0) paramInt = 0;
    this.frame = paramInt;
  }
  /**
   * Returns the stored frame only while saved; otherwise it follows the parent's live frame index.
   */
  public int getFrame() {
    if (this.parent == null) {
      throw new RuntimeException(decodeString(""));
    }
    if (isSaved()) {
      return this.frame;
    }
    return this.parent.getFrameIndex();
  }

  /**
   * Clears the index flag so paint uses the parent's plain setOffset.
   */
  public void setOffset(float paramFloat1, float paramFloat2)
  {
    this.hasOffset = true;
    this.hasIndexOffset = false;
    this.offsetX = paramFloat1;
    this.offsetY = paramFloat2;
  }

  public void setIndexOffset(int paramInt, float paramFloat1, float paramFloat2) {
    this.hasOffset = true;
    this.offsetIndex = paramInt;
    this.hasIndexOffset = true;
    this.offsetX = paramFloat1;
    this.offsetY = paramFloat2; } 
  public boolean hasOffset() {
    return this.hasOffset; } 
  /**
   * Only the flag is cleared; the stored values are ignored until an offset is set again.
   */
  public void clearOffset() {
    this.hasOffset = false;
  }
  /**
   * Grows the clip by the given region, then trims it back to the bounds, so the clip never
   * extends past them; regions that miss the bounds are ignored.
   */
  public void clipTo(Bounds paramBounds) {
    if (!isWithin(paramBounds)) {
      return;
    }
    this.clipRegion.union(paramBounds);
    this.clipRegion.intersect(this.bounds); } 
  protected boolean hasClip() {
    return this.clipRegion.isSet(); } 
  /**
   * Makes the whole bounds part of the clip; the listener calls this when the parent is attached.
   */
  protected void resetClip() {
    this.clipRegion.union(this.bounds);
  }
  void clearClip() {
    this.clipRegion.clear();
  }
  private void checkClip() {
    if (!hasClip())
      throw new RuntimeException(decodeString(""));
  }
  Bounds getClip()
  {
    checkClip();
    return this.clipRegion;
  }

  /**
   * Calls the parent's onEvent with the layer's drawable, the part of the bounds inside the
   * layer's area, and that part scaled into the drawable's bounds, all between applyToDrawable and
   * revertFromDrawable; it does nothing when there is no overlap or no parent.
   */
  void drawInto(RenderLayer paramRenderLayer) {
    if (!this.bounds.intersects(paramRenderLayer.getSize())) {
      return;
    }
    Drawable localDrawable1 = getParent();
    if (localDrawable1 == null) {
      return;
    }
    paramRenderLayer.applyToDrawable();

    Drawable localDrawable2 = paramRenderLayer.getDrawable();

    // Temporary taken from the Bounds pool and returned with delete before the method ends.
    Bounds localBounds1 = Bounds.obtain();
    localBounds1.copyFrom(this.bounds);
    localBounds1.intersect(paramRenderLayer.getSize());

    Bounds localBounds2 = localDrawable2.getBounds();

    Bounds localBounds3 = paramRenderLayer.getSize();
    // Maps the overlap proportionally from the layer's area onto the drawable's bounds. Example:
    // with layer area (0, 0, 200, 100), drawable bounds (10, 20, 400, 200) and overlap (50, 25,
    // 100, 50), we get f1=50, f2=25, f5=400*0.25=100, f6=50, f7=400*0.75=300 and f8=150, giving
    // i=110, j=70, k=310, m=170.
    float f1 = localBounds1.x - localBounds3.getX();
    float f2 = localBounds1.y - localBounds3.getY();
    float f3 = localBounds1.getWidth();
    float f4 = localBounds1.getHeight();

    float f5 = 0.0F;
    float f6 = 0.0F;
    float f7 = 0.0F;
    float f8 = 0.0F;

    f5 = localBounds2.getWidth() * (f1 / localBounds3.getWidth());
    f6 = localBounds2.getHeight() * (f2 / localBounds3.getHeight());
    f7 = localBounds2.getWidth() * ((f1 + f3) / localBounds3.getWidth());
    f8 = localBounds2.getHeight() * ((f2 + f4) / localBounds3.getHeight());

    // Adding 0.5 before the int cast rounds non-negative values to the nearest integer; the cast
    // alone would truncate.
    int i = (int)(f5 + localBounds2.getX() + 0.5F);
    int j = (int)(f6 + localBounds2.getY() + 0.5F);
    int k = (int)(f7 + localBounds2.getX() + 0.5F);
    int m = (int)(f8 + localBounds2.getY() + 0.5F);

    int n = localBounds1.x;
    int i1 = localBounds1.y;
    // Passes the layer's drawable, then the overlap as left, top, right, bottom, then the mapped
    // rectangle in the same order.
    localDrawable1
      .onEvent(localDrawable2, n, i1, n + localBounds1
      .getWidth(), i1 + localBounds1
      .getHeight(), i, j, 
      k, m);

    paramRenderLayer.revertFromDrawable();
    localBounds1.delete();
    Object localObject = null;
  }

  /**
   * Draws the clipped part of this object through the given drawable's onEvent. The parent's
   * frame, snapshot bounds and offset are applied only between saveState and restoreState, and the
   * method returns before prepare when there is no clip or no parent.
   */
  void paint(Drawable paramRecyclableDrawable, Bounds paramBounds) {
    if (!hasClip()) {
      return;
    }
    Drawable localDrawable1 = getParent();
    if (localDrawable1 == null) {
      return;
    }
    prepare();

    // Narrows the stored clip itself, not a copy, so the clip stays reduced to the paint area
    // after the call.
    this.clipRegion.intersect(paramBounds);

    Bounds localBounds1 = Bounds.obtain();
    localBounds1.copyFrom(this.clipRegion);

    localDrawable1.saveState();

    // A saved frame takes precedence; the snapshot replaces the parent's bounds only when no frame
    // is saved.
    if (isSaved()) localDrawable1.setFrame(getFrame());
    else if (hasSnapshot()) {
      localDrawable1.setBounds(getSnapshot());
    }

    if (hasOffset()) {
      if (this.hasIndexOffset)
        localDrawable1.setFrameOffset(this.offsetIndex, this.offsetX, this.offsetY);
      else {
        localDrawable1.setOffset(this.offsetX, this.offsetY);
      }

    }

    Bounds localBounds2 = localDrawable1.getBounds();

    Bounds localBounds3 = getBounds();
    // Maps the clip from this object's bounds onto the parent's bounds as set above. Example: with
    // bounds (100, 50, 40, 20), clip (110, 55, 20, 10) and parent bounds (0, 0, 80, 40), we get
    // f1=10, f2=5, f5=80*0.25=20, f6=10, f7=80*0.75=60 and f8=30, so i=20, j=10, k=60, m=30.
    float f1 = localBounds1.x - localBounds3.getX();
    float f2 = localBounds1.y - localBounds3.getY();
    float f3 = localBounds1.getWidth();
    float f4 = localBounds1.getHeight();

    float f5 = 0.0F;
    float f6 = 0.0F;
    float f7 = 0.0F;
    float f8 = 0.0F;

    f5 = localBounds2.getWidth() * (f1 / localBounds3.getWidth());
    f6 = localBounds2.getHeight() * (f2 / localBounds3.getHeight());
    f7 = localBounds2.getWidth() * ((f1 + f3) / localBounds3.getWidth());
    f8 = localBounds2.getHeight() * ((f2 + f4) / localBounds3.getHeight());

    int i = (int)(f5 + localBounds2.getX() + 0.5F);
    int j = (int)(f6 + localBounds2.getY() + 0.5F);
    int k = (int)(f7 + localBounds2.getX() + 0.5F);
    int m = (int)(f8 + localBounds2.getY() + 0.5F);

    int n = localBounds1.x;
    int i1 = localBounds1.y;
    paramRecyclableDrawable.onEvent(localDrawable1, n, i1, n + localBounds1
      .getWidth(), i1 + localBounds1
      .getHeight(), i, j, 
      k, m);

    // Undoes the frame, bounds and offset changes so they do not outlast this paint call.
    localDrawable1.restoreState();
    localBounds1.delete();
    Object localObject = null;
  }

  /**
   * Ignores both arguments and only runs the subclass's finish hook.
   */
  void repaint(Drawable paramRecyclableDrawable, Bounds paramBounds) {
    finish();
  }
  /**
   * Meaningful only during the observer's onChanged; the codes used here are 1 for layer, 2 for
   * visibility, 6 for bounds or display area, and 7 for parent.
   */
  public boolean hasState(int paramInt) {
    return this.state == paramInt; } 
  /**
   * Each reuse gets fresh pooled Bounds and a new listener; frame, saved flag and offsets are not
   * reset here.
   */
  public void reuse() {
    this.layer = 0;
    this.parent = null;
    this.observer = null;
    this.visible = false;
    this.queued = false;

    this.bounds = Bounds.obtain();
    this.displayArea = Bounds.obtain();
    this.clipRegion = Bounds.obtain();
    this.snapshotRect = Bounds.obtain();

    this.listenerHandle = new RenderObjectListener(this);
  }

  /**
   * Throws unless removeParent ran first; the observer check runs after the four Bounds are
   * returned to the pool.
   */
  public void recycle() {
    if (this.parent != null) {
      throw new RuntimeException(decodeString(""));
    }
    this.bounds.delete();
    this.displayArea.delete();
    this.clipRegion.delete();
    this.snapshotRect.delete();

    this.bounds = null;
    this.displayArea = null;
    this.clipRegion = null;
    this.snapshotRect = null;
    if (this.observer != null) {
      throw new RuntimeException(decodeString(""));
    }
  }
  public int getSerial() {
    return this.serialNumber; } 
  public abstract void delete();

  /**
   * Package-level access to the private parent, so RenderObjectListener can check and clear it
   * without removing the listener or sending notifications.
   */
  static Drawable getParentOf(RenderObject paramRenderObject) {
    return paramRenderObject.parent; } 
  static void setParentOf(RenderObject paramRenderObject, Drawable paramDrawable) {
    paramRenderObject.parent = paramDrawable; } 

  // XOR-decodes an obfuscated string with a repeating five-value key.
  private static String decodeString(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    int i = 0;
    do {
      int j;
      switch (i % 5) {
      case 0:
        j = 127;
        break;
      case 1:
        j = 36;
        break;
      case 2:
        j = 91;
        break;
      case 3:
        j = 88;
        break;
      default:
        j = 8;
      }
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ j);
      i++;
    } while (i < arrayOfChar.length);
    return new String(arrayOfChar);
  }
}
