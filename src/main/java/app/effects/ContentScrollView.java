/*
 * Shows a sequence of keyed items from a PooledButton handle as one scrollable strip, and keeps a
 * selection made of an item key (cursor) and a step within that item. Each item's width is the
 * layer value of its TweenData record, so positions come from running sums over labelNode's keys
 * in order. selectAt maps an x value to an item and step, and advance walks forward one step,
 * crossing into the next item at the end of the current one. Selecting can apply a LayoutData that
 * sets the camera, a viewport, border blockers and overlay layers. Pointer and key events move a
 * hover point that is re-sent to the board controller every step.
 */
package app.effects;

import app.core.Animatable;
import app.core.KeyHandler;
import app.core.Node;
import app.core.Suspendable;
import app.core.TouchHandler;
import app.core.event.BaseTile;
import app.grid.GridLayout;
import app.grid.TileMap;
import app.grid.element.PooledElement;
import app.model.ActionRecord;
import app.model.LayoutData;
import app.model.Margins;
import app.model.PooledButton;
import app.model.PooledLabel;
import app.model.PooledState;
import app.model.TweenData;
import neat.pool.EmptyCursor;
import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;
import neat.system.applet.PooledMouseEventA;
import neat.system.applet.PooledMouseEventB;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.graphics.renderer.RenderObject;

public class ContentScrollView extends BaseEffect implements Animatable, Suspendable, TouchHandler, KeyHandler, SpotNames {

    private static PooledInstanceFactory pool = new PooledInstanceFactory(
        ContentScrollView.cachedClass != null 
        ? ContentScrollView.cachedClass
        : (cachedClass = loadClass(decodeString(""))));

    /**
     * Total of the widths of all items before cursor, plus step; set only by setSelection and
     * zeroed by clearSelection and reuse.
     */
    private int offset;

    /**
     * Owned duplicate of the selected item key; deleted and nulled in clearSelection.
     */
    private TextBuffer cursor = null;

    /**
     * Owned duplicate of the selected view's peer, used by getSelectedView to find that view again
     * in the scene.
     */
    private TextBuffer anchor = null;

    /**
     * Position inside the cursor item's width; advance() moves it by one.
     */
    private int step;

    private LayoutData layout = null;

    /**
     * Optional renderable created from the layout's viewport image; when present, its position
     * shifts the content/screen conversions.
     */
    private RenderObject viewport = null;

    /**
     * Overlay layers resolved from the layout, released one by one in releaseLayout.
     */
    private PooledArrayList2 itemList = null;

    /**
     * Last pointer position seen by updateHover; set to -1 by resetHover.
     */
    private int hoverX;

    private int hoverY;


    /**
     * Takes the next member from the handle's normalTexture and requires it to be an ActionRecord,
     * which the controller applies; nothing happens when normalTexture is null. Runs from loadFrom
     * and at the start of every setSelection.
     */
    private void applyConfig() {

        PooledButton pooledButton = (PooledButton) getHandle();

        if (pooledButton.normalTexture != null) {

            Member member = pooledButton.normalTexture.pollNext();

            if (member instanceof ActionRecord) {
                getController().applyAction((ActionRecord) member);
            } else {
                throw new RuntimeException(decodeString("") + member);
            }
        }
    }

    /**
     * Returns the key that follows cursor in labelNode's key order, or null when cursor is last or
     * not found. The iterator is deleted on both exits, so callers only handle the returned key.
     */
    private TextBuffer findNextItem() {

        PooledButton pooledButton = (PooledButton) getHandle();

        boolean found = false;

        Poolable iter = pooledButton.labelNode.keys();

        while (iter.isInUse()) {

            TextBuffer buffer = (TextBuffer) iter.getValue();

            if (found) {
                iter.delete();
                return buffer;
            }

            if (buffer.equals(cursor)) {
                found = true;
            }
        }

        iter.delete();

        return null;
    }

    /**
     * Resolves a key to its TweenData via labelNode, returning null when labelNode is null or the
     * key has no entry; any other member type throws. Callers that only read the record, such as
     * the width sums, delete it afterwards.
     */
    private TweenData findRecord(TextBuffer buffer) {

        PooledButton pooledButton = (PooledButton) getHandle();

        if (pooledButton.labelNode == null) {
            return null;
        }

        TaskRequest bindList = (TaskRequest) pooledButton.labelNode.lookup(buffer);

        if (bindList == null) {
            return null;
        }

        Member resolved = bindList.pollNext();

        if (resolved instanceof TweenData) {
            // nothing

        } else {
            throw new RuntimeException(decodeString("") + bindList);
        }

        bindList.clearPending();

        return (TweenData) resolved;

    }

