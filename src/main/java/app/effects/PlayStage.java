/*
 * Runs a timed board mini-game as a pooled scene effect, driven by an integer state machine. Input
 * fed through feedInput fills a progress bar while the board sprite is revealed. A 400 ms
 * countdown follows, then a drop phase measured in 2000 ms slots. When the controller turns idle,
 * landPiece locks the pieces and staggers effects on nearby widgets. A settle phase then sparks
 * row by row and a fade-out returns the stage to idle. Every frame path goes through step, which
 * calls updateFrame and then updatePause. All sprites, overlays and renderers are tied to the
 * owner scene and released through resetStage.
 */
package app.effects;

import app.core.Animatable;
import app.core.Updatable;
import app.core.Node;
import app.core.event.BaseTile;
import app.config.LayerRenderer;
import app.engine.SpriteOwner;
import app.engine.Sprite;
import app.grid.TileMap;
import effects.model.StageData;
import neat.loader.TaskRequest;
import neat.pool.PooledArrayList;
import neat.pool.PooledIntStack;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.pool.Poolable;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

/**
 * Pooled instances come from obtainInstance and go back via delete; reuse allocates the three-slot
 * piece list and the int buffer, and recycle frees them.
 */
public class PlayStage extends BaseEffect implements Animatable, Updatable, ExtendedListener, SpriteOwner {
    private static final boolean DEBUG = false;

    /**
     * States are grouped by tens, and the code relies on their numeric order: isPlaying, isBusy,
     * abortGame and feedInput compare with >= and <, so any new state must be numbered into the
     * right band.
     */
    private static final int STATE_IDLE        = 0;
    private static final int STATE_SETUP       = 10;
    private static final int STATE_FILL        = 11;
    private static final int STATE_READY       = 20;
    private static final int STATE_COUNTDOWN   = 21;
    private static final int STATE_DROP        = 22;
    private static final int STATE_SETTLE      = 30;
    private static final int STATE_END         = 40;
    private static final int STATE_OVER        = 50;
    private static final int STATE_FADE        = 51;

    private static final int MODE_OFF          = 0;
    private static final int MODE_ON           = 1;
    private static final int MODE_LIMIT        = 20;

    // pooled instances are created from the class named by the decoded string
    private static PooledInstanceFactory pool = new PooledInstanceFactory(PlayStage.classRef != null ? PlayStage.classRef : (PlayStage.classRef = loadClass(decode(""))));

    /**
     * stateTime counts milliseconds since the last setState, and updateFrame sometimes trims it
     * back; stepCount counts countdown beats or settle rows, depending on the state.
     */
    private int state;
    private int stateTime;
    private int stepCount;
    private boolean wasSettled;

    /**
     * progress is the raw input total, while targetProgress is the value the FILL animation moves
     * toward; animValue trails targetProgress and drives the board reveal.
     */
    private int progress;
    private int targetProgress;
    private float animValue;

    /**
     * paused flips only after the scene's pending flag has differed from it for 1000 ms of
     * accumulated delta.
     */
    private boolean paused;
    private int pauseTimer;

    private RenderLayer backdropSprite = null;
    private RenderLayer boardSprite = null;
    private int boardHeight;
    private RenderLayer bannerSprite = null;
    private int bannerWidth;
    private int bannerHeight;

    /**
     * pieceBuffer holds one triple per piece, (dx, dy, type); landPiece reads dx and dy as offsets
     * from the board's fit origin.
     */
    private PooledArrayList pieceList = null;
    private PooledIntStack pieceBuffer = null;
    private int topRow;
    /**
     * landPiece first stores the smallest widget y here, then turns it into a row count that
     * SETTLE uses to decide how many sparks to emit.
     */
    private int lowestRow;

    private LayerRenderer effectStart = null;
    private LayerRenderer effectEnd = null;
    private boolean introDone;
    private boolean introQueued;
    private boolean outroDone;
    private boolean outroQueued;

    /**
     * This field has no initializer, so the value stored while the static pool field is being
     * built is kept, and loadClass runs only once.
     */
    private static Class classRef;

    /**
     * Runs a full teardown and then clears the intro/outro flags, so a reused instance starts idle
     * with no sprites and nothing queued.
     */
    public void obtain() {
        resetStage();
        resetFlags();
    }

    public void begin() {
        obtain();
    }

    public void release() {
        // no-op
    }

