/*
 * Pooled node definition with a large set of handles of several types (TaskRequest, TextBuffer,
 * ImageNode and ItemList), plus scroll, grid, caret and split values. It supplies a PlayController
 * as its renderer. Instances come from a shared pool through obtain or newShadow and return
 * through release. reuse sets every numeric field to zero, and recycle first runs the base cleanup
 * and then deletes and clears each handle that is set. The class backing the pool is resolved
 * once, during class initialization, through decodeString and loadClass.
 */
package app.model;

import app.core.Node;
import app.effects.PlayController;
import app.engine.defs.NodeDef;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class StyledNode extends NodeDef {

    /**
     * Returns the Node produced by PlayController.obtain8 on every call; nothing is kept on this
     * definition.
     */
    public Node createRenderer() {
        return PlayController.obtain8();
    }


    /**
     * Handles start null. A handle is released only when recycle finds it set, and recycle then
     * clears it.
     */
    public TaskRequest headNode = null;

    /**
     * border is an ImageNode rather than a TaskRequest, yet recycle releases it with the same
     * delete-then-null step.
     */
    public ImageNode border = null;

    public TaskRequest leftSide = null;

    public TaskRequest rightSide = null;

    public TaskRequest topSide = null;

    public TaskRequest bottomSide = null;

    public TaskRequest cornerTopLeft = null;

    public TaskRequest cornerTopRight = null;

    public TaskRequest cornerBottomLeft = null;

    public TaskRequest cornerBottomRight = null;

    public TaskRequest marginLeft = null;

    public TaskRequest marginRight = null;

    public TaskRequest marginTop = null;

    public TaskRequest marginBottom = null;

    public TaskRequest padding = null;

    public TaskRequest shadowLeft = null;

    public TaskRequest shadowRight = null;

    /**
     * The grid cell fields alternate between TextBuffer and TaskRequest, and all four are deleted
     * the same way.
     */
    public TextBuffer gridCellA = null;

    public TaskRequest gridCellB = null;

    public TextBuffer gridCellC = null;

    public TaskRequest gridCellD = null;

    public TextBuffer itemFirst = null;

    public TextBuffer itemLast = null;

    public TaskRequest itemSelected = null;

    public TextBuffer pageFirst = null;

    public TaskRequest pageLast = null;

    public TextBuffer pageExtra = null;

    public TaskRequest labelLeft = null;

    public TaskRequest labelRight = null;

    public TaskRequest labelTop = null;

    public TaskRequest labelBottom = null;

    public TaskRequest iconLeft = null;

    public TaskRequest iconRight = null;

    public TaskRequest iconTop = null;

    public TaskRequest iconBottom = null;

    public TaskRequest tooltipBox = null;

    public TaskRequest tooltipArrow = null;

    public TaskRequest dragHandle = null;

    public TaskRequest dropZone = null;

    public TaskRequest scrollBarH = null;

    public TaskRequest scrollBarV = null;

    public TaskRequest thumbV = null;

    public TaskRequest trackH = null;

    public TaskRequest trackV = null;

    public TaskRequest hoverOverlay = null;

    public TaskRequest focusRing = null;

    public TaskRequest arrowUp = null;

    public TaskRequest arrowDown = null;

    public TaskRequest arrowLeft = null;

    public TaskRequest arrowRight = null;

    public TaskRequest menuBox = null;

    public ImageNode contentPanelA = null;

    public ImageNode contentPanelB = null;

    /**
     * The two ItemList fields are released by recycle alongside the other handles, with no
     * type-specific handling.
     */
    public ItemList iconSetA = null;

    public ItemList iconSetB = null;

    public TextBuffer badgeFrame = null;

    public TaskRequest glowLeft = null;

    public TaskRequest glowRight = null;

    public TaskRequest glowTop = null;

    public TaskRequest glowBottom = null;

    public ImageNode ribbon = null;

    public ImageNode ribbonShadow = null;

    public ImageNode ribbonTail = null;

    public TaskRequest caretSlot = null;

    public TextBuffer splitLeft = null;

    public TextBuffer splitRight = null;

    public TextBuffer splitTop = null;

    public TextBuffer splitBottom = null;

    public TextBuffer splitCenter = null;

    public TextBuffer splitHandle = null;

    /**
     * Declared before overlayA and overlayB but released after them, as the very last step of
     * recycle.
     */
    public TextBuffer splitPreview = null;

    public TaskRequest overlayA = null;

    public TaskRequest overlayB = null;



    /**
     * Scroll offsets are floats, and reuse sets them to 0.0f. recycle does not change them.
     */
    public float scrollX;

    public float scrollY;


    /**
     * gridCols and gridRows, like every int field below, are set to 0 by reuse and left unchanged
     * by recycle.
     */
    public int gridCols;

    public int gridRows;


    public int itemCount;


    public int pageIndex;


    public int thumbH;


    public int caretX;

    public int caretY;

    public int caretWidth;


    public int splitIndex;

    public int splitCount;

    /**
     * Still null when pool's initializer runs, so class initialization always goes through
     * loadClass.
     */
    private static Class cachedClass;


    /**
     * Shared by every StyledNode instance. If loadClass throws NoClassDefFoundError, that Error
     * propagates from the static initializer and StyledNode cannot be initialized.
     */
    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(
                    cachedClass != null
                            ? cachedClass
                            : (cachedClass = StyledNode.loadClass(
                            StyledNode.decodeString(""))));


    /**
     * Same pool as obtain, returned as a Member. The cast throws ClassCastException unless the
     * pooled class is a Member.
     */
    public static Member newShadow() {
        return (Member) pool.acquire();
    }


    /**
     * The cast succeeds only if the pooled class is StyledNode or a subclass of it.
     */
    public static StyledNode obtain() {
        return (StyledNode) pool.acquire();
    }


    /**
     * Gives this instance back to the pool that obtain and newShadow draw from.
     */
    public void release() {
        pool.release(this);
    }

    /**
     * The base reset runs first. Then both floats and all ten ints are set to zero, so no scroll,
     * caret, grid or split value carries over from an earlier use.
     */
    public void reuse() {
        super.reuse();
        scrollX = 0.0f;
        scrollY = 0.0f;
        gridCols = 0;
        gridRows = 0;
        itemCount = 0;
        pageIndex = 0;
        thumbH = 0;
        caretX = 0;
        caretY = 0;
        caretWidth = 0;
        splitIndex = 0;
        splitCount = 0;
    }

    /**
     * The base recycle runs before any handle here is released. Each handle is then deleted and
     * nulled, so a second recycle skips it. The numeric fields are left as they are until reuse.
     */
    public void recycle() {
        super.recycle();
        if (headNode != null) {
            headNode.delete();
            headNode = null;
        }
        if (border != null) {
            border.delete();
            border = null;
        }
        if (leftSide != null) {
            leftSide.delete();
            leftSide = null;
        }
        if (rightSide != null) {
            rightSide.delete();
            rightSide = null;
        }
        if (topSide != null) {
            topSide.delete();
            topSide = null;
        }
        if (bottomSide != null) {
            bottomSide.delete();
            bottomSide = null;
        }
        if (cornerTopLeft != null) {
            cornerTopLeft.delete();
            cornerTopLeft = null;
        }
        if (cornerTopRight != null) {
            cornerTopRight.delete();
            cornerTopRight = null;
        }
        if (cornerBottomLeft != null) {
            cornerBottomLeft.delete();
            cornerBottomLeft = null;
        }
        if (cornerBottomRight != null) {
            cornerBottomRight.delete();
            cornerBottomRight = null;
        }
        if (marginLeft != null) {
            marginLeft.delete();
            marginLeft = null;
        }
        if (marginRight != null) {
            marginRight.delete();
            marginRight = null;
        }
        if (marginTop != null) {
            marginTop.delete();
            marginTop = null;
        }
        if (marginBottom != null) {
            marginBottom.delete();
            marginBottom = null;
        }
        if (padding != null) {
            padding.delete();
            padding = null;
        }
        if (shadowLeft != null) {
            shadowLeft.delete();
            shadowLeft = null;
        }
        if (shadowRight != null) {
            shadowRight.delete();
            shadowRight = null;
        }
        if (gridCellA != null) {
            gridCellA.delete();
            gridCellA = null;
        }
        if (gridCellB != null) {
            gridCellB.delete();
            gridCellB = null;
        }
        if (gridCellC != null) {
            gridCellC.delete();
            gridCellC = null;
        }
        if (gridCellD != null) {
            gridCellD.delete();
            gridCellD = null;
        }
        if (itemFirst != null) {
            itemFirst.delete();
            itemFirst = null;
        }
        if (itemLast != null) {
            itemLast.delete();
            itemLast = null;
        }
        if (itemSelected != null) {
            itemSelected.delete();
            itemSelected = null;
        }
        if (pageFirst != null) {
            pageFirst.delete();
            pageFirst = null;
        }
        if (pageLast != null) {
            pageLast.delete();
            pageLast = null;
        }
        if (pageExtra != null) {
            pageExtra.delete();
            pageExtra = null;
        }
        if (labelLeft != null) {
            labelLeft.delete();
            labelLeft = null;
        }
        if (labelRight != null) {
            labelRight.delete();
            labelRight = null;
        }
        if (labelTop != null) {
            labelTop.delete();
            labelTop = null;
        }
        if (labelBottom != null) {
            labelBottom.delete();
            labelBottom = null;
        }
        if (iconLeft != null) {
            iconLeft.delete();
            iconLeft = null;
        }
        if (iconRight != null) {
            iconRight.delete();
            iconRight = null;
        }
        if (iconTop != null) {
            iconTop.delete();
            iconTop = null;
        }
        if (iconBottom != null) {
            iconBottom.delete();
            iconBottom = null;
        }
        if (tooltipBox != null) {
            tooltipBox.delete();
            tooltipBox = null;
        }
        if (tooltipArrow != null) {
            tooltipArrow.delete();
            tooltipArrow = null;
        }
        if (dragHandle != null) {
            dragHandle.delete();
            dragHandle = null;
        }
        if (dropZone != null) {
            dropZone.delete();
            dropZone = null;
        }
        if (scrollBarH != null) {
            scrollBarH.delete();
            scrollBarH = null;
        }
        if (scrollBarV != null) {
            scrollBarV.delete();
            scrollBarV = null;
        }
        if (thumbV != null) {
            thumbV.delete();
            thumbV = null;
        }
        if (trackH != null) {
            trackH.delete();
            trackH = null;
        }
        if (trackV != null) {
            trackV.delete();
            trackV = null;
        }
        if (hoverOverlay != null) {
            hoverOverlay.delete();
            hoverOverlay = null;
        }
        if (focusRing != null) {
            focusRing.delete();
            focusRing = null;
        }
        if (arrowUp != null) {
            arrowUp.delete();
            arrowUp = null;
        }
        if (arrowDown != null) {
            arrowDown.delete();
            arrowDown = null;
        }
        if (arrowLeft != null) {
            arrowLeft.delete();
            arrowLeft = null;
        }
        if (arrowRight != null) {
            arrowRight.delete();
            arrowRight = null;
        }
        if (menuBox != null) {
            menuBox.delete();
            menuBox = null;
        }
        // ImageNode panels are deleted and cleared the same way as the TaskRequest handles above.
        if (contentPanelA != null) {
            contentPanelA.delete();
            contentPanelA = null;
        }
        if (contentPanelB != null) {
            contentPanelB.delete();
            contentPanelB = null;
        }
        if (iconSetA != null) {
            iconSetA.delete();
            iconSetA = null;
        }
        if (iconSetB != null) {
            iconSetB.delete();
            iconSetB = null;
        }
        if (badgeFrame != null) {
            badgeFrame.delete();
            badgeFrame = null;
        }
        if (glowLeft != null) {
            glowLeft.delete();
            glowLeft = null;
        }
        if (glowRight != null) {
            glowRight.delete();
            glowRight = null;
        }
        if (glowTop != null) {
            glowTop.delete();
            glowTop = null;
        }
        if (glowBottom != null) {
            glowBottom.delete();
            glowBottom = null;
        }
        if (ribbon != null) {
            ribbon.delete();
            ribbon = null;
        }
        if (ribbonShadow != null) {
            ribbonShadow.delete();
            ribbonShadow = null;
        }
        if (ribbonTail != null) {
            ribbonTail.delete();
            ribbonTail = null;
        }
        if (caretSlot != null) {
            caretSlot.delete();
            caretSlot = null;
        }
        if (splitLeft != null) {
            splitLeft.delete();
            splitLeft = null;
        }
        if (splitRight != null) {
            splitRight.delete();
            splitRight = null;
        }
        if (splitTop != null) {
            splitTop.delete();
            splitTop = null;
        }
        if (splitBottom != null) {
            splitBottom.delete();
            splitBottom = null;
        }
        if (splitCenter != null) {
            splitCenter.delete();
            splitCenter = null;
        }
        if (splitHandle != null) {
            splitHandle.delete();
            splitHandle = null;
        }
        // The overlay handles are released before splitPreview, even though they are declared
        // after it.
        if (overlayA != null) {
            overlayA.delete();
            overlayA = null;
        }
        if (overlayB != null) {
            overlayB.delete();
            overlayB = null;
        }
        if (splitPreview != null) {
            splitPreview.delete();
            splitPreview = null;
        }
    }


    /**
     * Loads and initializes the named class through Class.forName. A ClassNotFoundException
     * becomes a NoClassDefFoundError carrying the same message, so the pool initializer never has
     * to handle a checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


    /**
     * Each character of a copy of the text is XORed with a key character chosen by i % 5.
     * Positions 0, 5 and 10 share one key character, positions 1, 6 and 11 the next. Applying the
     * method twice returns the original text.
     */
    private static String decodeString(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        // XOR each character with a repeating five-character key
        int i = 0;
        do {
            chars[i] ^= (i % 5 == 0) ? '4' : (i % 5 == 1) ? '\026' : (i % 5 == 2)
                    ? 'A' : (i % 5 == 3) ? 'E' : '\002';
            i++;
        } while (i < length);
        return new String(chars);
    }

}