    /**
     * Sums the widths (layer values) of every item before buffer in key order; items without a
     * record add nothing. For widths 3, 4 and 5, the third key gives 7. If buffer is absent, the
     * sum covers all items.
     */
    private int sumWidthBefore(TextBuffer buffer) {

        int sum = 0;

        PooledButton pooledButton = (PooledButton) getHandle();

        Poolable iter = pooledButton.labelNode.keys();

        while (iter.isInUse()) {

            TextBuffer elem = (TextBuffer) iter.getValue();

            if (elem.equals(buffer)) {
                break;
            } else {

                TweenData effectRecord = findRecord(elem);

                if (effectRecord != null) {

                    sum += effectRecord.layer;
                    effectRecord.delete();

                } else {
                    // nothing
                }
            }
        }

        iter.delete();

        return sum;
    }

    /**
     * Returns the first item whose cumulative width exceeds xValue, or null for an empty list or
     * when xValue is at or past the total. With widths 3, 4 and 5 and xValue 5, the sums are 3 and
     * then 7, so the second item is returned; xValue 12 returns null.
     */
    private TextBuffer findItemAt(int xValue) {

        int sum = 0;

        PooledButton pooledButton = (PooledButton) getHandle();

        Poolable iter = pooledButton.labelNode.keys();

        if (!iter.isInUse()) {
            return null;
        }

        do {
            TextBuffer elem = (TextBuffer) iter.getValue();

            TweenData effectRecord = findRecord(elem);

            if (effectRecord != null) {

                sum += effectRecord.layer;
                effectRecord.delete();

                if (sum > xValue) {
                    iter.delete();
                    return elem;
                }

            } else {
                // nothing
            }

        } while (iter.isInUse());

        iter.delete();

        return null;
    }

    /**
     * Reselects the handle's clickSound key from step 0; a missing clickSound throws before the
     * current selection is cleared.
     */
    public void reload() {

        PooledButton pooledButton = (PooledButton) getHandle();

        if (pooledButton.clickSound != null) {
        	select(pooledButton.clickSound);
            
        } else {
            throw new RuntimeException(decodeString("") + pooledButton);
        }
    }

    /**
     * Moves the selection one step forward. Returns false only when the cursor item is exhausted
     * and no item follows, leaving the selection unchanged. Throws when nothing is selected.
     */
    public boolean advance() {

        if (cursor == null) {
            throw new RuntimeException(decodeString(""));
        }

        TweenData effectRecord = findRecord(cursor);

        int size = effectRecord.layer;

        effectRecord.delete();
        effectRecord = null;

        int step2 = step + 1;

        // With width 3 and step 2, step2 is 3, so the selection moves to the next item at step 0.
        if (step2 >= size) { // load next item
            TextBuffer nextItem = findNextItem();

            if (nextItem != null) {
            	setSelection(nextItem, 0);

            } else {
                // no more
                return false;
            }

        } else {
            // setSelection deletes cursor through clearSelection before it reads its argument, so
            // a copy is passed; the copy is deleted afterwards because setSelection keeps its own
            // duplicate.
            TextBuffer dupeCursor = cursor.duplicate();
            setSelection(dupeCursor, step2);
            dupeCursor.delete();
        }

        return true;
    }

    public void select(TextBuffer buffer) {
    	setSelection(buffer, 0);
    }

    /**
     * Selects by x position: with widths 3, 4 and 5 and xValue 5, findItemAt picks the second
     * item, sumWidthBefore gives 3, and the step becomes 2. Returns false and keeps the current
     * selection when no item covers xValue.
     */
    public boolean selectAt(int xValue) {

        TextBuffer buffer = findItemAt(xValue);

        if (buffer == null) {
            return false;
        }

        int pos = sumWidthBefore(buffer);
        setSelection(buffer, xValue - pos);

        return true;
    }