    /**
     * Only acts during DROP: it rewinds the drop timer by 22000 ms, which is eleven 2000 ms slots,
     * clamped at zero. For example, 30000 (slot 15) becomes 8000 (slot 4), which pushes back the
     * END transition.
     */
    public void update() {
        if (state == STATE_DROP) {
            stateTime -= 22000;
            if (stateTime < 0) {
                stateTime = 0;
            }
        }
    }

    /**
     * Ignored unless idle. Entering SETUP chains straight into FILL inside setState.
     */
    public void startGame() {
        if (state != STATE_IDLE) {
            return;
        }
        setState(STATE_SETUP);
    }

    /**
     * The first input also starts the game. It returns false once the state reaches READY or
     * later, so a caller can tell whether the input was taken.
     */
    public boolean feedInput(int amount, int scale, int x, int y) {
        if (state == STATE_IDLE) {
            startGame();
        }
        int maxProgress;
        if (state >= STATE_READY) {
            return false;
        }
        maxProgress = getController().getMaxProgress();
        // progress is clamped to the controller maximum. If max is 10 and progress is 8, an amount
        // of 5 gives 10.
        if (progress < maxProgress) {
            progress += amount;
            if (progress > maxProgress) {
                progress = maxProgress;
            }
        }
        // The effect spawns even when progress is already at max; the trail or addProgress then
        // decides what the input adds to targetProgress.
        spawnEffect(amount, scale, x, y);
        return true;
    }

    /**
     * Moves any active state below OVER into OVER, and so into FADE. Calling it while already over
     * or fading does nothing.
     */
    public void abortGame() {
        if (state != STATE_IDLE && state < STATE_OVER) {
            setState(STATE_OVER);
        }
    }

    /**
     * setState(IDLE) does nothing if the stage is already idle, but the release steps still run,
     * so this is the single teardown path used by obtain, FADE and recycle.
     */
    public void resetStage() {
        setState(STATE_IDLE);
        clearPieceNodes();
        releaseBanner();
        releaseBoard();
        releaseBackdrop();
        attachListener();
        releaseSounds();
        paused = false;
        pauseTimer = 0;
    }

