/*
 * Base class for scene items that keep a grid cell position, a render layer, and render state
 * derived from it: scale, stretch, z-level, color and enabled. Setters mostly store a value and
 * raise a dirty flag. lateUpdate then calls refreshDirty, which pushes each dirty part to the
 * renderer and notifies the board controller and the subclass hooks. step advances blinking, the
 * scale/fade animation and a delayed effect each tick. Pooled lifetimes run from reuse, which
 * obtains the layout sprite and the effect vector, to recycle, which unhooks the item from the
 * board, tile map and renderer and frees what it holds.
 */
package app.effects;

import app.config.Probe;
import app.core.Animatable;
import app.core.Suspendable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.model.EffectData;
import app.effects.model.ModelData;
import app.engine.Sprite;
import app.engine.SpriteOwner;
import app.grid.CellCursor;
import app.grid.GridLayout;
import app.grid.TileMap;
import app.grid.TileSprite;
import neat.geometry.ReadableVector2;
import neat.geometry.Vector2;
import neat.pool.TextBuffer;
import neat.loader.TaskRequest;
import neat.system.graphics.renderer.RenderLayer;

/*
 * Abstract base class for all visual items
 */
public abstract class Widget extends BaseEffect
    implements Animatable, Updatable, Suspendable, ItemSource, SpriteOwner,
	       ItemListener
{
    /**
     * Returned by isRunning; handleEvent, onScroll and isActive do nothing or report false while
     * it is unset. reuse sets it and recycle clears it.
     */
    private boolean active;

    protected void setActive(boolean active)
    {
	this.active = active;
    }

    public void activate()
    {
	setActive(true);
    }

    public boolean isRunning()
    {
	return active;
    }

    //----------------------------------------------------------------------
    // grid position
    //----------------------------------------------------------------------
    private int cellX;
    /**
     * cellX/cellY are the item's position in grid units. The camera converts them to columns, rows
     * and pixels.
     */
    private int cellY;
    /**
     * Obtained in reuse and deleted in recycle, so it is null outside a pooled lifetime.
     */
    private TileSprite layout = null;
    /**
     * attached lets applyLayout add the layout to the tile map. registered records that it is
     * currently added.
     */
    private boolean attached;
    private boolean registered;
    /**
     * Cell at which the layout was last added to the tile map, so it can be removed from the same
     * place after the item moves.
     */
    private int lastCellX;
    private int lastCellY;

    /**
     * Every cell setter comes here. The tile map entry is moved at once, while the renderer
     * position is only flagged and applied on the next refresh.
     */
    protected void invalidate()
    {
	syncLayout();
        markPositionDirty();
    }

    /**
     * Called at the end of loadFrom. It moves the item to cell (0,0), then rebuilds the layout's
     * extent from the camera.
     */
    private void reset()
    {
        cellX = 0;
        cellY = 0;
        invalidate();
        updateBounds();
    }

    /**
     * Unchanged coordinates return early, so the tile map is not needlessly unregistered and
     * re-registered.
     */
    public void setCell(int x, int y)
    {
	if (cellX == x && cellY == y)
	    return;
	cellX = x;
	cellY = y;
	invalidate();
    }

    public void setCellX(int x)
    {
	if (cellX == x)
	    return;
	cellX = x;
	invalidate();
    }

    public void setCellY(int y)
    {
	if (cellY == y)
	    return;
	cellY = y;
	invalidate();
    }

    /**
     * x and y are given in grid steps and scaled to cell units before being stored.
     */
    public void setCellSnapped(int x, int y)
    {
        GridLayout grid = ownerScene.getCamera();
        setCell(grid.scaleX(x), grid.scaleY(y));
    }

    /**
     * Converts the cell to its column and row and back, which drops any offset inside a grid step.
     */
    public void snapToGrid()
    {
        GridLayout grid = ownerScene.getCamera();
        setCell(grid.scaleX(grid.columnOfX(cellX)),
                grid.scaleY(grid.rowOfY(cellY)));
    }

    public int getCellX()
    {
	return cellX;
    }

    public int getCellY()
    {
	return cellY;
    }

    /**
     * pixelIndexAt returns a negative index for cells outside the camera's area.
     */
    public boolean isInside()
    {
        return ownerScene.getCamera().pixelIndexAt(cellX, cellY) >= 0;
    }

    public int getScreenX()
    {
	return ownerScene.getCamera().columnOfX(cellX);
    }

    public int getScreenY()
    {
	return ownerScene.getCamera().rowOfY(cellY);
    }

    public int getCellWidth()
    {
	return ownerScene.getCamera().clampX(cellX);
    }

    public int getCellHeight()
    {
	return ownerScene.getCamera().clampY(cellY);
    }

    /**
     * True when the column/row round trip leaves the cell unchanged, meaning it already lies
     * exactly on a grid step.
     */
    public boolean isSnapped()
    {
        GridLayout grid = ownerScene.getCamera();
	int x = grid.scaleX(grid.columnOfX(cellX));
	int y = grid.scaleY(grid.rowOfY(cellY));
        return cellX == x && cellY == y;
    }

    public boolean isSnappedX()
    {
        GridLayout grid = ownerScene.getCamera();
	int x = grid.scaleX(grid.columnOfX(cellX));
        return cellX == x;
    }

    public boolean isSnappedY()
    {
        GridLayout grid = ownerScene.getCamera();
	int y = grid.scaleY(grid.rowOfY(cellY));
        return cellY == y;
    }

    public boolean isOnScreen()
    {
        return getLayout().fits(ownerScene.getCamera());
    }

    /**
     * The layout is removed from the tile map before fillLayout changes its extent, then re-added
     * by syncLayout. Otherwise removal would run against the new extent.
     */
    private void updateBounds()
    {
	detachLayout();
        layout.fillLayout(ownerScene.getCamera());
	syncLayout();
    }

    private void syncLayout() {
        applyLayout();
    }

    protected CellCursor getLayout() {
	return layout;
    }

    /**
     * Callers must know the layout is a Probe; the cast throws ClassCastException otherwise.
     */
    protected Probe getLayoutAs()
    {
	return (Probe) getLayout();
    }

    public int getLayoutWidth()
    {
        return layout.getWidth();
    }

    public int getLayoutHeight()
    {
        return layout.getHeight();
    }

    protected void setAttached(boolean enable)
    {
        this.attached = enable;
    }

    /**
     * Moves the tile map registration to the current cell. When registered at an older cell, the
     * layout is first set back to that cell so removeAll clears the entries actually added. The
     * new position is set even when detached, but it is added to the map only when attached.
     */
    protected void applyLayout()
    {
        TileMap tileMap = ownerScene.getCamera();
	if (attached && registered)
	{
	    if (lastCellX != cellX || lastCellY != cellY)
	    {
		layout.setPosition(lastCellX, lastCellY);
	    }
	    tileMap.removeAll(this, layout);
	}

	layout.setPosition(cellX, cellY);
	
        if (attached)
        {
	    lastCellX = cellX;
	    lastCellY = cellY;
	    registered = true;
	    tileMap.addAll(this, layout);
        }
    }

    /**
     * Safe to call repeatedly; only the first call after a registration removes anything.
     */
    private void detachLayout()
    {
        if (registered)
        {
            registered = false;
            ownerScene.getCamera().removeAll(this, layout);
        }
    }

    //----------------------------------------------------------------------
    // drawable
    //----------------------------------------------------------------------
    private boolean drawable;

    protected void setDrawable(boolean drawable)
    {
	this.drawable = drawable;
    }

    /**
     * A frozen controller hides every widget regardless of its own flag.
     */
    public boolean isDrawable()
    {
        if (getController().isFrozen())
	    return false;
        return drawable;
    }

    // a widget that is not drawn takes no part in collisions
    public boolean isIntangible()
    {
	return !isDrawable();
    }

    //----------------------------------------------------------------------
    // renderable
    //----------------------------------------------------------------------
    private RenderLayer renderer = null;
    /**
     * renderer is the layer currently drawn and may be borrowed through setRenderable.
     * ownedRenderer is the one obtained from the scene, which only this class releases.
     */
    private RenderLayer ownedRenderer = null;
    /**
     * Source offset and base size read from the renderer in updateRenderBounds. extraX/extraY are
     * a caller offset added to the pixel position.
     */
    private int offsetX;
    private int offsetY;
    private int baseWidth;
    private int baseHeight;
    private int extraX;
    private int extraY;
    private boolean enabled;
    /**
     * The renderer is enabled only when both enabled and parentEnabled are set. Blinking toggles
     * parentEnabled.
     */
    private boolean parentEnabled;
    private boolean positionDirty;
    
    /**
     * Any previously owned layer is released first. A failed lookup throws before ownership
     * changes. A successful one resets all derived render state from the new layer.
     */
    protected void attachRequest(TaskRequest request)
    {
	releaseRenderer();

        renderer = ownerScene.resolveOverlay(request);
	if (renderer == null)
	    throw new RuntimeException(new StringBuffer(decode(""))
		    .append(request).toString());
        ownedRenderer = renderer;
	updateRenderBounds();
    }

    /**
     * Only the owned layer goes back to the scene. A borrowed one is just dropped.
     */
    private void releaseRenderer()
    {
	if (ownedRenderer != null)
	{
	    ownerScene.releaseOverlay(ownedRenderer);
	    ownedRenderer = null;
	}
	renderer = null;
    }
    
    protected RenderLayer getRenderable()
    {
        return renderer;
    }

    protected void restoreRenderable()
    {
        setRenderable(ownedRenderer);
    }

    /**
     * Switching layers refreshes everything immediately. Bounds are reloaded from the new layer
     * only when nothing is owned; with an owned layer, the owned layer's base size and offsets
     * stay in use.
     */
    protected void setRenderable(RenderLayer renderer2)
    {
	if (renderer != renderer2)
	{
	    renderer = renderer2;

	    if (ownedRenderer == null)
		updateRenderBounds();
	    refreshAll();
	}
    }

    /**
     * Falls back to the owned layer when there is one. setRenderable sees a change from null and
     * refreshes.
     */
    protected void clearRenderer()
    {
        renderer = null;
        if (ownedRenderer != null)
            restoreRenderable();
    }

    /**
     * Resets all per-layer state to defaults: no stretch, scale 1, color (1,0), not mirrored,
     * z-level from the layer. It flags position, level, stretch and scale dirty, but not color.
     */
    private void updateRenderBounds()
    {
        if (renderer.hasPendingBounds())
        {
            offsetX = renderer.getPendingBounds().x;
            offsetY = renderer.getPendingBounds().y;
        }
        else
        {
            offsetX = 0;
            offsetY = 0;
        }
	// On this layer type getX/getY return the size, and getWidth/getHeight the position, as
	// getWidth() and getX() below show.
	baseWidth = renderer.getX();
	baseHeight = renderer.getY();
	extraX = 0;
	extraY = 0;
        positionDirty = true;

        levelDirty = true;
        baseLevel = renderer.getZOrder();
        level = baseLevel;

	layoutDirty = true;
	stretchX = 0;
	stretchY = 0;

	scaleDirty = true;
	scale = 1.0f;
	scaleOffsetX = 0;
	scaleOffsetY = 0;
	scaledWidth = baseWidth;
	scaledHeight = baseHeight;

	colorDirty = false;
	colorA = 1.0f;
	colorB = 0.0f;
	mirrored = false;
	
        syncEnabled();
    }
    
    /**
     * No dirty flag is raised here; the offset takes effect at the next position update.
     */
    protected void setOffset(int x, int y)
    {
        extraX = x;
	extraY = y;
    }

    /**
     * Returns true only when it changed the renderer, so refreshDirty can tell whether anything
     * moved.
     */
    private boolean syncEnabled()
    {
        boolean ret = false;
        if (renderer != null && renderer.isEnabled() != (enabled & parentEnabled))
        {
            applyEnabled();
	    ret = true;
        }
        return ret;
    }

    protected void setEnabled(boolean enabled2)
    {
        if (enabled != enabled2)
        {
            enabled = enabled2;
            refreshAll();
        }
    }

    private void setParentEnabled(boolean enabled2)
    {
        if (parentEnabled != enabled2)
        {
            parentEnabled = enabled2;
            refreshAll();
        }
    }

    private void applyEnabled()
    {
        if (renderer != null)
            renderer.setEnabled(enabled && parentEnabled);
    }

    /**
     * Unlike refreshDirty, this recomputes every part even when nothing is dirty. Scale runs
     * before position because updateScale sets the centring offsets that updatePosition adds.
     */
    private void refreshAll()
    {
        updateScale();
        updatePosition();

	updateLevel();
	updateStretch();
	updateColor();
	syncEnabled();

        onLayoutUpdated();
        attachToManager();
        onRenderUpdated();
    }

    /**
     * Scale goes first for the same reason as in refreshAll. The hooks and the board notification
     * run only if at least one part was updated.
     */
    private void refreshDirty()
    {
	boolean any = false;

	if (scaleDirty)
	{
	    any = true;
	    updateScale();
	}

        if (positionDirty)
        {
	    any = true;
            updatePosition();
        }

        if (levelDirty)
        {
	    any = true;
            updateLevel();
        }

        if (layoutDirty)
        {
	    any = true;
            updateStretch();
        }

	if (colorDirty)
	{
	    any = true;
	    updateColor();
	}

	if (syncEnabled())
	{
	    any = true;
	}

	if (any)
	{
	    onLayoutUpdated();
	    attachToManager();
	    onRenderUpdated();
	}
    }

    protected void markPositionDirty()
    {
        positionDirty = true;
    }

    /**
     * The pixel position is the controller's cell-to-pixel mapping plus the scale centring offset
     * plus the caller offset. The renderer is touched only when the value differs.
     */
    private void updatePosition()
    {
        if (renderer == null)
            return;

	positionDirty = false;

	int newXPos = getController().cellToPixelX(cellX) + scaleOffsetX + extraX;
	int newYPos = getController().cellToPixelY(cellY) + scaleOffsetY + extraY;
	if (newXPos != renderer.getWidth() ||
	    newYPos != renderer.getHeight())
	{
	    renderer.setSize(newXPos, newYPos);
	}
    }

    /**
     * Pending dirty state is flushed first, so the hit test uses the current position and size.
     * The box is half-open: the left and top edges hit, the right and bottom do not.
     */
    protected boolean containsPoint(int x, int y)
    {
        refreshDirty();

	if (renderer != null) {
	    int x2 = renderer.getWidth();
	    int y2 = renderer.getHeight();
	    int x1 = x2 + renderer.getX();
	    int y1 = y2 + renderer.getY();

	    return (x >= x2 &&
		    x <  x1 &&
		    y >= y2 &&
		    y <  y1);
	}

	return false;
    }

    public boolean hasRenderer()
    {
	return renderer != null;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Left edge plus half the width, rounded up. For example, left 10 and width 5 give 10 + 3 =
     * 13.
     */
    public int computeCenterX()
    {
	if (renderer == null)
	    return 0;
        return renderer.getWidth() + (renderer.getX() + 1) / 2;
    }

    public int computeCenterY()
    {
	if (renderer == null)
	    return 0;
        return renderer.getHeight() + (renderer.getY() + 1) / 2;
    }

    public int getX()
    {
	if (renderer == null)
	    return 0;
	return renderer.getWidth();
    }

    public int getY()
    {
	if (renderer == null)
	    return 0;
	return renderer.getHeight();
    }

    public int getWidth()
    {
	if (renderer == null)
	    return 0;
	return renderer.getX();
    }

    public int getHeight()
    {
	if (renderer == null)
	    return 0;
	return renderer.getY();
    }

    protected boolean hasFrames()
    {
        if (renderer == null)
            return false;
        return renderer.getFrameCount() > 0;
    }

    protected int getFrameCount()
    {
        if (renderer == null)
            return 0;
        return renderer.getFrameCount();
    }

    /**
     * Requests past the last frame are clamped. For example, with 4 frames, 7 becomes 3.
     */
    protected void setFrame(int f)
    {
        if (renderer == null)
            return;
        if (f >= getFrameCount())
            f = getFrameCount() - 1;
        renderer.setFrame(f);
        onFrameChanged();
    }

    protected int getFrame()
    {
        if (renderer == null)
            return 0;
        return renderer.getFrame();
    }

    protected void onLayoutUpdated()
    {
	// virtual
    }    

    protected void onFrameChanged()
    {
	// virtual
    }

    protected boolean hasExtra()
    {
	return false;
    }

    /**
     * kind is set to -1 by reuse and changes only through this call.
     */
    protected void setKind(int code)
    {
	this.kind = code;
    }

    protected void onRenderUpdated()
    {
	// virtual
    }

    //----------------------------------------------------------------------
    // level
    //----------------------------------------------------------------------
    private int baseLevel;
    /**
     * level is absolute; baseLevel is the layer's own z-order, read when the layer is loaded.
     */
    private int level;
    private boolean levelDirty;

    /**
     * value is relative to the layer's base z-order, and getLevelOffset returns it back.
     */
    public void setLevel(int value)
    {
        level = baseLevel + value;
        markLevelDirty();
    }

    public int getLevelValue()
    {
        return level;
    }

    public int getLevelOffset()
    {
        return level - baseLevel;
    }
    
    protected void markLevelDirty()
    {
        levelDirty = true;
    }

    private void updateLevel()
    {
        if (renderer == null)
            return;
        levelDirty = false;
        renderer.setZOrder(level);
    }

    //----------------------------------------------------------------------
    // stretch
    //----------------------------------------------------------------------
    private int stretchX;
    private int stretchY;
    private boolean layoutDirty;
    
    /**
     * Clearing the stretch also flags scale, because updateScale skips its work while a stretch is
     * set and the scaled size must be rebuilt.
     */
    protected void setStretch(int sx, int sy)
    {
        if (stretchX != sx ||
	    stretchY != sy)
        {
            stretchX = sx;
	    stretchY = sy;
            markStretchDirty();
	    if (sx == 0 && sy == 0)
		markScaleDirty();
        }
    }

    protected void markStretchDirty()
    {
        layoutDirty = true;
    }

    /**
     * Without stretch, the full source rectangle is used and the scaled size is applied. With
     * stretch, the stretch amount is cut from the base size, down to at least 1. A negative
     * stretch keeps the far edge: base 32 and stretchX -8 give width 24 starting at source x 8,
     * while +8 gives width 24 starting at offsetX.
     */
    private void updateStretch()
    {
        if (renderer == null)
            return;
        layoutDirty = false;

	int srcX = offsetX;
	int srcY = offsetY;
	int width = baseWidth;
	int height = baseHeight;

	if (stretchX == 0 && stretchY == 0)
	{
	    updateScale();
	    renderer.setBounds(srcX, srcY, width, height);
	    return;
	}
	
	if (stretchX != 0)
	{
	    int amount = stretchX < 0 ? -stretchX : stretchX;
		
	    width -= amount;
	    if (width <= 0)
		width = 1;

	    if (stretchX < 0)
	    {
		srcX = baseWidth - width;
	    }
	}

	if (stretchY != 0)
	{
	    int amount = stretchY < 0 ? -stretchY : stretchY;

	    height -= amount;
	    if (height <= 0)
		height = 1;

	    if (stretchY < 0)
	    {
		srcY = baseHeight - height;
	    }
	}

	renderer.setBounds(srcX, srcY, width, height);
        renderer.setPosition(width, height);
    }

    //----------------------------------------------------------------------
    // scale
    //----------------------------------------------------------------------
    private float scale;
    private int scaleOffsetX;
    private int scaleOffsetY;
    private int scaledWidth;
    private int scaledHeight;
    private boolean scaleDirty;

    protected void setScale(float scale)
    {
	if (this.scale != scale)
	{
	    this.scale = scale;
	    markScaleDirty();
	}
    }

    protected void markScaleDirty()
    {
	scaleDirty = true;
    }

    /**
     * Does nothing to the size while stretching, because updateStretch then owns the layer size.
     */
    private void updateScale()
    {
	if (renderer == null)
	    return;
	
	scaleDirty = false;

	if (stretchX != 0 || stretchY != 0)
	    return;
	
	if (scale == 1.0f)
	{
	    scaleOffsetX = 0;
	    scaleOffsetY = 0;
	    scaledWidth  = baseWidth;
	    scaledHeight = baseHeight;
	}
	else
	{
	    // The size is rounded to the nearest pixel and kept at least 1. When the scene is not
	    // flagged it is also made even, so the centring offset is whole. For example, base 30 at
	    // scale 0.5 gives 15, then 14, with offset (30-14+1)/2 = 8.
	    scaledWidth = (int)((float)baseWidth * scale + 0.5f);
	    if (scaledWidth <= 0)
		scaledWidth = 1;
	    scaledHeight = (int)((float)baseHeight * scale + 0.5f);
	    if (scaledHeight <= 0)
		scaledHeight = 1;
	    if (!ownerScene.isFlagged())
	    {
		if ((scaledWidth & 0x1) != 0)
		    scaledWidth--;
		if ((scaledHeight & 0x1) != 0)
		    scaledHeight--;		    
	    }
	    scaleOffsetX = (baseWidth - scaledWidth + 1) / 2;
	    scaleOffsetY = (baseHeight - scaledHeight + 1) / 2;
	}
        // The centring offset changed, so the position must be recomputed too.
        renderer.setPosition(scaledWidth, scaledHeight);
        markPositionDirty();
    }    

    //----------------------------------------------------------------------
    // color
    //----------------------------------------------------------------------
    private boolean colorDirty;
    /**
     * The pair is passed to the layer's setScale in updateColor. Mirroring also goes through this
     * path.
     */
    private float colorA;
    private float colorB;
    private boolean mirrored;

    protected void setColor(float a, float b)
    {
	if (colorA != a ||
	    colorB != b)
	{
	    colorA = a;
	    colorB = b;
	    markColorDirty();
	}
    }

    /**
     * A full value maps to (1,0). For example, 0.4 gives (0.4, 0.6).
     */
    protected void setFade(float faded)
    {
	if (faded == 1.0f)
	    setColor(1.0f, 0.0f);
	else
	    setColor(faded, 1.0f - faded);
    }

    protected void setAlpha(float alpha)
    {
	setColor(alpha, 1.0f);
    }

    public void setMirrored(boolean flipped)
    {
	if (mirrored != flipped)
	{
	    mirrored = flipped;
	    markColorDirty();
	}
    }

    public boolean isFlipped()
    {
	return mirrored;
    }
    
    protected void markColorDirty()
    {
	colorDirty = true;
    }

    private void updateColor()
    {
	if (renderer == null)
	    return;
	
	colorDirty = false;
	if (mirrored)
	{
	    // Mirrored output is derived from colorA alone, and colorB is ignored. For example, colorA
	    // 1 gives (0.35, 0.65).
	    renderer.setScale(colorA * .35f, 1.0f - colorA * .35f);
	}
	else
	    renderer.setScale(colorA, colorB);
    }

    //----------------------------------------------------------------------
    // event
    //---------------------------------------------------------------------
    public void handleEvent(BaseActor ev)
    {
        if (!isRunning())
            return;
    }

    //----------------------------------------------------------------------
    // animation
    //----------------------------------------------------------------------
    private boolean animating;
    /**
     * animStart and animEnd are the starting fade and scale. A negative value turns that channel
     * off in updateAnimation.
     */
    private int animDuration;
    private float animStart;
    private float animEnd;
    private int animElapsed;
    private boolean animReverse;

    /**
     * Only stores the loaded parameters. Playback begins with startAnimation.
     */
    private void startAnim(int duration,
                           float start,
                           float end)
    {
	animating    = false;
	animDuration = duration;
	animStart    = start;
	animEnd      = end;
	int frame    = 0;
	animReverse  = false;
    }

    public void startAnimation(boolean reverse)
    {
        animating   = true;
        animReverse = reverse;
        animElapsed = 0;
        updateAnimation();
    }

    public void stopAnimation()
    {
        animating = false;
        updateAnimation();
    }

    /**
     * Elapsed time is compared with the duration. On reaching it, the controller is told once and
     * the item returns to scale 1 and full fade.
     */
    private void advanceAnimation(int dt)
    {
        if (!animating)
            return;
        animElapsed += dt;
        if (animElapsed >= animDuration)
        {
            animating = false;
            getController().onAnimationFinished();
        }
        updateAnimation();
    }

    // apply the current animation progress to scale and fade
    private void updateAnimation()
    {
        if (animDuration == 0)
            animating = false;
        if (!animating)
        {
	    setScale(1.0f);
	    setFade(1.0f);
        }
        else
        {
            float v = (float)animElapsed / animDuration;
            if (animReverse)
                v = 1.0f - v;
            if      (v < 0.0f) v = 0.0f;
	    else if (v > 1.0f) v = 1.0f;

            // Reversed playback keeps the scale at 1 and animates only the fade.
            if (animReverse || animEnd < 0.0f)
                setScale(1.0f);
	    else
	    {
		setScale(v * (1.0f - animEnd) + animEnd);
	    }

	    if (animStart >= 0.0f)
		setFade(v * (1.0f - animStart) + animStart);
        }
    }

    public boolean isAnimating()
    {
        return animating;
    }

    //----------------------------------------------------------------------
    // state
    //----------------------------------------------------------------------
    private boolean interactive;

    protected void requestFocus()
    {
	BoardController controller = getController().getBoard();
	if (controller != null)
	    controller.placeItem(this, true);
    }

    //----------------------------------------------------------------------
    // parent node
    //----------------------------------------------------------------------
    private int zOrder;
    private FadingSprite parentNode = null;

    FadingSprite getParentNode()
    {
        return parentNode;
    }

    /**
     * The controller learns of the new parent through onPresence right away, when a board exists.
     */
    void setParentNode(FadingSprite parentNode2)
    {
        parentNode = parentNode2;
	BoardController controller = getController().getBoard();
	if (controller != null)
	    onPresence(controller.isValueCell(this));
    }

    protected boolean isQueued()
    {
	BoardController controller = getController().getBoard();
        if (controller == null)
            return false;
	return controller.isQueued(this);
    }

    public void registerWithManager()
    {
	BoardController controller = getController().getBoard();

	if (controller != null)
	{
	    controller.beginGrab(this);
	}
    }

    public void unregisterWithManager()
    {
	BoardController controller = getController().getBoard();

	if (controller != null)
	{
	    controller.endGrab(this);
	}

    }

    //----------------------------------------------------------------------
    // owner link
    //----------------------------------------------------------------------
    private Spawner ownerLink = null;

    Spawner getOwnerLink()
    {
        return ownerLink;
    }

    void setOwnerLink(Spawner ownerLink2)
    {
        ownerLink = ownerLink2;
    }

    /**
     * Clears the board entry, deletes the parent and owner-link sprites and stops blinking. It
     * then refreshes the board state so the controller sees the item without them.
     */
    private void detach()
    {
	BoardController controller = getController().getBoard();
        if (controller != null)
	    controller.clearItem(this);

        if (parentNode != null)
        {
            parentNode.delete();
            parentNode = null;
        }
        if (ownerLink != null)
        {
            ownerLink.delete();
            ownerLink = null;
        }

        setBlinking(false);
        attachToManager();
    }

    /**
     * Every state change that affects the board ends here. The controller is told first, then the
     * subclass learns whether the item counts as present.
     */
    private void attachToManager()
    {
	BoardController controller = getController().getBoard();
        if (controller != null)
        {
	    controller.onEvent(this);
            onPresence(controller.isValueCell(this));
        }
    }

    //----------------------------------------------------------------------
    // blinking
    //----------------------------------------------------------------------
    private boolean blinking;
    private int blinkTimer;

    /**
     * Blinking starts hidden, with the timer reset. Stopping always leaves the item shown.
     */
    public void setBlinking(boolean enable)
    {
	if (blinking != enable)
	{
	    blinking = enable;
	    if (!enable)
		setParentEnabled(true);
	    else
	    {
		setParentEnabled(false);
		blinkTimer = 0;
	    }
	}
    }

    /**
     * Visibility toggles each time the accumulated dt reaches 500, and the timer restarts from
     * zero.
     */
    private void advanceBlink(int dt)
    {
	if (blinking)
	{
	    blinkTimer += dt;
	    if (blinkTimer >= 500)
	    {
		blinkTimer = 0;
		setParentEnabled(!parentEnabled);
	    }
	}
    }

    //----------------------------------------------------------------------
    // suspended
    //----------------------------------------------------------------------
    private boolean pressed;

    private void setPressed(boolean p)
    {
	this.pressed = p;
    }

    protected boolean isPressed()
    {
	return this.pressed;
    }

    //----------------------------------------------------------------------
    // owner
    //----------------------------------------------------------------------
    private EventHandler owner = null;
    
    /**
     * A null listener only clears. A different listener first clears the old one, which is
     * notified. Setting the same listener again does nothing.
     */
    public void setOwnerListener(EventHandler listener)
    {
	if (listener == null)
	{
	    clearOwner();
	    return;
	}
	
	if (this.owner != listener)
	{
	    clearOwner();
	    this.owner = listener;
	}
    }

    public void clearOwnerIf(EventHandler listener)
    {
	if (this.owner == listener)
	{
	    clearOwner();
	}
    }

    public EventHandler getOwnerListener()
    {
	return this.owner;
    }

    /**
     * The field is cleared before the listener is called, so a handler that calls back into this
     * widget finds no owner.
     */
    private void clearOwner()
    {
	if (this.owner != null)
	{
	    EventHandler tmp = this.owner;
	    this.owner = null;
	    tmp.handle(this); // indicate this object is gone
	}
    }

    //----------------------------------------------------------------------
    // tag
    //----------------------------------------------------------------------
    private int tag;
    private int kind;

    public void setCode(int code)
    {
	this.tag = code;
    }

    public int getCode()
    {
	return this.tag;
    }

    public int getKind()
    {
	return this.kind;
    }

    //----------------------------------------------------------------------
    // skin
    //----------------------------------------------------------------------
    protected EffectData skin = null;

    /**
     * Any previous skin is deleted first; the widget is responsible for deleting the skin it
     * holds.
     */
    public void setSkin(EffectData skin)
    {
	clearSkin();
	this.skin = skin;
    }

    private void clearSkin()
    {
	if (skin != null)
	{
	    skin.delete();
	    skin = null;
	}
    }

    protected EffectData getSkin()
    {
	return this.skin;
    }

    //----------------------------------------------------------------------
    // effects
    //----------------------------------------------------------------------
    private boolean effectQueued;
    /**
     * effectDelay counts down to the effect's completion. shape marks an item that is fading out
     * and is removed once its animation ends.
     */
    private int effectDelay;
    private Vector2 effect = null;
    private boolean removeWhenDone;
    private boolean shape;

    /**
     * onEffectEnd fires only if an effect was still queued.
     */
    protected void resetEffect()
    {
	if (effectQueued)
	{
	    effectQueued = false;
	    onEffectEnd();
	}
        removeWhenDone = false;
	shape = false;
    }
    
    /**
     * A pooled vector holds the effect direction. x depends on the scene time and, when a scroll
     * view exists, on the item's column relative to the content. y depends on the time. Without
     * the scene flag both are divided by 1.5. For example, with no scroll view and time 0.5: x =
     * 0, y = -0.6, then -0.4.
     */
    public void startEffect(boolean isReverse, int time, boolean delete)
    {
        Vector2 v1 = Vector2.obtainVector();

        ContentScrollView node = getController().getScrollView();
	if (node != null)
        {
            v1.x = ((getScreenX() - node.getMarginLeft()) * 2 + 1 - node.getContentWidth()) * .02f +
		(2 * ownerScene.getTime() - 1.0f) * .02f;
        }
        else
        {
            v1.x = (2 * ownerScene.getTime() - 1.0f) * .3f;
        }
        v1.y = -((ownerScene.getTime() + 1.0f) / 2) * .8f;
        if (!ownerScene.isFlagged())
        {
            v1.x /= 1.5f;
            v1.y /= 1.5f;
        }
        startEffectWith(isReverse, time, v1, delete);
        // The vector can be returned to the pool here because startEffectWith copied it into
        // effect.
        v1.delete();
    }
    
    public void startEffectWith(boolean isReverse,
				int time,
				ReadableVector2 v1,
				boolean delete)
    {
	if (!canStart(isReverse))
	    return;

	resetEffect();

        effectQueued = true;
	effectDelay = time;
	// A delay of zero or less still lasts one unit, so completion always happens in a later
	// advanceEffect call.
	if (effectDelay <= 0)
	{
	    effectDelay = 1;
	}

        this.effect.copyFrom(v1);
	this.removeWhenDone = delete;
        startEffectNow();
    }

    private void advanceEffect(int dt)
    {
	if (!effectQueued)
	    return;
        
	getController().requestRepaint();
	
	// onEffectDone fires once: the delay is pinned at 0 afterwards, so this branch does not run
	// again.
	if (effectDelay > 0)
	{
	    effectDelay -= dt;
	    if (effectDelay <= 0)
	    {
		effectDelay = 0;
		onEffectDone(effect);

		if (removeWhenDone)
		    getController().onEffectFinished();
	    }
	}

	// Once a fade-out from markRemove has finished animating, the scene removes the node.
	if (shape && !animating)
	{
	    ownerScene.removeNode(this);
	    return;
	}
    }

    public boolean isEffectRunning()
    {
	return effectQueued;
    }

    //----------------------------------------------------------------------
    // removal
    //----------------------------------------------------------------------
    // fade out; the item is removed once the animation has finished.
    protected void markRemove()
    {
	// The item stops drawing and colliding at once, and the reversed animation fades it before
	// advanceEffect removes it.
	shape = true;
	setDrawable(false);
	startAnimation(true);
    }

    // fading out, removed once the animation finished
    public boolean isRemoved()
    {
	return shape;
    }

    //----------------------------------------------------------------------
    // copy
    //----------------------------------------------------------------------
    protected void copyFrom(Widget item)
    {
	setCell(item.getCellX(), item.getCellY());
    }

    //----------------------------------------------------------------------
    // fixed
    //----------------------------------------------------------------------
    public boolean isFixed()
    {
	return false;
    }

    public void onFixed()
    {
    }

    //----------------------------------------------------------------------
    // effect hooks
    //----------------------------------------------------------------------
    protected boolean canStart(boolean isReverse)
    {
        // Items whose owner listener is an ExtendedListener do not start effects.
        return !(getOwnerListener() instanceof ExtendedListener);
    }

    protected void startEffectNow()
    {
	setInteractive(false);
	getController().requestRepaint();
    }

    /**
     * BaseActor instances fade out before removal, while other widgets are removed at once.
     */
    protected void onEffectDone(ReadableVector2 v1)
    {
	if (this instanceof BaseActor)
	{
	    markRemove();
	}
	else
	{
	    ownerScene.removeNode(this);
	}
    }

    protected void onEffectEnd()
    {
	// virtual
    }

    protected void onVisibility(boolean on)
    {
	// virtual
    }

    protected void onPresence(boolean on)
    {
	// virtual
    }

    public boolean contains(int x, int y)
    {
        return containsPoint(x, y);
    }

    public void onShow()
    {
    }

    public void onHide()
    {
	if (isActive())
	    requestFocus();
    }
    
    public boolean isActive()
    {
	if (getController().isFrozen())
	    return false;
	// Only PlayerState items can be active, and only while running, enabled, interactive and not
	// frozen.
	return (this instanceof PlayerState) &&
	    isRunning() &&
	    isEnabled() &&
	    interactive;
    }

    /**
     * The board is told only on a real change.
     */
    public void setInteractive(boolean on)
    {
        if (interactive != on)
        {
            interactive = on;
            attachToManager();
        }
    }

    /**
     * This zOrder is separate from the renderer level set through setLevel.
     */
    public int getLevel()
    {
	return zOrder;
    }

    public void setLevel2(int level)
    {
	this.zOrder = level;
    }

    public int getMaxLevel()
    {
	return -1;
    }

    public int getCellScreenX()
    {
	return ownerScene.getCamera().clampX(getCellX());
    }

    public int getCellScreenY()
    {
	return ownerScene.getCamera().clampY(getCellY());
    }

    public boolean isLocked()
    {
	return isActive() && !animating;
    }

    public boolean isSelected()
    {
	return animating;
    }

    public boolean isOpen()
    {
	return false;
    }

    public void open()
    {
    }

    public boolean isHidden()
    {
	return false;
    }

    public void close()
    {
    }

    public void select()
    {
    }

    //----------------------------------------------------------------------
    // loading & lifecycle
    //----------------------------------------------------------------------

    protected void loadFrom(BaseTile src)
    {
	// Only ModelData sources are accepted; other tiles throw after the base class has loaded them.
	super.loadFrom(src);

	if (!(src instanceof ModelData))
	    throw new RuntimeException(new StringBuffer(decode(""))
		    .append(src).toString());

        ModelData data = (ModelData) src;
	setLabel(data.label);
	startAnim(data.duration, data.animStart, data.animEnd);
	// Must run after reuse, because reset uses the layout that reuse obtains.
	reset();
    }

    protected void onPostLoad()
    {
        if (hasExtra())
            activate();
    }

    public void prepare()
    {
    }

    /**
     * Blink runs before the animation, and the animation before the effect, so an animation that
     * finishes this tick lets advanceEffect remove a fading item in the same step.
     */
    public void step(int dt)
    {
        ownerScene.setSpritesDepth(this, dt);

	advanceBlink(dt);
	advanceAnimation(dt);
	advanceEffect(dt);
    }

    /**
     * Pending render changes are flushed before the scene updates the sprites, so the sprites see
     * final positions.
     */
    public void lateUpdate()
    {
	refreshDirty();
        ownerScene.updateSprites((SpriteOwner) this);
    }

    public void suspend()
    {
	setPressed(true);
    }

    public void release()
    {
	setPressed(false);
    }

    /**
     * Forgets whichever linked sprite was removed, then tells the board.
     */
    public void onSpriteRemoved(Sprite sprite)
    {
        if (parentNode == sprite)
	{
            parentNode = null;
	}
        if (ownerLink == sprite)
	{
            ownerLink = null;
	}
        attachToManager();
    }

    // places the sprite at a random point around the rendered bounds
    public void onItemChanged(ScalingSprite sprite, int zw)
    {
	RenderLayer renderer = getRenderable();
        
	if (renderer == null)
	    return;
        if (!renderer.isEnabled())
	    return;
	
	// The placement starts zw left of and above the rendered corner, and the span passed to
	// getTimeOf is the rendered size widened by zw on each side.
	sprite.placeAt(renderer.getWidth() - zw + ownerScene.getTimeOf(renderer.getX() + zw * 2),
		 renderer.getHeight() - zw + ownerScene.getTimeOf(renderer.getY() + zw * 2));
    }

    public void onScroll(int dir)
    {
        if (!isRunning())
            return;
    }

    //----------------------------------------------------------------------
    // label
    //----------------------------------------------------------------------
    private TextBuffer label = null;

    /**
     * The widget keeps its own duplicate of the text and deletes it in clearLabel.
     */
    private void setLabel(TextBuffer text)
    {
	clearLabel();
	if (text != null)
	    label = text.duplicate();
    }

    private void clearLabel()
    {
	if (label != null)
	{
	    label.delete();
	    label = null;
	}
    }
    
    public TextBuffer getLabel()
    {
	return label;
    }

    public int getCenterX()
    {
	return computeCenterX();
    }

    public int getCenterY()
    {
	return computeCenterY();
    }

    //----------------------------------------------------------------------
    // pooling
    //----------------------------------------------------------------------
    @Override
    public void reuse()
    {
        // The item starts attached but not registered, enabled false, parentEnabled true and
        // interactive. The layout and the effect vector come from their pools here, and recycle
        // returns them.
        super.reuse();
	this.active = true;
        this.cellX = 0;
	this.cellY = 0;
	this.attached = true;
	this.registered = false;
        this.layout = TileSprite.obtain();
        this.drawable = true;
        this.enabled = false;
        this.parentEnabled = true;
        this.positionDirty = true;
        this.animating = false;
        this.interactive = true;
        this.zOrder = BoardController.defaultIndex();
	this.pressed = false;
	this.tag = 0;
	this.kind = -1;
        this.effectQueued = false;
        this.effect = Vector2.obtainVector();
        this.blinking = false;
    }

    @Override
    public void recycle()
    {
        // The owner is notified first, then board and sprite links are dropped. The layout is
        // removed from the tile map before it is deleted. The effect is reset before its vector is
        // freed, and the base class is recycled last.
        clearOwner();
        detach();
        resetEffect();
	this.active = false;
	clearLabel();
	detachLayout();
        this.layout.delete();
        this.layout = null;
	releaseRenderer();
        this.effect.delete();
        this.effect = null;
	clearSkin();
        super.recycle();
    }

    public abstract void delete();

    /**
     * Builds a string by XOR-ing each character with a key chosen by its position modulo five. The
     * pending flag alternates between the end check and transforming one character.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int pending;
        if (length <= 1)
        {
            pending = 0;
        }
        else
        {
            pending = 1;
        }
        while (true)
        {
            if (pending != 0)
            {
                if (index >= length)
                {
                    return new String(chars);
                }
                pending = 0;
                continue;
            }
            char[] target = chars;
            int pos = index;
            while (true)
            {
                char ch = target[pos];
                int key;
                switch (index % 5)
                {
                    case 0:
                        key = 111;
                        break;
                    case 1:
                        key = 64;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 90;
                        break;
                }
                target[pos] = (char) (ch ^ key);
                index++;
                if (length != 0)
                {
                    pending = 1;
                    break;
                }
                target = chars;
                pos = length;
            }
        }
    }
}