    /**
     * Replaces the selection with buffer at the given step. Order matters: the old view and keys
     * are cleared first, then the handle's action is reapplied, then a PooledState record may
     * apply its own LayoutData before the view is created from the record. Throws when buffer has
     * no record, when the view cannot be created, or when a PooledState lacks a LayoutData.
     */
    public void setSelection(TextBuffer buffer, int step) {

    	clearSelection(); // reset

    	applyConfig(); // first apply config options

        TweenData effectRecord = findRecord(buffer);

        if (effectRecord == null) {
            throw new RuntimeException(decodeString("") + buffer);
        }

        if (effectRecord instanceof PooledState) {

            PooledState pooledState = (PooledState) effectRecord;

            if (pooledState.quaternaryRef != null) {

                Member member = pooledState.quaternaryRef.pollNext();

                if (member == null) {
                    throw new RuntimeException(decodeString("") + pooledState);
                }

                if (member instanceof LayoutData) {
                    // nothing

                } else {
                    throw new RuntimeException(decodeString("") + member);
                }

                applyLayout((LayoutData) member); // apply layout

            } else {
                throw new RuntimeException(decodeString("") + pooledState);
            }
        }

        TweenedSprite view = (TweenedSprite) ownerScene.createEntity(effectRecord); // find engine view

        if (view == null) {
            throw new RuntimeException(decodeString("") + effectRecord);
        }

        // Both keys are duplicated because clearSelection deletes them; the caller keeps ownership
        // of buffer.
        cursor = buffer.duplicate();

        anchor = view.getPeer().duplicate();

        offset = sumWidthBefore(buffer);
        offset += step;

        this.step = step;

        // findNextItem reads cursor, so it must run after cursor is set; the next item's record
        // and the step are handed to the view.
        TextBuffer found = findNextItem();

        if (found != null) {
        	view.setTween(findRecord(found), step); // attach next entry to engine view
        }

        view.createNode();
    }

    /**
     * The view is looked up through anchor, so it is removed before anchor is deleted. step is
     * left as is, since setSelection overwrites it.
     */
    public void clearSelection() {

        TweenedSprite view = getSelectedView();

        if (view != null) {

        	ownerScene.removeNode(view);
        }

        if (cursor != null) {
            cursor.delete();
            cursor = null;
        }

        if (anchor != null) {
            anchor.delete();
            anchor = null;
        }

        offset = 0;
    }

    public TextBuffer getCursor() {
        return cursor;
    }