    /**
     * Each entry resets stateTime and stepCount and runs that state's entry actions. Several cases
     * chain on: SETUP goes to FILL, READY to COUNTDOWN, END through abortGame to OVER, and OVER to
     * FADE. A single call can therefore pass through several states, each running its own entry
     * steps in order.
     */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        stateTime = 0;
        stepCount = 0;
        StageData data = (StageData) getHandle();
        switch (state) {
            case STATE_SETUP:
                loadBackdrop();
                loadBoard();
                loadSounds();
                // The board starts fully hidden: a fill of 0 leaves its full height remaining.
                updateBoardFill(0.0f);
                targetProgress = 0;
                progress = 0;
                animValue = 0.0f;
                setState(STATE_FILL);
                break;
            case STATE_READY:
                getController().restartOverlay();
                if (data.enterOverlay != null) {
                    getController().showOverlay(data.enterOverlay);
                }
                setState(STATE_COUNTDOWN);
                break;
            case STATE_COUNTDOWN:
                loadBanner();
                updateBanner(0.0f);
                break;
            case STATE_DROP:
                updateBanner(1.0f);
                wasSettled = false;
                // Entering the drop marks the outro as queued (when the controller allows it), and
                // playQueued can then start it.
                queueOutro();
                break;
            case STATE_SETTLE:
                releaseBanner();
                if (data.exitOverlay != null) {
                    getController().showOverlay(data.exitOverlay);
                }
                break;
            case STATE_END:
                releaseBanner();
                if (data.endOverlay != null) {
                    getController().showOverlay(data.endOverlay);
                }
                abortGame();
                break;
            case STATE_OVER:
                getController().restartOverlay();
                setState(STATE_FADE);
                break;
            default:
                break;
        }
    }

    /**
     * Advances the current state by delta milliseconds. Every branch that changes state returns
     * right away, so the old state's code never runs with the reset timer.
     */
    private void updateFrame(int delta) {
        // While the scene has something pending, nothing here advances, so all stage timers
        // freeze.
        if (ownerScene.hasPending()) {
            return;
        }
        // The time before this frame is kept so the DROP branch can detect when a 2000 ms slot
        // boundary is crossed.
        int prevTime = stateTime;
        stateTime += delta;
        StageData data = (StageData) getHandle();
        switch (state) {
            case STATE_FILL:
                float target = targetProgress;
                if (animValue < target) {
                    // animValue rises by one unit per 200 ms. Going from 0 to a target of 10 takes
                    // 2000 ms of delta, and the board shows animValue / max.
                    animValue += delta / 200.0f;
                    if (animValue > target) {
                        animValue = target;
                    }
                    updateBoardFill(animValue / getController().getMaxProgress());
                } else if (targetProgress >= getController().getMaxProgress()) {
                    updateBoardFill(1.0f);
                    setState(STATE_READY);
                    return;
                }
                break;
            case STATE_COUNTDOWN:
                // Beats come every 400 ms. Pieces spawn on the fifth beat, about 2000 ms in, and
                // the sixth beat, about 2400 ms, starts the drop. Subtracting 400 rather than
                // zeroing keeps the extra time.
                if (stateTime >= 400) {
                    if (++stepCount >= 6) {
                        setState(STATE_DROP);
                        return;
                    }
                    if (stepCount == 5) {
                        spawnPieces();
                    }
                    stateTime -= 400;
                }
                updateBanner(stateTime / 400.0f);
                break;
            case STATE_DROP: {
                // The limit is measured in 2000 ms slots. A time limit of 60 gives 30 slots, or 60
                // seconds, before END.
                int rowLimit = getController().getTimeLimit() / 2;
                int slot = stateTime / 2000;
                if (slot >= rowLimit) {
                    setState(STATE_END);
                    return;
                }
                int prevSlot = prevTime / 2000;
                boolean changed = false;
                if (slot != prevSlot) {
                    updateBanner(1.0f);
                    changed = true;
                } else {
                    int step = 2;
                    int period;
                    // The banner pulse gets more frequent near the end. With rowLimit 30, slots 20
                    // to 29 pulse every slot, slots 11 to 19 every second slot, and earlier slots
                    // every third.
                    if (slot >= rowLimit - 10) {
                        period = 1;
                    } else if (slot >= rowLimit - 19) {
                        period = 2;
                    } else {
                        period = 3;
                    }
                    int sub = stateTime % 2000;
                    // The pulse plays in the last 400 ms of a slot, with phase going from 0 to 1,
                    // and is skipped in the final slot.
                    if (slot < rowLimit - 1 && slot % period == 0 && sub >= 1600) {
                        updateBanner((sub - 1600) / 400.0f);
                    }
                }
                if (changed) {
                    PooledStringBuilder builder = PooledStringBuilder.obtain();
                    if (data.separator != null) {
                        builder.append(data.separator);
                    }
                    // Shows the slots left. With rowLimit 30 and slot 4 the text is 26, after the
                    // optional separator.
                    builder.append(rowLimit - slot);
                    TextBuffer text = builder.snapshot();
                    drawEffect(text, false);
                    // The snapshot is a pooled buffer and is deleted once drawEffect has handed it
                    // to the slide.
                    text.delete();
                }
                // checkSettled may switch to SETTLE, and returning then stops this frame from
                // running on with the new state.
                if (checkSettled()) {
                    return;
                }
                break;
            }
            case STATE_SETTLE:
                // The stepCount == 0 test fires the first row spark right away; later sparks come
                // every 500 ms. Once lowestRow sparks have played, each frame tries the hard drop
                // until the controller is idle, and that ends the game.
                if (stateTime >= 500 || stepCount == 0) {
                    if (stepCount < lowestRow) {
                        spawnRowEffect(stepCount++);
                        stateTime -= 500;
                        if (stateTime < 0) {
                            stateTime = 0;
                        }
                    } else if (tryHardDrop()) {
                        abortGame();
                    }
                }
                break;
            case STATE_FADE:
                // The board shrinks back over 400 ms; at 200 ms it shows half. After that the
                // stage resets to idle.
                if (stateTime < 400) {
                    updateBoardFill(1.0f - stateTime / 400.0f);
                } else {
                    resetStage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reacts only to the moment the controller turns idle, not to each frame it stays idle. If
     * landPiece refuses, the next rising edge tries again. The result is true once the stage is in
     * SETTLE.
     */
    public boolean checkSettled() {
        if (state != STATE_DROP) {
            return false;
        }
        boolean settled = getController().isIdleRunning();
        if (settled && !wasSettled && landPiece()) {
            setState(STATE_SETTLE);
        }
        wasSettled = settled;
        return state == STATE_SETTLE;
    }

    /**
     * Busy covers COUNTDOWN, every state from SETTLE on, and FILL while the bar is still animating
     * or trail sprites owned by this stage are still in flight.
     */
    public boolean isBusy() {
        if (state == STATE_COUNTDOWN || state >= STATE_SETTLE) {
            return true;
        }
        if (state == STATE_FILL) {
            if (animValue < targetProgress) {
                return true;
            }
            if (ownerScene.countSpritesOf(this) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True from READY through END; OVER and FADE count as no longer playing.
     */
    public boolean isPlaying() {
        return state >= STATE_READY && state < STATE_OVER;
    }

    private void updatePause(int delta) {
        boolean nowPaused = ownerScene.hasPending();
        // A frame where the pending flag matches the stored pause state resets the timer. So a
        // flicker shorter than 1000 ms never toggles pause.
        if (nowPaused == paused) {
            pauseTimer = 0;
            return;
        }
        if (pauseTimer >= 1000) {
            paused = nowPaused;
            pauseTimer = 0;
            // Once the game has reached READY, the switch into pause shows the musicOn text and
            // the switch out shows musicOff, each drawn with the alternate slide.
            if (state >= STATE_READY) {
                StageData data = (StageData) getHandle();
                if (paused) {
                    if (data.musicOn != null) {
                        drawEffect(data.musicOn, true);
                    }
                } else {
                    if (data.musicOff != null) {
                        drawEffect(data.musicOff, true);
                    }
                }
            }
        } else {
            pauseTimer += delta;
        }
    }

    /**
     * A backdrop name that is set but does not resolve is an error. The backdrop is shown at once,
     * and updateBanner draws nothing without it.
     */
    private void loadBackdrop() {
        releaseBackdrop();
        StageData data = (StageData) getHandle();
        if (data.backdropName != null) {
            backdropSprite = ownerScene.resolveOverlay(data.backdropName);
            if (backdropSprite == null) {
                throw new RuntimeException(decode("") + data.backdropName);
            }
            backdropSprite.setEnabled(true);
        }
    }

    private void releaseBackdrop() {
        if (backdropSprite != null) {
            ownerScene.releaseOverlay(backdropSprite);
            backdropSprite = null;
        }
    }

    /**
     * The board stays hidden until updateBoardFill shows it, and its getY value is stored as the
     * full height for the reveal.
     */
    private void loadBoard() {
        releaseBoard();
        StageData data = (StageData) getHandle();
        if (data.boardName != null) {
            boardSprite = ownerScene.resolveOverlay(data.boardName);
            if (boardSprite == null) {
                throw new RuntimeException(decode("") + data.boardName);
            }
            boardSprite.setEnabled(false);
            boardHeight = boardSprite.getY();
        }
    }

    private void releaseBoard() {
        if (boardSprite != null) {
            ownerScene.releaseOverlay(boardSprite);
            boardSprite = null;
        }
    }

    /**
     * fill is a fraction of the board. With boardHeight 200 and fill 0.25, 150 remains, so the
     * bounds start at y 50 with height 150. A fill of 1 or more leaves nothing and hides the
     * board.
     */
    private void updateBoardFill(float fill) {
        int remaining;
        if (boardSprite == null) {
            return;
        }
        remaining = (int) (boardHeight * (1.0f - fill));
        if (remaining <= 0) {
            boardSprite.setEnabled(false);
        } else {
            if (remaining > boardHeight) {
                remaining = boardHeight;
            }
            boardSprite.setBounds(0, boardHeight - remaining, boardSprite.getX(), remaining);
            boardSprite.setPosition(boardSprite.getX(), remaining);
            boardSprite.setEnabled(true);
        }
    }

    /**
     * With no board sprite, this falls back to the centre of the board cell in pixels.
     */
    private int getCenterX() {
        if (boardSprite == null) {
            return ((StageData) getHandle()).boardX + ownerScene.getCamera().getCellWidth() / 2;
        }
        return boardSprite.getWidth() + boardSprite.getX() / 2;
    }

    private int getCenterY() {
        if (boardSprite == null) {
            return ((StageData) getHandle()).boardY + ownerScene.getCamera().getCellHeight() / 2;
        }
        return boardSprite.getHeight() + boardSprite.getY() / 2;
    }

    /**
     * The banner loads hidden, and its getX and getY values are stored as its base size for
     * centring in updateBanner.
     */
    private void loadBanner() {
        releaseBanner();
        StageData data = (StageData) getHandle();
        if (data.bannerName != null) {
            bannerSprite = ownerScene.resolveOverlay(data.bannerName);
            if (bannerSprite == null) {
                throw new RuntimeException(decode("") + data.bannerName);
            }
            bannerSprite.setEnabled(false);
            bannerWidth = bannerSprite.getX();
            bannerHeight = bannerSprite.getY();
        }
    }

    private void releaseBanner() {
        if (bannerSprite != null) {
            ownerScene.releaseOverlay(bannerSprite);
            bannerSprite = null;
        }
    }

    /**
     * Centres the banner on the board cell and sets its horizontal scale to 1 - phase. A phase of
     * 0 is full width and 1 collapses it, so each 400 ms beat shrinks the banner.
     */
    private void updateBanner(float phase) {
        if (backdropSprite == null || bannerSprite == null) {
            return;
        }
        int offset = 0;
        int w = bannerWidth + offset;
        int h = bannerHeight + offset;
        StageData data = (StageData) getHandle();
        int x = data.boardX + ownerScene.getCamera().getCellWidth() / 2 - w / 2;
        int y = data.boardY + ownerScene.getCamera().getCellHeight() / 2 - h / 2;
        bannerSprite.setSize(x, y);
        bannerSprite.setPosition(w, h);
        bannerSprite.setScale((1.0f - phase) * 1.0f, 1.0f);
        bannerSprite.setEnabled(true);
    }

    /**
     * Fills pieceBuffer with one triple per list slot and then creates and places the piece
     * objects. It does nothing if the controller has no board.
     */
    private void spawnPieces() {
        clearPieceNodes();
        PlayController playController = getController();
        BoardController board = playController.getBoard();
        if (board == null) {
            return;
        }
        // re-roll up to 20 times while the picked pieces still fit
        for (int attempt = 0; attempt < 20; attempt++) {
            int previous;
            pieceBuffer.clear();
            previous = -1;
            for (int slot = 0; slot < pieceList.size(); slot++) {
                int typeCount = playController.getTypeCount();
                // Each slot's type comes from the scene's getTimeOf with the type count as its
                // argument.
                int type = ownerScene.getTimeOf(typeCount);
                // Two neighbouring slots never share a type. With 4 types, a repeat of 3 becomes 4
                // and wraps to 0.
                if (type == previous) {
                    type++;
                    if (type >= typeCount) {
                        type = 0;
                    }
                }
                pieceBuffer.add(0);
                pieceBuffer.add(slot);
                pieceBuffer.add(type);
                previous = type;
            }
            // The attempts stop at the first set that fitsMask rejects. If all 20 fit, the set
            // from the last attempt is kept.
            if (!board.fitsMask(pieceBuffer)) {
                break;
            }
        }
        StageData data = (StageData) getHandle();
        for (int slot = 0; slot < pieceList.size(); slot++) {
            // The type is the third value of slot's triple, at index slot * 3 + 2.
            MovableObject piece = playController.createById(pieceBuffer.get(slot * 3 + 2));
            piece.setOwnerListener(this);
            pieceList.set(slot, piece);
            int x = 0;
            int y = 0;
            // Slot 0 uses slotZero, slot 1 the board cell, and slot 2 slotTwo. Any further slot
            // would sit at cell 0,0.
            switch (slot) {
                case 0:
                    x = data.slotZeroX;
                    y = data.slotZeroY;
                    break;
                case 1:
                    x = data.boardX;
                    y = data.boardY;
                    break;
                case 2:
                    x = data.slotTwoX;
                    y = data.slotTwoY;
                    break;
                default:
                    break;
            }
            // Pieces start enabled but inactive and not drawn.
            piece.setCell(playController.toPixelX(x), playController.toPixelY(y));
            piece.setDrawable(false);
            piece.setActive(false);
            piece.setEnabled(true);
        }
    }

    /**
     * Removes every piece node from the scene and empties the buffer, so spawnPieces and
     * resetStage start from no pieces.
     */
    private void clearPieceNodes() {
        Poolable iterator = pieceList.iterator();
        while (iterator.isInUse()) {
            MovableObject piece = (MovableObject) iterator.getValue();
            iterator.reset();
            ownerScene.removeNode((Node) piece);
        }
        iterator.delete();
        pieceBuffer.clear();
    }

    /**
     * Locks the current pieces onto the board and returns true only when the board exists, accepts
     * the mask, has a scroll view and can begin suspending. Any earlier false leaves the board as
     * it was.
     */
    private boolean landPiece() {
        BoardController board = getController().getBoard();
        if (board == null) {
            return false;
        }
        if (!board.fitsMask(pieceBuffer)) {
            return false;
        }
        ContentScrollView scrollView = getController().getScrollView();
        if (scrollView == null) {
            return false;
        }
        int left = scrollView.getMarginLeft();
        int top = scrollView.getMarginTop();
        int width = scrollView.getContentWidth();
        int height = scrollView.getContentHeight();
        // In any of the four controller modes the top playfield row is left out, which shrinks the
        // height by one.
        if (getController().isModeA() || getController().isModeB() || getController().isModeC() || getController().isModeD()) {
            top++;
            height--;
        }
        int right = left + width;
        int bottom = top + height;
        int fitX = board.getFitX();
        int fitY = board.getFitY();
        if (!board.beginSuspend()) {
            return false;
        }
        StageData data = (StageData) getHandle();
        int minX = fitX;
        int minY = fitY;
        int maxX = fitX;
        int maxY = fitY;
        // Builds the pieces' bounding box in board cells. With fit (4,7) and triples
        // (0,0),(0,1),(0,2), x spans 4 to 4 and y spans 7 to 9.
        for (int i = 0; i < pieceBuffer.getSize(); i += 3) {
            int pieceX = fitX + pieceBuffer.get(i);
            int pieceY = fitY + pieceBuffer.get(i + 1);
            if (pieceX < minX) {
                minX = pieceX;
            } else if (pieceX > maxX) {
                maxX = pieceX;
            }
            if (pieceY < minY) {
                minY = pieceY;
            } else if (pieceY > maxY) {
                maxY = pieceY;
            }
        }
        topRow = bottom - 1;
        lowestRow = topRow;
        Poolable nodes = ownerScene.nodeIterator();
        while (nodes.isInUse()) {
            Node node = (Node) nodes.getValue();
            if (!(node instanceof Widget)) {
                continue;
            }
            Widget widget = (Widget) node;
            if (!widget.isDrawable()) {
                continue;
            }
            int nodeX = widget.getScreenX();
            int nodeY = widget.getScreenY();
            // Drawable widgets inside the piece box are frozen and set to state 60, and they get
            // no stagger effect.
            if (nodeX >= minX && nodeX <= maxX && nodeY >= minY && nodeY <= maxY) {
                if (node instanceof StateActor) {
                    ((StateActor) node).setFrozen(true);
                    ((StateActor) node).setState(60);
                }
                continue;
            }
            // Because && binds tighter than ||, the row limit applies only when rowsLimit is not
            // negative; a negative rowsLimit keeps all rows from top down.
            if (nodeY < top || nodeY < bottom - data.rowsLimit && data.rowsLimit >= 0) {
                continue;
            }
            if (nodeY < lowestRow) {
                lowestRow = nodeY;
            }
            // Delay grows 50 ms per column and 500 ms per row above the bottom. With bottom 20, a
            // widget at (3,18) waits 500 + 150 + 500 = 1150 ms.
            widget.startEffect(false, 500 + nodeX * 50 + (bottom - 1 - nodeY) * 500, true);
        }
        nodes.delete();
        // This turns the smallest y into a row count. With topRow 19 and smallest y 16, it gives 4
        // rows, and SETTLE emits 4 sparks.
        lowestRow = topRow - lowestRow + 1;
        Poolable pieces = pieceList.iterator();
        while (pieces.isInUse()) {
            MovableObject piece = (MovableObject) pieces.getValue();
            if (piece instanceof StateActor) {
                ((StateActor) piece).setFrozen(true);
                ((StateActor) piece).setState(60);
            }
            pieces.reset();
        }
        pieces.delete();
        // The bonus effect is shown at the middle of the piece box, converted from grid cells to
        // pixels.
        if (getController().getBonusCount() > 0) {
            TileMap grid = ownerScene.getCamera();
            PlayController playController = getController();
            int effectX = playController.adjustUp(grid.xOfColumn((minX + maxX) / 2));
            int effectY = playController.adjustDown(grid.yOfRow((minY + maxY) / 2));
            getController().showEffect(getController().getBonusCount(), data.bonusEffect, effectX, effectY, 2);
        }
        if (getController().getClearBonus() > 0) {
            getController().addClearBonus(getController().getClearBonus());
        }
        return true;
    }

    /**
     * Resumes the suspended board only once the controller is idle. Until then SETTLE keeps
     * retrying each frame.
     */
    private boolean tryHardDrop() {
        if (!getController().isIdleRunning()) {
            return false;
        }
        BoardController board = getController().getBoard();
        if (board == null) {
            return false;
        }
        board.resumeSuspend();
        return true;
    }

    /**
     * With a trail sprite the input travels as an effect; with no trail configured, or if none
     * could be attached, the amount goes straight to targetProgress.
     */
    private void spawnEffect(int amount, int scale, int x, int y) {
        TrailSprite trail = null;
        StageData data = (StageData) getHandle();
        if (data.trailName != null) {
            trail = (TrailSprite) ownerScene.attachSprite(data.trailName, this);
        }
        if (trail == null) {
            addProgress(amount);
            return;
        }
        trail.setIndex(0);
        trail.setLayer(amount);
        trail.scale(scale);
        trail.moveTo(x, y);
    }

    /**
     * Places a spark on the playfield's left column at row topRow - row, so row 0 sits at the
     * bottom and later rows move upward.
     */
    private void spawnRowEffect(int row) {
        ContentScrollView scrollView = getController().getScrollView();
        if (scrollView == null) {
            return;
        }
        int left = scrollView.getMarginLeft();
        scrollView.getMarginTop();
        scrollView.getContentWidth();
        scrollView.getContentHeight();
        TrailSprite spark = null;
        StageData data = (StageData) getHandle();
        if (data.sparkName != null) {
            spark = (TrailSprite) ownerScene.attachSprite(data.sparkName, this);
        }
        if (spark == null) {
            return;
        }
        spark.setIndex(1 + row);
        TileMap grid = ownerScene.getCamera();
        PlayController playController = getController();
        spark.moveTo(playController.adjustUp(grid.xOfColumn(left) + grid.getCellWidth() / 2), playController.adjustDown(grid.yOfRow(topRow - row) + grid.getCellHeight() / 2));
        spark.setLayer(4);
        spark.scale(4);
    }

    /**
     * Removes every sprite this stage owns from the scene.
     */
    private void attachListener() {
        ownerScene.removeOwnerSprites(this);
    }

    /**
     * Adds to the FILL target, clamped to the controller maximum. Outside FILL the input is
     * dropped.
     */
    void addProgress(int amount) {
        if (state != STATE_FILL) {
            return;
        }
        StageData data = (StageData) getHandle();
        targetProgress += amount;
        if (targetProgress > getController().getMaxProgress()) {
            targetProgress = getController().getMaxProgress();
        }
    }

    /**
     * Slot 0 is the board centre; any other slot is the centre of the playfield's right-most
     * column.
     */
    public int getSlotX(int slot) {
        if (slot == 0) {
            return getCenterX();
        }
        ContentScrollView scrollView = getController().getScrollView();
        if (scrollView == null) {
            return 0;
        }
        int left = scrollView.getMarginLeft();
        int width = scrollView.getContentWidth();
        TileMap grid = ownerScene.getCamera();
        return getController().adjustUp(grid.xOfColumn(left + (width - 1)) + grid.getCellWidth() / 2);
    }

    /**
     * Slot 0 is the board centre. Slot 1 is the bottom playfield row and each higher slot one row
     * up: with top 2 and height 10, slot 1 is row 11 and slot 3 is row 9.
     */
    public int getSlotY(int slot) {
        if (slot == 0) {
            return getCenterY();
        }
        ContentScrollView scrollView = getController().getScrollView();
        if (scrollView == null) {
            return 0;
        }
        int top = scrollView.getMarginTop();
        int height = scrollView.getContentHeight();
        TileMap grid = ownerScene.getCamera();
        return getController().adjustDown(grid.yOfRow(top + (height - 1) - (slot - 1)) + grid.getCellHeight() / 2);
    }

    /**
     * The start and end renderers are optional, but a name that is set and cannot be created is an
     * error. drawEffect needs the start renderer.
     */
    private void loadSounds() {
        StageData data = (StageData) getHandle();
        if (data.startRendererName != null) {
            effectStart = ownerScene.createNode(data.startRendererName);
            if (effectStart == null) {
                throw new RuntimeException(decode("") + data.startRendererName);
            }
        }
        if (data.endRendererName != null) {
            effectEnd = ownerScene.createNode(data.endRendererName);
            if (effectEnd == null) {
                throw new RuntimeException(decode("") + data.endRendererName);
            }
        }
    }

    /**
     * Owned sprites are removed before the renderers are cleared and deleted, and both fields are
     * nulled so a second call does nothing.
     */
    private void releaseSounds() {
        ownerScene.removeOwnerSprites(this);
        if (effectStart != null) {
            effectStart.clearState(this.ownerScene);
            effectStart.delete();
            effectStart = null;
        }
        if (effectEnd != null) {
            effectEnd.clearState(this.ownerScene);
            effectEnd.delete();
            effectEnd = null;
        }
    }

    /**
     * Draws text through a slide placed at the board cell centre. It does nothing without a start
     * renderer, a configured slide name or an attached slide.
     */
    public void drawEffect(TextBuffer text, boolean alternate) {
        if (effectStart == null) {
            return;
        }
        StageData data = (StageData) getHandle();
        TileMap grid = ownerScene.getCamera();
        int x = data.boardX + grid.getCellWidth() / 2;
        int y = data.boardY + grid.getCellHeight() / 2;
        Object placeholder = null;
        SlideEffect slide;
        // The alternate slide is used only when requested and configured; otherwise the normal
        // slide is used.
        if (alternate && data.slideAltName != null) {
            slide = (SlideEffect) ownerScene.attachSprite(data.slideAltName, this);
        } else if (data.slideName != null) {
            slide = (SlideEffect) ownerScene.attachSprite(data.slideName, this);
        } else {
            return;
        }
        if (slide == null) {
            return;
        }
        slide.setLayers(effectStart, effectEnd, text, true);
        slide.setOffset(x, y);
    }

    private void resetFlags() {
        introDone = false;
        introQueued = false;
        outroDone = false;
        outroQueued = false;
    }

    /**
     * An intro is queued only for a count of at least 2, only when the controller allows idle
     * actions, and at most once per reset.
     */
    public void queueIntro(int count) {
        if (count < 2) {
            return;
        }
        if (!getController().isIdleAllowed()) {
            return;
        }
        if (!introDone) {
            introQueued = true;
        }
    }

    private void queueOutro() {
        if (!getController().isIdleAllowed()) {
            return;
        }
        if (!outroDone) {
            outroQueued = true;
        }
    }

    /**
     * If both are pending, both are marked done but only the outro request is started. Flags are
     * used up before the idle and screen checks, so a refused request is not retried.
     */
    public boolean playQueued() {
        StageData data = (StageData) getHandle();
        TaskRequest request = null;
        if (!introDone && introQueued) {
            introDone = true;
            introQueued = false;
            request = data.introRequest;
        }
        if (!outroDone && outroQueued) {
            outroDone = true;
            outroQueued = false;
            request = data.outroRequest;
        }
        if (request == null) {
            return false;
        }
        if (!getController().isIdleAllowed()) {
            return false;
        }
        Screen menu = getController().getScreen();
        if (menu == null) {
            return false;
        }
        menu.startDialogFromLine(request);
        menu.activate();
        return true;
    }

    /**
     * The tile must be StageData, because every method casts getHandle() to it; any other tile is
     * an error.
     */
    protected void loadFrom(BaseTile tile) {
        super.loadFrom(tile);
        if (!(tile instanceof StageData)) {
            throw new RuntimeException(decode("") + tile);
        }
        StageData data = (StageData) tile;
    }

    public void prepare() {
        // no-op
    }

    /**
     * Frame order is state logic, then pause tracking, then sprite depth. Depth is skipped while
     * the scene has something pending.
     */
    public void step(int delta) {
        updateFrame(delta);
        updatePause(delta);
        if (!ownerScene.hasPending()) {
            ownerScene.setSpritesDepth(this, delta);
        }
    }

    public void onEnter() {
        // no-op
    }

    public void onExit() {
        // no-op
    }

    /**
     * Lets the scene update the sprites this stage owns, after step has run.
     */
    public void lateUpdate() {
        ownerScene.updateSprites(this);
    }

    /**
     * Calls reset on the piece-list iterator at the entry holding this widget, the same call
     * clearPieceNodes makes before it removes a piece.
     */
    public void handle(Widget widget) {
        Poolable iterator = pieceList.iterator();
        while (iterator.isInUse()) {
            if ((Widget) iterator.getValue() == widget) {
                iterator.reset();
            }
        }
        iterator.delete();
    }

    public void onSpriteRemoved(Sprite sprite) {
        // no-op
    }

    public static PlayStage obtainInstance() {
        return (PlayStage) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Sets up the pooled containers for this use. The piece list has three slots, which sets how
     * many pieces spawnPieces creates.
     */
    public void reuse() {
        super.reuse();
        state = STATE_IDLE;
        pieceList = PooledArrayList.obtain();
        pieceList.setSize(3);
        pieceBuffer = PooledIntStack.obtain();
        resetFlags();
    }

    /**
     * resetStage must run before the containers are deleted, because clearPieceNodes walks
     * pieceList and clears pieceBuffer.
     */
    public void recycle() {
        resetStage();
        pieceList.delete();
        pieceList = null;
        pieceBuffer.delete();
        pieceBuffer = null;
        super.recycle();
    }

    /**
     * Reports a missing class as NoClassDefFoundError with the same message, so the unchecked
     * error escapes the static initializer.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 and returns the result as a
     * new string.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        // the first character is always processed, so an empty string fails here
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
