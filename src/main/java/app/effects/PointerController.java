/*
 * Drives an on-screen pointer hint over a board scene. A path key selects a CellInfo from the
 * MaskEffect handle, and that cell decides which widget is targeted, which overlay or marker
 * sequence is shown, and which input events cancel the hint. startMove and startDrag put the
 * controller into the active or hold state. setMode runs the entry effects of each mode, and
 * tickMode switches between the two move modes as the target cell changes. step is the per-frame
 * entry: it advances the mode, the auto-repeat, saved-path and idle timers, resumes a parked
 * action and updates the highlight-layer fade. Path buffers are copies owned by this object and
 * deleted whenever they are replaced or cleared.
 */
package app.effects;

import app.core.Animatable;
import app.core.Node;
import app.core.Suspendable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.EffectPlayer;
import app.engine.Sprite;
import app.engine.SpriteOwner;
import app.grid.TileMap;
import app.model.CellInfo;
import app.model.MaskEffect;
import neat.system.PooledInstanceFactory;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.loader.TaskRequest;

// ============================================================
//  PointerController — pointer hint controller
//
//  State machine:
//    IDLE       — no action
//    ACTIVE     — move towards a target widget (state 1)
//    HOLD       — hold on a path without a target (state 2)
// ============================================================
public class PointerController extends BaseEffect implements Animatable, Updatable, Suspendable,
        EventHandler, SpriteOwner, ItemListener {

    /**
     * These values are stored in state and pendingState; any value other than STATE_IDLE makes
     * isActive return true.
     */
    static private final int STATE_IDLE = 0;
    static private final int STATE_ACTIVE_FLAG = 1;
    static private final int STATE_HOLD = 2;

    /**
     * MODE_NONE and the three DELAY values are stored in mode. DELAY_SHORT and DELAY_LONG follow
     * startMove, and DELAY_REPEAT follows startDrag.
     */
    static private final int MODE_NONE = 0;
    static private final int DELAY_SHORT = 10;
    static private final int DELAY_LONG = 11;
    static private final int DELAY_REPEAT = 20;

    // Cached TextBuffer keys — initialized statically; negateKey inverts matchesKey()
    static private final TextBuffer negateKey = TextBuffer.obtainFrom(decryptString(""));
    /**
     * Each key is looked up in the current cell's keySet by matchesKey to decide whether an input
     * event cancels the running action.
     */
    static private final TextBuffer primaryKey = TextBuffer.obtainFrom(decryptString(""));
    static private final TextBuffer secondaryKey = TextBuffer.obtainFrom(decryptString(""));
    static private final TextBuffer confirmKey = TextBuffer.obtainFrom(decryptString(""));
    static private final TextBuffer dragKey = TextBuffer.obtainFrom(decryptString(""));
    static private final TextBuffer releaseKey = TextBuffer.obtainFrom(decryptString(""));
    static private final TextBuffer menuKey = TextBuffer.obtainFrom(decryptString(""));
    static private final TextBuffer holdKey = TextBuffer.obtainFrom(decryptString(""));

    static private final int MAX_SLOTS = 2;
    /**
     * The pool is built once from the class reference, and classCache is filled on first use;
     * obtain and delete both go through this pool.
     */
    static private PooledInstanceFactory instancePool = new PooledInstanceFactory(
            PointerController.classCache != null ? PointerController.classCache
                    : (PointerController.classCache = classFor(decryptString(""))));

    // ---- state ----
    private boolean debugLog = false;

    private int repeatCount = 0;

    /**
     * Set to STATE_ACTIVE_FLAG by startMove and STATE_HOLD by startDrag, and back to STATE_IDLE
     * only by resetState and reuse.
     */
    private int state;
    private TextBuffer activePath = null; // path key for the active action

    private int mode;
    /**
     * Reset to zero by setMode and by the input handlers while in MODE_NONE, and advanced by
     * tickMode.
     */
    private int modeTimer;
    /**
     * Holds the isInputEnabled value from the previous tickMode call, so an off-to-on change of
     * input can be detected.
     */
    private boolean wasMoving;

    /**
     * Written only by savePending and consumed by resumePending; STATE_IDLE here means nothing is
     * parked.
     */
    private int pendingState; // saved state for a later resume
    private TextBuffer pendingPath = null;

    private int autoRepeatCounter; // auto-repeat timing accumulator
    private int savedCounter; // saved event timer
    private TextBuffer savedPath = null; // timer-saved path

    private boolean hasSelection; // flag that an overlay selection is shown
    private Widget targetWidget = null; // currently targeted widget
    private int targetX; // grid cell X of target
    private int targetY; // grid cell Y of target
    private boolean flagAtStart; // flag set at first activation
    // enter-hint cooldowns
    private int cooldownUp;
    private int cooldownDown;
    private int cooldownLeft;
    private int cooldownRight;
    private int cooldownFire;
    private boolean isFading; // board fading started by the current cell
    private int idleTime; // idle timer for the hint
    /**
     * Cleared by onPress, onRelease and onCancel, so the idle hint can show again after any of
     * those inputs.
     */
    private boolean skipNextTick; // idle hint already shown
    private boolean helperAttached; // helper sprite currently active
    /**
     * Stays non-null after stopHelper; only releaseHelper and onSpriteRemoved set it back to null.
     */
    private Spawner helper = null; // helper sprite
    private int helperX; // grid target for helper
    private int helperY;

    // layer fade state: controls EffectPlayer alpha over time
    private boolean fadeActive; // fade is in progress
    private boolean fadeReverse; // true = fading back to alpha 0
    private float fadeLevel; // current alpha level from 0 to 1

    private static Class classCache;

    // ----------------------------------------------------------------
    //  start a move to the given element key
    //
    private void startMove(TextBuffer path) {
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(path).toString());
        // A null path does nothing, and any action that is already running keeps going.
        if (path == null)
            return;

        // Any running action and any parked action are dropped before the new one starts, so at
        // most one path is active.
        clearPending();
        clearPendingPath();

        // canAct is checked after the clearing, so a refused start still leaves the controller
        // idle.
        if (!canAct())
            return;

        // state and activePath must be set before resolveTarget, because currentCell returns null
        // unless the controller is active and has a path.
        state = STATE_ACTIVE_FLAG;
        // The copy belongs to this object and is deleted later by resetState; the caller keeps its
        // own buffer.
        activePath = path.duplicate();

        // On failure clearPending resets everything. A path whose cell is missing, or whose widget
        // cannot be found, therefore leaves the controller idle.
        if (!resolveTarget()) {
            if (debugLog)
                System.err.println(decryptString(""));
            clearPending();
            return;
        }

        // The DELAY_SHORT entry code calls into targetWidget, which resolveTarget has left
        // non-null on success.
        setMode(DELAY_SHORT);
    }

    // ----------------------------------------------------------------
    //  start a drag to the given element key
    private void startDrag(TextBuffer path) {
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(path).toString());
        if (path == null)
            return;

        clearPending();
        clearPendingPath();

        if (!canAct())
            return;

        // Hold actions skip target resolution; DELAY_REPEAT works from the cell alone.
        state = STATE_HOLD;
        activePath = path.duplicate();
        setMode(DELAY_REPEAT);
    }

    // ----------------------------------------------------------------
    //  clear all pending state — idempotent
    private void clearPending() {
        // Returning early when idle makes this cheap to call from every cancel path. It also means
        // the saved path and the auto-repeat counter survive a cancel while idle, since only
        // resetState clears them.
        if (state == STATE_IDLE)
            return;
        resetState();
    }

    // ----------------------------------------------------------------
    //  reset state — called by clearPending and softReset
    private void resetState() {
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(activePath).toString());

        state = STATE_IDLE;
        if (activePath != null) {
            activePath.delete();
            activePath = null;
        }

        // Undoes the board selection that the DELAY_REPEAT entry toggled for a cell with
        // triggerFlag.
        if (isFading) {
            isFading = false;
            BoardController c = getController().getBoard();
            if (c != null)
                c.clearSelected();
        }

        wasMoving = false;
        idleTime = 0;

        clearPendingPath();

        releaseTarget();
        clearSelection();
        stopFade();
        stopHelper();
        resetCounter();
        clearSavedPath();

        // The setMode switch has no MODE_NONE case, so this only records the mode and zeroes
        // modeTimer, and does nothing if the mode is already MODE_NONE.
        setMode(MODE_NONE);
    }

    // ----------------------------------------------------------------
    //  is pointer active?
    public boolean isActive() {
        return state != STATE_IDLE;
    }

    // ----------------------------------------------------------------
    //  switch interaction mode and reset timer
    private void setMode(int newMode) {
        // Asking for the current mode again returns here. Entry effects such as starting the fade
        // or showing a sequence therefore run once per mode change.
        if (mode == newMode)
            return;
        mode = newMode;
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(mode).toString());
        modeTimer = 0;

        MaskEffect layerDefs = (MaskEffect) getHandle();
        switch (mode) {
            case DELAY_SHORT:
                // The move mode fades in the highlight layer, registers the target widget and
                // shows the cell's preview panel.
                startFade();
                targetWidget.registerWithManager();

                // show preview panel next to the target widget
                {
                    // The panel goes at the widget centre plus the cell offset. For example, a
                    // centre of (120, 80) and an offset of (10, -20) give (130, 60).
                    CellInfo cell = currentCell();
                    if (cell != null && cell.targetNode != null) {
                        selectTarget(cell.targetNode,
                                targetWidget.computeCenterX() + cell.offsetX,
                                targetWidget.computeCenterY() + cell.offsetY);
                    }
                }
                break;
            case DELAY_LONG:
                startFade();
                // The helper sprite is placed at the target cell that resolveTarget stored.
                tryAssignHelper(targetX, targetY);

                // show overlay centred on the target cell
                {
                    CellInfo cell = currentCell();
                    if (cell != null && cell.overlayNode != null) {
                        TileMap engine = ownerScene.getCamera();
                        PlayController world = getController();
                        // The cell centre is the adjusted column or row origin plus half a cell,
                        // plus the cell's overlay offset. For example, an adjusted x of 64, a cell
                        // width of 32 and an offset of 0 give 80.
                        int screenX = world.adjustUp(engine.xOfColumn(targetX))
                                + engine.getCellWidth() / 2 + cell.overlayOffsetX;
                        int screenY = world.adjustDown(engine.yOfRow(targetY))
                                + engine.getCellHeight() / 2 + cell.overlayOffsetY;
                        selectTarget(cell.overlayNode, screenX, screenY);
                    }
                }
                break;
            case DELAY_REPEAT:
                // hold mode: show the marker and start board fading if the cell asks for it
                {
                    CellInfo cell = currentCell();
                    // A missing cell leaves setMode here, with the new mode already recorded and
                    // modeTimer zeroed.
                    if (cell == null)
                        return;

                    if (cell.markerNode != null) {
                        selectTarget(cell.markerNode, cell.markerX, cell.markerY);
                    }
                    // isFading records that the board selection was toggled, so resetState and
                    // tickMode know to act on it.
                    if (cell.triggerFlag) {
                        isFading = true;
                        BoardController c = getController().getBoard();
                        if (c != null)
                            c.toggleSelected();
                    }
                }
                break;
        }
    }

    // ----------------------------------------------------------------
    //  interaction engine: advance the current mode
    private void tickMode(int elapsedMs) {
        if (!isActive())
            return;

        // The action is dropped as soon as acting is no longer allowed, for example when play
        // stops or a move target stops running, is disabled or is removed.
        if (!canAct()) {
            if (debugLog)
                System.err.println(decryptString(""));
            clearPending();
            return;
        }

        modeTimer += elapsedMs;

        MaskEffect layerDefs = (MaskEffect) getHandle();
        BoardController level = getController().getBoard();
        // Without a board the timer still advances, but no mode change happens.
        if (level == null)
            return;

        boolean isMoving = getController().isInputEnabled();
        boolean movingChanged = (isMoving != wasMoving);
        wasMoving = isMoving;

        switch (mode) {
            case DELAY_SHORT:
                // Registration exists only in DELAY_SHORT. It is dropped here before the switch,
                // and re-made by setMode when the cell stops matching and the mode falls back.
                if (level.isValueCell(targetWidget)) {
                    targetWidget.unregisterWithManager();
                    if (debugLog)
                        System.err.println(decryptString(""));
                    setMode(DELAY_LONG);
                }
                break;

            case DELAY_LONG:
                if (!level.isValueCell(targetWidget)) {
                    // The helper is finished on leaving DELAY_LONG. Since helperAttached becomes
                    // false, the next DELAY_LONG entry attaches a fresh helper through
                    // tryAssignHelper.
                    stopHelper();
                    if (debugLog)
                        System.err.println(decryptString(""));
                    setMode(DELAY_SHORT);
                }
                break;

            case DELAY_REPEAT:
                // hold mode: restart board fading when input becomes enabled again
                CellInfo cell = currentCell();
                // The board selection is toggled only on the step where input turns from disabled
                // to enabled, and only for a cell that started fading.
                if (cell != null && isFading && isMoving && movingChanged) {
                    level.toggleSelected();
                }
                break;

            default:
                break;
        }
    }

    // ----------------------------------------------------------------
    //  check whether the pointer is allowed to act
    private boolean canAct() {
        if (!getController().isPlaying()) {
            if (isActive() && debugLog)
                System.err.println(decryptString(""));
            return false;
        }

        // The target check applies only to move actions; hold actions, and a move whose target is
        // still null, pass.
        if (isActive() && state == STATE_ACTIVE_FLAG) {
            if (targetWidget != null && (!targetWidget.isRunning() || !targetWidget.isEnabled()
                    || targetWidget.isRemoved())) {
                if (debugLog)
                    System.err.println(decryptString(""));
                return false;
            }
        }

        return true;
    }

    // ----------------------------------------------------------------
    //  resolve current cell from the layer data
    private CellInfo currentCell() {
        if (!isActive())
            return null;
        MaskEffect layerDefs = (MaskEffect) getHandle();
        if (layerDefs.cells == null)
            return null;

        // The cell table is keyed by activePath, so the cell changes whenever the active path
        // does.
        return (CellInfo) layerDefs.cells.lookup(activePath);
    }

    // ----------------------------------------------------------------
    //  soft reset — clear the pointer state, keep the right/fire cooldowns
    public void softReset() {
        if (debugLog)
            System.err.println(new StringBuffer()
                    .append(decryptString(""))
                    .append(mode).append(decryptString("")).append(state).toString());

        // Unlike clearPending, this resets even when idle, so the saved path and the auto-repeat
        // counter are cleared as well.
        resetState();
        clearPendingPath();
        flagAtStart = false;

        cooldownUp = 0;
        cooldownDown = 0;
        cooldownLeft = 0;

        isFading = false;
    }

    // ----------------------------------------------------------------
    //  hard reset — also clears the remaining cooldowns
    public void hardReset() {
        softReset();

        cooldownRight = 0;
        cooldownFire = 0;
    }

    /**
     * Prepares for a new round. It resets the pointer, then uses the round state to choose a saved
     * path that advanceSaved will start later.
     */
    public void onActivate() {
        if (debugLog)
            System.err.println(decryptString(""));

        softReset();
        flagAtStart = false;

        // With these at 2, the first two qualifying enters of each kind only count down and the
        // third starts its hint; the round checks below may zero them.
        cooldownUp = 2;
        cooldownDown = 2;
        cooldownLeft = 2;

        // This local shadows the field. It is passed to setSavedPath, which keeps its own copy,
        // and is then deleted.
        TextBuffer savedPath = null;

        // This local shadows the int state field and holds the round state object.
        TweenedSprite state = getController().getRoundState();
        if (state == null)
            return;
        // Without a TextSearchLayer round state, no saved path is set, the three cooldowns stay at
        // 2 and flagAtStart stays false.
        if (!(state instanceof TextSearchLayer))
            return;

        TextBuffer path = ((TextSearchLayer) getController().getRoundState()).getPrimaryText();
        if (path != null)
            savedPath = path.duplicate();

        int stateValue = state.getElapsed();
        // When getElapsed returns 0, the layer's startPath fills in for a missing primary text,
        // and flagAtStart arms the cancel hint in onCancel.
        if (stateValue == 0) {
            if (savedPath == null) {
                MaskEffect layerDefs = (MaskEffect) getHandle();
                if (layerDefs.startPath != null)
                    savedPath = layerDefs.startPath.duplicate();
            }
            flagAtStart = true;
        }

        // For values of 0 or 1, all five cooldowns are cleared so the first enter of any kind
        // starts its hint.
        if (stateValue <= 1) {
            cooldownUp = 0;
            cooldownDown = 0;
            cooldownLeft = 0;
            cooldownRight = 0;
            cooldownFire = 0;
        }

        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(savedPath).toString());

        if (savedPath != null) {
            setSavedPath(savedPath);
            savedPath.delete();
        }
    }

    // ----------------------------------------------------------------
    //  pending state — lightweight, for resume later
    private void clearPendingPath() {
        pendingState = STATE_IDLE;
        if (pendingPath != null) {
            pendingPath.delete();
            pendingPath = null;
        }
    }

    /**
     * Parks the active action so resumePending can restart it once the controller is idle and
     * allowed to act.
     */
    private void savePending() {
        if (!isActive())
            return;
        if (debugLog)
            System.err.println(decryptString(""));
        clearPendingPath();
        // The path is copied before clearPending, because resetState deletes activePath.
        int parkedState = state;
        TextBuffer parkedPath = null;
        if (activePath != null)
            parkedPath = activePath.duplicate();

        // clearPending also runs clearPendingPath, so the parked values must be written after it
        // or they would be wiped.
        clearPending();
        pendingState = parkedState;
        pendingPath = parkedPath;
    }

    // ----------------------------------------------------------------
    //  try to resume a pending action
    private void resumePending(int elapsedMs) {
        if (pendingState == STATE_IDLE)
            return;
        // An action that is already running wins, and the parked one is discarded.
        if (isActive()) {
            clearPendingPath();
            return;
        }
        // While acting is not allowed, the parked action is kept and retried on the next step.
        if (!canAct())
            return;

        if (debugLog)
            System.err.println(decryptString(""));

        int savedType = pendingState;
        // The copy is needed because startMove and startDrag call clearPendingPath, which deletes
        // pendingPath.
        TextBuffer savedPath = null;
        if (pendingPath != null)
            savedPath = pendingPath.duplicate();
        clearPendingPath();

        if (savedType == STATE_ACTIVE_FLAG) {
            startMove(savedPath);
        } else if (savedType == STATE_HOLD) {
            startDrag(savedPath);
        }

        // Both start methods duplicate the path they receive, so this copy is still owned here and
        // must be deleted.
        if (savedPath != null)
            savedPath.delete();
    }

    private void resetCounter() {
        autoRepeatCounter = 0;
    }

    // ----------------------------------------------------------------
    //  auto-repeat: fires periodically while pointer is idle
    private void updateAutoRepeat(int elapsedMs) {
        // While paused, the counter is neither advanced nor reset.
        if (getController().isPaused())
            return;

        // While an action runs, the counter stays at zero, so the repeat delay is counted again
        // from the end of the action.
        if (isActive()) {
            resetCounter();
            return;
        }
        if (!canAct() || !getController().isInputEnabled()) {
            resetCounter();
            return;
        }

        MaskEffect layerDefs = (MaskEffect) getHandle();
        // Without a repeatPath the counter never advances.
        if (layerDefs.repeatPath == null)
            return;

        autoRepeatCounter += elapsedMs;
        // With a repeatDelay of 5000 and 16 ms steps, the move starts on the 313th idle step (16 ×
        // 313 = 5008), and counting then restarts from zero.
        if (autoRepeatCounter >= layerDefs.repeatDelay) {
            autoRepeatCounter = 0;
            // startMove duplicates the path, so the layer keeps its own repeatPath.
            startMove(layerDefs.repeatPath);
        }
    }

    // ----------------------------------------------------------------
    //  save a timer-based pending path
    private void setSavedPath(TextBuffer path) {
        // Any earlier saved path is deleted first, and the delay counts from zero for the new one.
        clearSavedPath();
        if (path == null)
            return;
        savedCounter = 0;
        savedPath = path.duplicate();
    }

    private void clearSavedPath() {
        savedCounter = 0;
        if (savedPath != null) {
            savedPath.delete();
            savedPath = null;
        }
    }

    // ----------------------------------------------------------------
    //  advance saved timer — executes after delay
    private void advanceSaved(int elapsedMs) {
        if (savedPath == null)
            return;
        if (isActive())
            return;
        // The delay counts only while idle, allowed to act and with input enabled.
        if (!canAct() || !getController().isInputEnabled())
            return;

        MaskEffect layerDefs = (MaskEffect) getHandle();
        savedCounter += elapsedMs;
        if (savedCounter >= layerDefs.savedDelay) {
            savedCounter = 0;
            // If the move fails after activating, its clearPending runs resetState, whose
            // clearSavedPath already deletes the field. The null check below covers that case, so
            // either way the saved path runs at most once.
            startMove(savedPath);
            if (savedPath != null) {
                savedPath.delete();
                savedPath = null;
            }
        }
    }

    // ----------------------------------------------------------------
    //  show an overlay sequence through the TriggerAnimator,
    //  optionally positioned at the given screen point
    private void selectTarget(TaskRequest seqName, int screenX, int screenY) {
        // Any earlier sequence is skipped first, so at most one selection is shown.
        clearSelection();

        if (seqName == null)
            return;

        TriggerAnimator anim = getController().getTriggerAnimator();
        if (anim == null)
            return;

        // The animator is stopped before the new sequence starts, so the two sequences do not
        // overlap.
        anim.stop();

        OverlayEffect bubble = anim.startFromKey(seqName, false);
        if (bubble == null)
            return;

        // Set only when a sequence actually started, so clearSelection calls the animator only
        // when something is shown.
        hasSelection = true;

        // A negative coordinate on either axis leaves the sequence at its own position.
        if (screenX >= 0 && screenY >= 0) {
            bubble.setBubblePosition(screenX, screenY);
        }

        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(hasSelection).toString());
    }

    // ----------------------------------------------------------------
    //  clear the selection display
    private void clearSelection() {
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(hasSelection)
                    .toString());
        if (hasSelection) {
            hasSelection = false;
            TriggerAnimator anim = getController().getTriggerAnimator();
            if (anim != null) {
                anim.skip();
            }
        }
    }

    // ----------------------------------------------------------------
    //  focus events on the overlay: drop the pointer action while one is shown
    public void onFocusGained() {
        if (debugLog)
            System.err.println(decryptString(""));
        // Focus changes cancel the action only while a sequence is shown; otherwise they are
        // ignored.
        if (hasSelection) {
            if (debugLog)
                System.err.println(decryptString(""));
            clearPending();
        }
    }

    public void onFocusLost() {
        if (debugLog)
            System.err.println(decryptString(""));
        if (hasSelection) {
            if (debugLog)
                System.err.println(decryptString(""));
            clearPending();
        }
    }

    // ----------------------------------------------------------------
    //  resolve the target widget from the current cell
    private boolean resolveTarget() {
        if (debugLog)
            System.err.println(decryptString(""));
        // The old target is released first, so a failure leaves targetWidget null and targetX and
        // targetY at -1.
        releaseTarget();

        CellInfo cell = currentCell();
        if (cell == null) {
            if (debugLog)
                System.err.println(decryptString(""));
            return false;
        }

        // use the widget position given by the layer file
        if (cell.screenX >= 0 && cell.screenY >= 0) {
            // Scans the scene's nodes for a running, enabled, not removed PlayerState whose screen
            // position exactly equals the cell's screenX and screenY; the first match wins.
            Poolable ctx = ownerScene.nodeIterator();
            while (ctx.isInUse()) {
                Node node = (Node) ctx.getValue();
                if (node instanceof PlayerState) {
                    Widget widget = (Widget) node;
                    if (widget.isRunning() && widget.isEnabled() && !widget.isRemoved()) {
                        if (widget.getScreenX() == cell.screenX && widget.getScreenY() == cell.screenY) {
                            targetWidget = widget;
                            // Registers this object as the widget's owner listener; releaseTarget
                            // removes that link through clearOwnerIf.
                            targetWidget.setOwnerListener(this);
                            break;
                        }
                    }
                }
            }
            // The iterator is deleted after the scan, whether or not a widget matched.
            ctx.delete();

            if (targetWidget == null) {
                if (debugLog)
                    System.err.println(new StringBuffer()
                            .append(decryptString(""))
                            .append(cell.screenX).append("").append(cell.screenY).toString());
                return false;
            }

            // The target cell comes from the cell data, not from the widget that matched.
            targetX = cell.targetX;
            targetY = cell.targetY;
            return true;
        }

        // fallback: scan groups for best cell
        BoardController level = getController().getBoard();
        if (level == null)
            return false;

        // The best cell and its coordinates are read before resetBest clears them on the board.
        if (level.scanGroups()) {
            Widget best = level.getBestCell();
            int bestX = level.getBestX();
            int bestY = level.getBestY();
            level.resetBest();
            if (best != null) {
                targetWidget = best;
                targetWidget.setOwnerListener(this);
                targetX = bestX;
                targetY = bestY;
            }
        }

        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(targetWidget != null).toString());
        return targetWidget != null;
    }

    // ----------------------------------------------------------------
    //  release the current target widget
    private void releaseTarget() {
        if (targetWidget != null) {
            targetWidget.unregisterWithManager();
            targetWidget.clearOwnerIf(this);
            targetWidget = null;
        }
        // -1 marks that there is no target cell; onPress compares its arguments against these
        // values.
        targetX = -1;
        targetY = -1;
    }

    // ----------------------------------------------------------------
    //  check whether a pointer path is active
    public boolean checkActive() {
        return isActive();
    }

    // ----------------------------------------------------------------
    //  restart: park the active action so it resumes later
    public void restart() {
        if (debugLog)
            System.err.println(decryptString(""));
        // Only an active action is parked; when idle, restart does nothing.
        if (isActive()) {
            if (debugLog)
                System.err.println(decryptString(""));
            savePending();
        }
    }

    // ----------------------------------------------------------------
    //  a widget was left: drop the action if the cell's keys say so
    public void onLeave(Widget target) {
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(mode)
                    .toString());

        switch (mode) {
            case MODE_NONE:
                // With no action running, events only zero the mode timer.
                modeTimer = 0;
                return;

            case DELAY_SHORT:
            case DELAY_LONG:
                // Leaving the target widget cancels the action if the cell lists primaryKey, and
                // leaving any other widget cancels it if the cell lists secondaryKey, with
                // negateKey inverting both tests.
                if (target == targetWidget) {
                    if (matchesKey(primaryKey)) {
                        if (debugLog)
                            System.err.println(decryptString(""));
                        clearPending();
                        return;
                    }
                } else if (matchesKey(secondaryKey)) {
                    if (debugLog)
                        System.err.println(decryptString(""));
                    clearPending();
                    return;
                }
                break;

            default:
                // In hold mode, leaving any widget is tested against primaryKey.
                if (matchesKey(primaryKey)) {
                    if (debugLog)
                        System.err.println(decryptString(""));
                    clearPending();
                    return;
                }
                break;
        }
    }

    // ----------------------------------------------------------------
    //  a widget was entered: drop the action or start an enter hint,
    //  each hint kind showing again only after its cooldown ran out
    public void onEnter(Widget target) {
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(mode).toString());

        // This runs before the pause check, so an active action can be cancelled even while
        // paused; matchesKey returns false when idle.
        if (matchesKey(secondaryKey)) {
            if (debugLog)
                System.err.println(decryptString(""));
            clearPending();
            return;
        }

        if (getController().isPaused())
            return;

        // Each hint kind has its own counter. For example, with cooldownLeft at 1, an empty enter
        // lowers it to 0, and the next empty enter starts enterEmptyPath and sets it back to 2.
        if (target == null) {
            if (cooldownLeft <= 0) {
                cooldownLeft = 2;
                startDrag(((MaskEffect) getHandle()).enterEmptyPath);
                return;
            }
            cooldownLeft--;
        } else if (target instanceof Nodes) {
            if (cooldownRight <= 0) {
                cooldownRight = 2;
                startDrag(((MaskEffect) getHandle()).enterNodesPath);
                return;
            }
            cooldownRight--;
        } else if (target instanceof Spacer) {
            if (cooldownFire <= 0) {
                cooldownFire = 2;
                startDrag(((MaskEffect) getHandle()).enterSpacerPath);
                return;
            }
            cooldownFire--;
        } else {
            BoardController level = getController().getBoard();
            if (level == null)
                return;

            // For other widgets, the choice between the clickable and the plain enter hint depends
            // on whether the board currently finds a clickable element.
            if (level.findClickable() != null) {
                if (cooldownDown <= 0) {
                    cooldownDown = 2;
                    startDrag(((MaskEffect) getHandle()).enterClickablePath);
                    return;
                }
                cooldownDown--;
            } else {
                if (cooldownUp <= 0) {
                    cooldownUp = 2;
                    startDrag(((MaskEffect) getHandle()).enterPath);
                    return;
                }
                cooldownUp--;
            }
        }
    }

    // ----------------------------------------------------------------
    //  a widget cell was pressed
    public void onPress(Widget target, int itemIdx, int mode) {
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(this.mode).toString());

        // Any press re-arms the idle hint in tickIdle.
        skipNextTick = false;

        switch (this.mode) {
            case MODE_NONE:
                modeTimer = 0;
                return;

            case DELAY_SHORT:
            case DELAY_LONG:
                // The parameter mode shadows the field. this.mode is the controller mode, while
                // mode is compared with targetY and itemIdx with targetX.
                if (target == targetWidget && itemIdx == targetX && mode == targetY) {
                    if (matchesKey(confirmKey)) {
                        if (debugLog)
                            System.err.println(decryptString(""));
                        clearPending();
                        return;
                    }
                } else {
                    if (matchesKey(dragKey)) {
                        if (debugLog)
                            System.err.println(decryptString(""));
                        clearPending();
                        return;
                    }
                }
                break;

            default:
                if (matchesKey(dragKey)) {
                    if (debugLog)
                        System.err.println(decryptString(""));
                    clearPending();
                    return;
                }
                break;
        }
    }

    // ----------------------------------------------------------------
    //  handle release button of the pointer item
    public void onRelease() {
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(mode).toString());

        skipNextTick = false;

        // A release consumes the first-activation flag, so a later cancel follows the normal path
        // instead of starting cancelPath.
        if (flagAtStart) {
            flagAtStart = false;
        }

        switch (this.mode) {
            case MODE_NONE:
                modeTimer = 0;
                return;

            default:
                if (matchesKey(releaseKey)) {
                    if (debugLog)
                        System.err.println(decryptString(""));
                    clearPending();
                    return;
                }
                break;
        }
    }

    // ----------------------------------------------------------------
    //  handle cancel button of the pointer item
    //  right after a first activation it starts the cancel hint instead
    public void onCancel() {
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(mode).toString());

        skipNextTick = false;

        // flagAtStart is set only by onActivate when getElapsed returns 0. The first cancel after
        // that starts the cancel hint in any mode, and then the flag is gone.
        if (flagAtStart) {
            flagAtStart = false;

            startDrag(((MaskEffect) getHandle()).cancelPath);
            return;
        }

        switch (mode) {
            case MODE_NONE:
                modeTimer = 0;
                return;

            default:
                if (matchesKey(menuKey)) {
                    if (debugLog)
                        System.err.println(decryptString(""));
                    clearPending();
                    return;
                }
                break;
        }
    }

    // ----------------------------------------------------------------
    //  idle loop — after 3 s of idle input, show the hint once
    //  when fewer than 7 are counted on the board
    private void tickIdle(int elapsedMs) {
        if (skipNextTick)
            return;

        // Disabled input or a running action restarts the idle count, so only uninterrupted idle
        // time counts.
        if (!getController().isInputEnabled() || isActive()) {
            idleTime = 0;
            return;
        }

        if (getController().isPaused())
            return;

        // At 16 ms per step, the 3000 ms threshold is reached on the 188th step (16 × 188 = 3008).
        idleTime += elapsedMs;
        if (idleTime < 3000)
            return;

        // The timer restarts even if the checks below stop the hint, so the next try waits another
        // full 3000 ms.
        idleTime = 0;

        if (!canAct())
            return;

        BoardController level = getController().getBoard();
        if (level == null)
            return;

        // countUpTo(7) is compared with 7, and the hint starts only when the result is smaller.
        int countRemaining = level.countUpTo(7);
        if (debugLog)
            System.err.println(new StringBuffer(decryptString("")).append(countRemaining).toString());

        if (countRemaining < 7) {
            startDrag(((MaskEffect) getHandle()).hintPath);
            // Blocks further idle hints until a press, release or cancel clears the flag.
            skipNextTick = true;
        }
    }

    // ----------------------------------------------------------------
    //  does the current cell list the key (inverted by negateKey)?
    private boolean matchesKey(TextBuffer key) {
        if (key == null)
            return false;

        CellInfo cell = currentCell();
        if (cell == null)
            return false;
        if (cell.keySet == null)
            return false;

        // For example, a keySet that holds negateKey but not confirmKey makes
        // matchesKey(confirmKey) return true, and one holding both makes it return false.
        boolean forTest = cell.keySet.indexOf(key) >= 0;
        boolean negated = cell.keySet.indexOf(negateKey) >= 0;
        if (negated)
            forTest = !forTest;
        return forTest;
    }

    // ---- helper Spawner management
    private boolean tryAssignHelper(int cellX, int cellY) {
        // Calling again while a helper is attached keeps the existing helper and its cell.
        if (helperAttached)
            return true;

        MaskEffect layerDefs = (MaskEffect) getHandle();
        if (layerDefs.helperSprite == null)
            return false;

        // The sprite is attached with this object as owner; onSpriteRemoved drops the reference if
        // the scene removes it.
        helper = (Spawner) ownerScene.attachSprite(layerDefs.helperSprite, this);
        if (helper == null)
            return false;

        helperAttached = true;
        helperX = cellX;
        helperY = cellY;
        helper.activate();

        return true;
    }

    private void stopHelper() {
        if (!helperAttached)
            return;
        // The helper is finished but its reference is kept until releaseHelper or onSpriteRemoved.
        helper.finish();
        helperAttached = false;
    }

    // helper release — called on recycle
    private void releaseHelper() {
        if (helper != null) {
            // Deletes the helper sprite from the scene even after stopHelper has finished it.
            ownerScene.deleteSprite((Sprite) helper);
            helper = null;
        }
        helperAttached = false;
    }

    // ----------------------------------------------------------------
    //  resolve the EffectPlayer for the highlight fade
    private EffectPlayer currentLayer() {
        MaskEffect layerDefs = (MaskEffect) getHandle();
        if (layerDefs.highlightLayer == null)
            return null;

        // The highlight layer is resolved on every call, so a missing layer name makes all fade
        // operations return early.
        return getController().getPlayer(layerDefs.highlightLayer);
    }

    // ----------------------------------------------------------------
    //  start fade-in of the highlight layer
    private void startFade() {
        // A new fade-in during an active fade keeps the current fadeLevel and only reverses
        // direction, so the alpha does not jump back to 0.
        if (fadeActive) {
            fadeReverse = false; // already active — cancel fade-out
            return;
        }

        EffectPlayer slot = currentLayer();
        if (slot == null)
            return;

        // The layer starts fully transparent, and updateFade then raises its alpha step by step.
        slot.setAlpha(0.0f);
        slot.nextFrame();

        fadeActive = true;
        fadeReverse = false;
        fadeLevel = 0.0f;
    }

    // ----------------------------------------------------------------
    //  start fade-out of the highlight layer
    private void markFadeOut() {
        if (!fadeActive)
            return;
        fadeReverse = true;
    }

    // ----------------------------------------------------------------
    //  stop the highlight layer immediately
    private void stopFade() {
        if (!fadeActive)
            return;

        EffectPlayer slot = currentLayer();
        if (slot == null)
            return;

        // If the layer cannot be found, fadeActive stays true.
        slot.stopAll();
        fadeActive = false;
    }

    // ----------------------------------------------------------------
    //  update fade-in/out alpha each tick
    //  (fade-in takes 750 ms, fade-out 2000 ms)
    private void updateFade(int elapsedMs) {
        if (!fadeActive)
            return;

        boolean enableChanged = false;

        if (fadeReverse) {
            // fade out: reduce alpha over time
            if (fadeLevel > 0.0f) {
                // Fading out removes elapsed/2000 per step; for example, a 500 ms step lowers the
                // level by 0.25.
                fadeLevel -= elapsedMs / 2000.0f;
                if (fadeLevel < 0.0f)
                    fadeLevel = 0.0f;
                enableChanged = true;
            }
        } else {
            // fade in: increase alpha over time
            if (fadeLevel < 1.0f) {
                // Fading in adds elapsed/750 per step; at 16 ms per step that is about 0.0213,
                // reaching 1 after 47 steps.
                fadeLevel += elapsedMs / 750.0f;
                if (fadeLevel > 1.0f)
                    fadeLevel = 1.0f;
                enableChanged = true;
            }
        }

        if (enableChanged) {
            // Reaching 0 while fading out stops the layer and ends the fade, while reaching 1
            // keeps the fade active at full alpha.
            if (fadeReverse && fadeLevel == 0.0f) {
                stopFade();
            } else {
                EffectPlayer slot = currentLayer();
                if (slot == null)
                    return;
                slot.setAlpha(fadeLevel);
            }
        }
    }

    // ============================================================
    //  Node lifecycle
    // ============================================================

    protected void loadFrom(BaseTile data) {
        super.loadFrom(data);
        // Any tile type other than MaskEffect raises a RuntimeException that carries the data in
        // its message.
        if (!(data instanceof MaskEffect)) {
            throw new RuntimeException(
                    new StringBuffer(decryptString("")).append(data).toString());
        }
        MaskEffect ld = (MaskEffect) data;
    }

    public void prepare() {
    }

    // ----------------------------------------------------------------
    //  time pulse - advance all interaction timers
    public void step(int elapsedMs) {
        // The mode is advanced first, so an action dropped here lets the idle-time timers below
        // run in the same step.
        tickMode(elapsedMs);
        updateAutoRepeat(elapsedMs);
        advanceSaved(elapsedMs);
        tickIdle(elapsedMs);
        // Runs after the timers, so if one of them started an action this step, the parked action
        // is discarded.
        resumePending(elapsedMs);
        updateFade(elapsedMs);
        ownerScene.setSpritesDepth(this, elapsedMs);
    }

    // ----------------------------------------------------------------
    public void lateUpdate() {
        ownerScene.updateSprites((SpriteOwner) this);
    }

    public void suspend() {
    }

    public void release() {
    }

    // ---- EventHandler interface ----
    public void handle(Widget widget) {
        // targetWidget is set to null before clearPending, so releaseTarget inside resetState does
        // not unregister or unlink the widget a second time.
        if (targetWidget == widget) {
            if (debugLog)
                System.err.println(decryptString(""));
            targetWidget.unregisterWithManager();
            targetWidget = null;
            clearPending();
        }
    }

    // ---- SpriteOwner interface ----
    public void onSpriteRemoved(Sprite sprite) {
        if (helper == sprite) {
            helper = null;
        }
    }

    // ---- ItemListener interface (helper item positioning) ----
    public void onItemChanged(ScalingSprite item, int depth) {
        if (!helperAttached)
            return;

        TileMap engine = ownerScene.getCamera();
        PlayController world = getController();

        // The helper is offset by -depth and sized from the cell extent plus twice the depth. For
        // example, a depth of 4 and a cell width of 32 pass 40 to getTimeOf.
        int screenX = world.adjustUp(engine.xOfColumn(helperX))
                - depth + ownerScene.getTimeOf(engine.getCellWidth() + depth * 2);
        int screenY = world.adjustDown(engine.yOfRow(helperY))
                - depth + ownerScene.getTimeOf(engine.getCellHeight() + depth * 2);

        item.placeAt(screenX, screenY);
    }

    // ============================================================
    //  Pooling / lifecycle helpers
    // ============================================================

    public static PointerController obtain() {
        return (PointerController) instancePool.acquire();
    }

    public void delete() {
        instancePool.release(this);
    }

    public void reuse() {
        super.reuse();
        // Restores the starting flags and counters for an instance taken from the pool.
        state = STATE_IDLE;

        mode = MODE_NONE;

        pendingState = STATE_IDLE;

        hasSelection = false;
        flagAtStart = false;

        cooldownUp = 0;
        cooldownDown = 0;
        cooldownLeft = 0;
        cooldownRight = 0;
        cooldownFire = 0;

        isFading = false;
        idleTime = 0;
        skipNextTick = false;

        helperAttached = false;
        fadeActive = false;
    }

    public void recycle() {
        // softReset runs stopHelper through resetState first, then releaseHelper deletes the
        // helper sprite before the base class recycles.
        softReset();
        releaseHelper();
        super.recycle();
    }

    static Class classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class becomes NoClassDefFoundError, so the static pool initializer fails
            // with an Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // ============================================================
    //  String decryption
    // ============================================================

    private static String decryptString(String input) {
        // The characters are transformed in place, with each one XORed with a key chosen by its
        // index modulo 5.
        char[] ca = input.toCharArray();
        boolean b = ca.length > 1;
        int i = 0;
        while (true) {
            // The flag makes the loop test the index against the length before every character
            // after the first.
            if (b) {
                if (i >= ca.length)
                    return new String(ca);
                b = false;
                continue;
            }
            char c = ca[i];
            int k;
            switch (i % 5) {
                case 0:
                    k = 100;
                    break;
                case 1:
                    k = 57;
                    break;
                case 2:
                    k = 29;
                    break;
                case 3:
                    k = 13;
                    break;
                default:
                    k = 15;
                    break;
            }
            ca[i] = (char) (c ^ k);
            i++;
            b = ca.length != 0;
        }
    }
}