    /**
     * Returns null when nothing is selected; otherwise returns the scene node whose peer matches
     * anchor.
     */
    public TweenedSprite getSelectedView() {

        if (anchor == null) { // none
            return null;
        }

        return (TweenedSprite) ownerScene.getNodeByPeer(anchor); // find engine view
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Installs a layout after releasing the previous one: camera from the backdrop (required), an
     * optional viewport, blockers on the four margin strips, an optional action and the overlay
     * layers. The layout object is kept and later deleted by releaseLayout, and missing margins
     * are filled in on it.
     */
    private void applyLayout(LayoutData layout) {

    	releaseLayout(); // first reset

        this.layout = layout; // store data

        if (layout.backdrop != null) {

            PooledElement backdrop = (PooledElement) layout.backdrop.pollNext();
            ownerScene.setCamera(backdrop);
            backdrop.delete();

        } else {
            throw new RuntimeException(decodeString("") + layout);
        }

        if (layout.viewportImage != null) {

            Member loaderTask = layout.viewportImage.pollNext();

            if (loaderTask == null) {
                throw new RuntimeException(decodeString("") + layout.viewportImage);
            }

            viewport = ownerScene.createRenderable(loaderTask);
        }

        GridLayout grid = ownerScene.getCamera();

        int cells = grid.getCols();
        int rows = grid.getRows();

        // Without margins the content area is the whole grid, so every strip below has zero width
        // or height and no blocker is created.
        if (layout.margins == null) {

            layout.margins = Margins.obtain();
            layout.margins.left = 0;
            layout.margins.top = 0;
            layout.margins.width = cells;
            layout.margins.height = rows;
        }

        // block the four strips around the content area
        for (int i = 0; i < 4; i++) {

            int x = 0, y = 0;

            int width = cells, height = rows;

            // Left and right strips span the full height and top and bottom strips the full width,
            // so the corners are covered twice. With 20 columns, left 2 and width 16, the left
            // strip is 2 wide and the right strip starts at column 18 and is 2 wide.
            switch (i) {

                case 0: // left
                    width = layout.margins.left;
                    break;

                case 1: // right
                    x = layout.margins.left + layout.margins.width;
                    width = cells - x;
                    break;

                case 2: // top
                    height = layout.margins.top;
                    break;

                case 3: // bottom
                    y = layout.margins.top + layout.margins.height;
                    height = rows - y;
                    break;
            }

            // Strips of zero or negative size are skipped, for example when the content touches an
            // edge.
            if (width > 0 && height > 0) {

                PooledLabel block = PooledLabel.obtain2();

                // Every blocker gets the shared MAP_BORDER_BLOCKER surface, which releaseLayout
                // passes to removeEntity; the tag is one above this view's own.
                block.surface = SpotNames.MAP_BORDER_BLOCKER.duplicate();
                block.tag = getTag() + 1;
                block.originX = grid.xOfColumn(x);
                block.originY = grid.yOfRow(y);
                block.sizeW = grid.scaleX(width);
                block.sizeH = grid.scaleY(height);

                ownerScene.createEntity(block); // add node
            }
        }

        if (layout.action != null) {
            getController().applyAction(layout.action.pollNext()); // load action
        }

        if (layout.layers != null) {

            // Each overlay listed in the layout must resolve; an unresolved one throws, naming its
            // key.
            itemList = PooledArrayList2.obtain();

            Poolable iter = layout.layers.iterator();

            while (iter.isInUse()) {

                RenderLayer layer = ownerScene.resolveOverlay((TaskRequest) iter.getValue()); // load layer

                if (layer == null) {
                    throw new RuntimeException(decodeString("") + iter.getKey());
                }

                itemList.add(layer); // add layer to list
            }

            iter.delete();
        }

        resetHover();
    }

    /**
     * Undoes applyLayout: border blockers, viewport, the stored layout and every overlay layer.
     * Each part is skipped when absent, so it can run with no layout installed.
     */
    private void releaseLayout() {

    	resetState();

        ownerScene.removeEntity(SpotNames.MAP_BORDER_BLOCKER);

        if (viewport != null) {
            ownerScene.removeRenderable(viewport);
            viewport = null;
        }

        if (layout != null) {
            layout.delete();
            layout = null;
        }

        if (itemList != null) {

            Poolable iter = itemList.iterator();

            while (iter.isInUse()) {
                ownerScene.releaseOverlay((RenderLayer) iter.getValue()); // remove layer
            }

            iter.delete();

            itemList.delete();
            itemList = null;
        }
    }

    public RenderObject getViewport() {
        return viewport;
    }

    /**
     * The margin getters return 0 when no layout or no margins are set; values are in grid columns
     * and rows.
     */
    public int getMarginLeft() {
        if (layout == null) {
            return 0;
        }
        return layout.margins == null ? 0 : layout.margins.left;
    }

    public int getMarginTop() {
        if (layout == null) {
            return 0;
        }
        return layout.margins == null ? 0 : layout.margins.top;
    }

    public int getContentWidth() {
        if (layout == null) {
            return 0;
        }
        return layout.margins == null ? 0 : layout.margins.width;
    }

    public int getContentHeight() {
        if (layout == null) {
            return 0;
        }
        return layout.margins == null ? 0 : layout.margins.height;
    }

    /**
     * Conversions between screen and content coordinates require a layout. The viewport position,
     * when present, is added on the way to content and subtracted on the way back, so toScreenX
     * undoes toContentX: with originX 10 and viewport x 4, screen 30 becomes content 24 and back.
     */
    public int toContentX(int screenX) {
        return viewport == null
            ? screenX - layout.originX
              : screenX + viewport.getX() - layout.originX;
    }

    public int toContentY(int screenY) {
        return viewport == null
            ? screenY - layout.originY
              : screenY + viewport.getY() - layout.originY;
    }

    public int toScreenX(int contentX) {
        return viewport == null
            ? contentX + layout.originX
              : contentX - viewport.getX() + layout.originX;
    }

    public int toScreenY(int contentY) {
        return viewport == null
            ? contentY + layout.originY
              : contentY - viewport.getY() + layout.originY;
    }

    /**
     * Overlap test against the content area in pixels, using half-open edges so a rect that only
     * touches the area's border does not count. Requires a layout with margins.
     */
    public boolean intersectsRect(int x, int y, int width, int height) {

        GridLayout grid = ownerScene.getCamera();

        int contentX = grid.xOfColumn(layout.margins.left);
        int contentY = grid.yOfRow(layout.margins.top);
        int contentWidth  = grid.scaleX(layout.margins.width);
        int contentHeight = grid.scaleY(layout.margins.height);

        return x + width > contentX && x < contentX +  contentWidth &&
        	y + height > contentY && y < contentY + contentHeight;
    }

    /**
     * Point test with the same half-open bounds: the left and top edges are inside, the right and
     * bottom edges are not.
     */
    public boolean containsPoint(int x, int y) {

        GridLayout grid = ownerScene.getCamera();

        int contentX = grid.xOfColumn(layout.margins.left);
        int contentY = grid.yOfRow(layout.margins.top);
        int contentWidth  = grid.scaleX(layout.margins.width);
        int contentHeight = grid.scaleY(layout.margins.height);

        return x >= contentX && x < contentX + contentWidth &&
            y >= contentY && y < contentY + contentHeight;
    }

    /**
     * True when y falls on the last content row or below it; with top 2 and height 10, that is row
     * 11 or more. x is not used.
     */
    public boolean isAtBottom(int x, int y) {

        int row = ownerScene.getCamera().rowOfY(y);
        return row >= (layout.margins.top + layout.margins.height - 1);
    }

    private void resetHover() {
        hoverX = hoverY = -1;
    }

    private void resetState() {
        // nothing
    }

    /**
     * Handles a press: unless shiftDown is set, the first InputHandler under the point that
     * contains it gets onHide and marks the press as a button hit. The board controller then gets
     * the point with its content cell, or -1, -1 when the point is outside the content area.
     */
    private void dispatchClick(int x, int y, boolean shiftDown) {

        boolean isButton = false;

        // hit nodes
        if (!shiftDown) {

            Poolable nodes = findHitViews(x, y);

            while (nodes.isInUse()) {

                Node node = (Node)nodes.getValue();

                if (!(node instanceof InputHandler)) {

                    // input filter
                    continue;

                } else { // one button pressed at a time

                    InputHandler inputWidget = (InputHandler) node;

                    if (inputWidget.contains(x, y)) {

                        inputWidget.onHide();

                        isButton = true;
                        break;
                    }
                }
            }

            nodes.delete();
        }

        // all hits on the content panel

        BoardController config = getController().getBoard();

        if (config != null) {

            int contentX = toScreenX(x);
            int contentY = toScreenY(y);

            int col;
            int row;

            if (!containsPoint(contentX, contentY)) {

                col = -1;
                row = -1;

            } else {

                TileMap tileMap = ownerScene.getCamera();

                col = tileMap.columnOfX(contentX);
                row = tileMap.rowOfY(contentY);
            }

            config.selectCellWithEffect(x, y, col, row,
					isButton, shiftDown);
        }
    }

    /**
     * Skips the notification when the pointer has not moved since the last event.
     */
    private void updateHover(int x, int y) {

        if (x == hoverX && y == hoverY) {
            return;
        }

        hoverX = x;
        hoverY = y;

        notifyHover();
    }

    /**
     * Unlike dispatchClick, every InputHandler containing the hover point gets onShow, with no
     * stop after the first. Called on every step and on release, so the board sees the hover cell
     * even when the pointer is still.
     */
    private void notifyHover() {

        boolean isButton = false;

        // hit nodes
        Poolable nodes = findHitViews(hoverX, hoverY);

        while (nodes.isInUse()) {

            Node node = (Node)nodes.getValue();

            if (!(node instanceof InputHandler)) {
                // input filter
                continue;

            } else {

                InputHandler inputWidget = (InputHandler) node;

                if (inputWidget.contains(hoverX, hoverY)) {

                    inputWidget.onShow();

                    isButton = true;
                }
            }
        }

        nodes.delete();

        // all hits on the content panel

        BoardController config = getController().getBoard();

        if (config != null) {

            int contentX = toScreenX(hoverX);
            int contentY = toScreenY(hoverY);

            int col;
            int row;

            if (!containsPoint(contentX, contentY)) {

                col = -1;
                row = -1;

            } else {

                TileMap tileMap = ownerScene.getCamera();

                col = tileMap.columnOfX(contentX);
                row = tileMap.rowOfY(contentY);
            }

            config.selectCell(hoverX, hoverY, col, row, isButton);
        }
    }

    /**
     * Returns the nodes of the content cell under the point, or the shared empty cursor when the
     * point is outside the content area or on no cell; callers delete the result either way.
     */
    private Poolable findHitViews(int x, int y) {

        int contentX = toScreenX(x);
        int contentY = toScreenY(y);

        if (containsPoint(contentX, contentY)) {

            TileMap tileMap = ownerScene.getCamera();

            int index = tileMap.cellIndexAt(contentX, contentY);

            if (index < 0) { // no cell at this point
                return EmptyCursor.INSTANCE;

            } else {
                return tileMap.queryIndex(index);
            }

        } else {
            return EmptyCursor.INSTANCE;
        }
    }

    /**
     * getPrevPage and getNextPage resolve pressedTexture and hoverTexture to linked PooledButton
     * pages; they return null when the link is unset, and any other member type throws.
     */
    public PooledButton getPrevPage() {

        PooledButton pooledButton = (PooledButton) getHandle();

        if (pooledButton.pressedTexture == null) {
            return null;
        }

        Member resolved = pooledButton.pressedTexture.pollNext();

        if (resolved instanceof PooledButton) {
            // nothing

        } else {
            throw new RuntimeException(decodeString("") + pooledButton.pressedTexture + "");
        }

        return (PooledButton) resolved;
    }

    public PooledButton getNextPage() {

        PooledButton pooledButton = (PooledButton) getHandle();

        if (pooledButton.hoverTexture == null) {
            return null;
        }

        Member resolved = pooledButton.hoverTexture.pollNext();

        if (resolved instanceof PooledButton) {
            // nothing

        } else {
            throw new RuntimeException(decodeString("") + pooledButton.hoverTexture + "");
        }

        return (PooledButton) resolved;
    }

    /**
     * Requires a PooledButton handle and applies its action first. Unless the controller is
     * finishing, disabledTexture must resolve to a LayoutData, which becomes the initial layout;
     * otherwise no layout is installed and the layout-based methods must not be used.
     */
    protected void loadFrom(BaseTile data) {

        super.loadFrom(data);

        if (data instanceof PooledButton) {
            // nothing

        } else {
            throw new RuntimeException(decodeString("") + data);
        }

        PooledButton pooledButton = (PooledButton) data;

        applyConfig();

        if (!getController().isFinishing()) {

            if (pooledButton.disabledTexture != null) {
                // nothing

            } else {
                throw new RuntimeException(decodeString("") + pooledButton);
            }

            Member resolved = pooledButton.disabledTexture.pollNext();

            if (resolved == null) {
                throw new RuntimeException(decodeString("") + pooledButton);
            }

            if (resolved instanceof LayoutData) {
                // nothing

            } else {
                throw new RuntimeException(decodeString("") + resolved);
            }

            applyLayout((LayoutData) resolved); // apply layout
        }
    }

    public void prepare() {
    }

    public void step(int timeSlice) {
        notifyHover();
    }

    public void suspend() {
    }

    public void release() {
        notifyHover();
    }

    /**
     * Updates hover first. A shift press then dispatches with the node hit test, and an alt press
     * dispatches without it; a plain press only updates hover. Returns false in every case.
     */
    public boolean handleTouchStart(PooledMouseEventC event) {

    	updateHover(event.x, event.y); // update hover view

        if (event.shiftDown) {
            dispatchClick(event.x, event.y, false);

        } else if (event.altDown) {
            dispatchClick(event.x, event.y, true);
        }

        return false;
    }

    public boolean handle(PooledMouseEventD event) {
    	updateHover(event.x, event.y); // update hover view
        return false;
    }

    public boolean handleKeyDown(PooledMouseEventB event) {
    	updateHover(event.x, event.y); // update hover view
        return false;
    }

    public boolean handleKeyUp(PooledMouseEventA event) {
    	updateHover(event.x, event.y); // update hover view
        return false;
    }

    public static ContentScrollView obtain() {
        return (ContentScrollView) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();

        offset = 0;
        step = 0;
    }

    /**
     * The selection is cleared before the layout is released, then the base cleanup runs.
     */
    public void recycle() {

        clearSelection();

        releaseLayout();
        resetState();

        super.recycle();
    }

    /**
     * Assigned during the pool's initializer; with no initializer of its own, it keeps that value.
     */
    private static Class cachedClass;

    static Class loadClass(String fullClassName) {

        try {
            return Class.forName(fullClassName);

        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Same per-index XOR as ActivePanel's decodeString, with its own five constants; the results
     * name the pooled class and start exception messages.
     */
    private static String decodeString(String str) {

        char[] arr = str.toCharArray();
        int size = arr.length;
        int i = 0;
        boolean update = size > 1;
        while (true) {
            if(update) {
                if(i >= size)
                    return new String(arr);
                update = false;
                continue;
            }

            int code = arr[i];
            code ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 100 : 27 : 12 : 13 : 14;
            arr[i] = (char)code;
            i++;
            update = true;
        }
    }
}
