/*
 * Runs a grid puzzle board for six play modes, A to F. A per-mode state machine turns input
 * callbacks (selection, long press, placement, hold results, timeouts, suspend and resume) into
 * state changes that toggle the active flag and call the scene's primary or secondary input and
 * its column or rotate requests. Board queries work on a short-lived snapshot: beginBatch or
 * rebuildGrid fills an ObjectGrid from the scene's cell nodes, cellAt and the searches read it,
 * and flushCells empties it and refreshes the sprites of cells whose packed value changed in the
 * meantime. Hint searches (scanGroups, fitsMask, countGroups, hasMoves, measureColumns) leave
 * their results in fields read back through getters. enableReset only raises a flag; step later
 * runs checkResolved, which clears matched groups in resolveCells once the board is stable and
 * reports the outcome back to the state machine through onHold.
 */
package app.effects;

import app.core.Animatable;
import app.core.Node;
import app.core.Suspendable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.Sprite;
import app.engine.SpriteOwner;
import app.grid.TileMap;
import app.model.PooledMenu;
import neat.system.PooledInstanceFactory;
import neat.pool.ObjectGrid;
import neat.pool.Poolable;
import neat.pool.PooledIntStack;
import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;
import neat.loader.TaskRequest;
import neat.pool.loader.SourceCache;

public class BoardController extends BaseEffect implements SpotNames, Animatable, Updatable, Suspendable, SpriteOwner {

    private static final int KIND_NONE = 0;
    private static final int KIND_FIRST = 1;
    private static final int KIND_SECOND = KIND_FIRST;
    private static final boolean SHOW_HINTS = false;
    private static final int NO_CELL = -1;
    /**
     * State codes are grouped by mode in hundreds, 1xx for mode A through 6xx for mode F. setState
     * only compares them for equality and switches on them, so their numeric order has no meaning.
     * STATE_SUSPENDED is entered only by beginSuspend.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_A_START = 100;
    private static final int STATE_A_RUN = 101;
    private static final int STATE_A_WAIT = 102;
    private static final int STATE_A_PAUSE = 103;
    private static final int STATE_A_STOP = 104;
    private static final int STATE_B_START = 200;
    private static final int STATE_B_RUN = 201;
    private static final int STATE_B_WAIT = 202;
    private static final int STATE_C_START = 300;
    private static final int STATE_C_RUN = 301;
    private static final int STATE_C_WAIT = 302;
    private static final int STATE_C_PAUSE = 303;
    private static final int STATE_C_STOP = 304;
    private static final int STATE_D_START = 400;
    private static final int STATE_D_RUN = 401;
    private static final int STATE_D_WAIT = 402;
    private static final int STATE_D_PAUSE = 403;
    private static final int STATE_D_STOP = 404;
    private static final int STATE_E_START = 500;
    private static final int STATE_E_RUN = 501;
    private static final int STATE_E_WAIT = 502;
    private static final int STATE_E_PAUSE = 503;
    private static final int STATE_E_STOP = 504;
    private static final int STATE_F_START = 600;
    private static final int STATE_F_RUN = 601;
    private static final int STATE_F_STOP = 602;
    private static final int STATE_SUSPENDED = 700;
    private static final int ZERO_COUNT = 0;
    /**
     * Selects the low byte of a cell's level, where the mark value is packed; BYTE_MASK +
     * DEFAULT_STEP (256) is the visited bit used by the flood fill.
     */
    private static final int BYTE_MASK = 255;
    private static final int NEIGHBOR_COUNT = 8;
    private static final int DEFAULT_STEP = 1;
    private static final int[] EMPTY_INTS = new int[0];
    private static final int[] NEIGHBOR_OFFSETS = new int[] { -DEFAULT_STEP, -DEFAULT_STEP, -DEFAULT_STEP, ZERO_COUNT, ZERO_COUNT, DEFAULT_STEP, DEFAULT_STEP, DEFAULT_STEP };
    /**
     * Shared pool for all instances. The class handed to the factory is resolved through loadClass
     * only while classCache is still null, and is then kept there.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(BoardController.classCache != null ? BoardController.classCache : (BoardController.classCache = loadClass(xorDecode(""))));
    /**
     * Current state code. reuse sets -1, which matches no constant, so the first setState after
     * reuse always runs its entry action.
     */
    private int state;
    /**
     * State saved by beginSuspend, or -1 when not suspended. setState resets it, so any transition
     * made while suspended drops the saved state.
     */
    private int savedState;
    /**
     * State that resumeSuspend moves to. It equals savedState when the machine should come back
     * exactly as it was.
     */
    private int pendingState;
    /**
     * Ticks added by addTicks since the last state change. setState zeroes it, which makes mode
     * E's 500-tick wait count from the moment STATE_E_WAIT is entered.
     */
    private int stateTicks;
    private boolean active;
    /**
     * Mode B counter, raised by unmatched moves and placements (onRelease, onTouchDown) and
     * lowered by hold results and by suspension. Every decrement is guarded, so it never goes
     * below zero.
     */
    private int pendingCount;
    /**
     * Set by a long press in mode B. It is cleared by update, by beginSuspend, or when the scene's
     * skipToCheck succeeds during addTicks.
     */
    private boolean hasQueued;
    /**
     * Pulsing hover markers attached by updateHover; onSpriteRemoved drops the ones the scene
     * removes.
     */
    private PooledArrayList2 highlighted = null;
    /**
     * Grid column and row of the hover cursor, NO_CELL when there is none.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Result of the last fitsMask call. hitX and hitY hold the matching origin in absolute grid
     * coordinates.
     */
    private boolean solutionFound;
    private int hitX;
    private int hitY;
    /**
     * Result of the last scanGroups call. bestCandidate is the cell to move, and
     * candidateX/candidateY give its absolute target position.
     */
    private boolean hasCandidate;
    private PlayerState bestCandidate = null;
    private int candidateX;
    private int candidateY;
    /**
     * Set by measureColumns once itemCount and maxExtent hold fresh values.
     */
    private boolean countsReady;
    private int maxExtent;
    private int itemCount;
    /**
     * Raised by enableReset; checkResolved clears it just before resolving groups.
     */
    private boolean resetPending;
    /**
     * True only between rebuildGrid and the next flushCells. While it is false, every grid
     * accessor returns null, -1, false or zero.
     */
    private boolean gridBuilt;
    private ObjectGrid grid = null;
    /**
     * Cells whose value changed while the grid was built; flushCells refreshes their sprites.
     */
    private PooledArrayList2 dirtyCells = null;
    private static Class classCache;

    /**
     * Entering a state first zeroes the tick count and drops any suspend bookkeeping, then runs
     * that state's entry action. START states chain at once into their RUN state through a
     * recursive call. Re-entering the current state does nothing, so onRelease's move from
     * STATE_A_RUN to STATE_A_RUN changes nothing. Without a scene the new state is still recorded,
     * but the controller is only deactivated and no entry action runs.
     */
    private void setState(int newState) {
        if(state == newState) {
            return;
        }
        state = newState;
        stateTicks = ZERO_COUNT;
        savedState = -1;
        pendingState = -1;
        final PuzzleScene scene = getController().getScene();
        if(scene == null) {
            setActive(false);
            return;
        }
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_IDLE:
                {
                    setActive(false);
                    break;
                }
            case STATE_A_START:
                {
                    setState(STATE_A_RUN);
                    break;
                }
            case STATE_A_RUN:
                {
                    setActive(true);
                    scene.onPrimaryInput();
                    break;
                }
            case STATE_A_WAIT:
                {
                    setActive(false);
                    enableReset();
                    break;
                }
            case STATE_A_PAUSE:
                {
                    setActive(false);
                    scene.onSecondaryInput();
                    break;
                }
            case STATE_A_STOP:
                {
                    setActive(false);
                    enableReset();
                    break;
                }
            // Mode B starts with no pending moves and no queued long press, and is activated
            // before it runs.
            case STATE_B_START:
                {
                    pendingCount = ZERO_COUNT;
                    hasQueued = false;
                    setActive(true);
                    setState(STATE_B_RUN);
                    break;
                }
            // STATE_B_RUN leaves the active flag alone. B_START activates it, and a return from
            // STATE_B_WAIT keeps whatever value it had.
            case STATE_B_RUN:
                {
                    scene.onPrimaryInput();
                    scene.onSecondaryInput();
                    break;
                }
            case STATE_C_START:
                {
                    setState(STATE_C_RUN);
                    break;
                }
            case STATE_C_RUN:
                {
                    setActive(true);
                    scene.onPrimaryInput();
                    break;
                }
            case STATE_C_WAIT:
                {
                    setActive(false);
                    scene.onSecondaryInput();
                    break;
                }
            case STATE_C_PAUSE:
                {
                    setActive(false);
                    enableReset();
                    break;
                }
            case STATE_D_START:
                {
                    setState(STATE_D_RUN);
                    break;
                }
            case STATE_D_RUN:
                {
                    setActive(true);
                    scene.onPrimaryInput();
                    break;
                }
            case STATE_D_WAIT:
                {
                    setActive(false);
                    scene.onSecondaryInput();
                    break;
                }
            case STATE_D_PAUSE:
                {
                    setActive(false);
                    enableReset();
                    break;
                }
            case STATE_E_START:
                {
                    setState(STATE_E_RUN);
                    break;
                }
            case STATE_E_RUN:
                {
                    setActive(true);
                    scene.onPrimaryInput();
                    break;
                }
            case STATE_E_WAIT:
                {
                    setActive(false);
                    break;
                }
            case STATE_E_PAUSE:
                {
                    scene.onSecondaryInput();
                    break;
                }
            case STATE_F_START:
                {
                    setState(STATE_F_RUN);
                    break;
                }
            case STATE_F_RUN:
                {
                    setActive(true);
                    break;
                }
            case STATE_F_STOP:
                {
                    setActive(false);
                    break;
                }
        }
    }

    /**
     * Advances the tick count and polls the conditions that end timed states. The STOP states of
     * modes A, C, D and E return to RUN once the controller reports ready, and STATE_E_WAIT needs
     * both 500 ticks and readiness. Nothing advances, not even the tick count, while there is no
     * scene.
     */
    private void addTicks(int ticks) {
        final PuzzleScene scene = getController().getScene();
        if(scene == null) {
            return;
        }
        stateTicks += ticks;
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_A_STOP:
                {
                    if(getController().isReady()) {
                        setState(STATE_A_RUN);
                    }
                    break;
                }
            case STATE_B_RUN:
                {
                    // A queued long press in mode B is dropped once the scene's skipToCheck
                    // returns true; until then it is retried on every step.
                    if(hasQueued) {
                        if(scene.skipToCheck()) {
                            hasQueued = false;
                        }
                    }
                    break;
                }
            case STATE_C_STOP:
                {
                    if(getController().isReady()) {
                        setState(STATE_C_RUN);
                    }
                    break;
                }
            case STATE_D_STOP:
                {
                    if(getController().isReady()) {
                        setState(STATE_D_RUN);
                    }
                    break;
                }
            case STATE_E_WAIT:
                {
                    // Example: after entering STATE_E_WAIT with 200 ticks per call, the count
                    // reaches 600 on the third call, which is the first call that can move to
                    // STATE_E_PAUSE.
                    if(stateTicks >= 500) {
                        if(getController().isReady()) {
                            setState(STATE_E_PAUSE);
                        }
                    }
                    break;
                }
            case STATE_E_STOP:
                {
                    if(getController().isReady()) {
                        setState(STATE_E_RUN);
                    }
                    break;
                }
        }
    }

    /**
     * Receives the outcome of resolveCells: pressed is true when at least one group was cleared.
     * Waiting and pausing states branch on it. A success moves to STOP, while a miss flashes a
     * rejection and returns to RUN (in mode A it goes to STATE_A_PAUSE instead). STOP states ask
     * for another resolution pass after a success.
     */
    private void onHold(boolean pressed) {
        final PuzzleScene scene = getController().getScene();
        if(scene == null) {
            return;
        }
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_A_WAIT:
                {
                    if(pressed) {
                        setState(STATE_A_STOP);
                    }
                    else {
                        getController().flashReject();
                        setState(STATE_A_PAUSE);
                    }
                    break;
                }
            case STATE_A_PAUSE:
                {
                    setState(STATE_A_STOP);
                    break;
                }
            case STATE_A_STOP:
                {
                    if(pressed) {
                        enableReset();
                    }
                    break;
                }
            // In mode B each result consumes one pending move. A success consumes one in either B
            // state; a miss consumes one, with a rejection flash, only in STATE_B_RUN. Example:
            // with pendingCount 2 in STATE_B_RUN, a miss leaves 1 and a later success leaves 0.
            case STATE_B_WAIT:
            case STATE_B_RUN:
                {
                    if(pressed && pendingCount > ZERO_COUNT) {
                        --pendingCount;
                    }
                    if(state == STATE_B_WAIT) {
                        setState(STATE_B_RUN);
                        break;
                    }
                    if(!pressed && pendingCount > ZERO_COUNT) {
                        getController().flashReject();
                        --pendingCount;
                    }
                    break;
                }
            case STATE_C_PAUSE:
                {
                    if(pressed) {
                        setState(STATE_C_STOP);
                    }
                    else {
                        getController().flashReject();
                        setState(STATE_C_RUN);
                    }
                    break;
                }
            case STATE_C_STOP:
                {
                    if(pressed) {
                        enableReset();
                    }
                    break;
                }
            case STATE_D_PAUSE:
                {
                    if(pressed) {
                        setState(STATE_D_STOP);
                    }
                    else {
                        getController().flashReject();
                        setState(STATE_D_RUN);
                    }
                    break;
                }
            case STATE_D_STOP:
                {
                    if(pressed) {
                        enableReset();
                    }
                    break;
                }
            case STATE_E_STOP:
                {
                    if(pressed) {
                        enableReset();
                    }
                    break;
                }
        }
    }

    /**
     * Called by selectCellWithEffect after a cell was moved. pressed means the move formed a
     * group, and cancelled means the moved cell is a BaseActor. In mode A a group keeps
     * STATE_A_RUN, no group waits in STATE_A_WAIT, and an actor stops. Mode B counts an ungrouped
     * non-actor move as pending and always requests resolution. Mode E stops for an actor and
     * otherwise waits, flashing a rejection first when no group formed.
     */
    private void onRelease(boolean pressed, boolean cancelled) {
        getController().resetInput();
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_A_RUN:
                {
                    if(cancelled) {
                        setState(STATE_A_STOP);
                    }
                    else {
                        if(pressed) {
                            setState(STATE_A_RUN);
                        }
                        else {
                            setState(STATE_A_WAIT);
                        }
                    }
                    break;
                }
            case STATE_B_WAIT:
            case STATE_B_RUN:
                {
                    if(!pressed && !cancelled) {
                        ++pendingCount;
                    }
                    enableReset();
                    break;
                }
            case STATE_E_RUN:
                {
                    if(cancelled) {
                        setState(STATE_E_STOP);
                    }
                    else {
                        if(!pressed) {
                            getController().flashReject();
                        }
                        setState(STATE_E_WAIT);
                    }
                    break;
                }
        }
    }

    /**
     * Handles a long press in modes A and B. In STATE_A_RUN it flashes a rejection and pauses; in
     * mode B it flashes and queues the press, which addTicks or update later clears.
     */
    public void createNode() {
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_A_RUN:
                {
                    getController().resetInput();
                    getController().flashReject();
                    setState(STATE_A_PAUSE);
                    break;
                }
            case STATE_B_WAIT:
            case STATE_B_RUN:
                {
                    getController().resetInput();
                    getController().flashReject();
                    hasQueued = true;
                    break;
                }
        }
    }

    /**
     * Called by placeItem when an already marked open cell is opened; pressed tells whether that
     * cell is a BaseActor. An actor stops modes A and E, and a non-actor in mode B adds a pending
     * move and requests resolution.
     */
    private void onTouchDown(boolean pressed) {
        getController().resetInput();
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_A_RUN:
                {
                    if(pressed) {
                        setState(STATE_A_STOP);
                    }
                    break;
                }
            case STATE_B_WAIT:
            case STATE_B_RUN:
                {
                    if(!pressed) {
                        ++pendingCount;
                        enableReset();
                    }
                    break;
                }
            case STATE_E_RUN:
                {
                    if(pressed) {
                        setState(STATE_E_STOP);
                    }
                    break;
                }
        }
    }

    /**
     * Moves the machine out of its running or paused states. Modes C and D go to PAUSE, whose
     * entry requests resolution. The A and E pause states request resolution and stop. Mode B
     * drops any queued press, waits and requests resolution.
     */
    public void update() {
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_A_PAUSE:
                {
                    enableReset();
                    setState(STATE_A_STOP);
                    break;
                }
            case STATE_B_WAIT:
            case STATE_B_RUN:
                {
                    if(hasQueued) {
                        hasQueued = false;
                    }
                    setState(STATE_B_WAIT);
                    enableReset();
                    break;
                }
            case STATE_C_WAIT:
            case STATE_C_RUN:
                {
                    setState(STATE_C_PAUSE);
                    break;
                }
            case STATE_D_WAIT:
            case STATE_D_RUN:
                {
                    setState(STATE_D_PAUSE);
                    break;
                }
            case STATE_E_PAUSE:
                {
                    enableReset();
                    setState(STATE_E_STOP);
                    break;
                }
        }
    }

    /**
     * Ends the current move in modes C and D; onTimeout does not read its argument.
     */
    public void onFinish() {
        onTimeout(false);
    }

    /**
     * Resets input in every state, then moves only the C and D RUN states to their WAIT states,
     * whose entry calls the scene's secondary input.
     */
    private void onTimeout(boolean timedOut) {
        getController().resetInput();
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_C_RUN:
                {
                    setState(STATE_C_WAIT);
                    break;
                }
            case STATE_D_RUN:
                {
                    setState(STATE_D_WAIT);
                    break;
                }
        }
    }

    /**
     * Forwards the value, which both callers pass as the selected column, to the scene's
     * requestColumn, but only while mode C or D is running.
     */
    private void sendDelay(int ticks) {
        final PuzzleScene scene = getController().getScene();
        if(scene == null) {
            return;
        }
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_C_RUN:
                {
                    scene.requestColumn(ticks);
                    break;
                }
            case STATE_D_RUN:
                {
                    scene.requestColumn(ticks);
                    break;
                }
        }
    }

    /**
     * Asks the scene to rotate, only while mode C or D is running; selectCellWithEffect sends this
     * on a long press.
     */
    private void sendSignal() {
        final PuzzleScene scene = getController().getScene();
        if(scene == null) {
            return;
        }
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_C_RUN:
                {
                    scene.requestRotate();
                    break;
                }
            case STATE_D_RUN:
                {
                    scene.requestRotate();
                    break;
                }
        }
    }

    /**
     * Switches mode F between RUN and STOP. onResume stops a running mode F and onPause runs it
     * again; each does nothing in any other state.
     */
    public void onResume() {
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_F_RUN:
                {
                    setState(STATE_F_STOP);
                    break;
                }
        }
    }

    public void onPause() {
        switch(state) {
            default:
                {
                    break;
                }
            case STATE_F_STOP:
                {
                    setState(STATE_F_RUN);
                    break;
                }
        }
    }

    private void setActive(boolean isActive) {
        if(active == isActive) {
            return;
        }
        active = isActive;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Freezes the machine in STATE_SUSPENDED and returns true. It returns false when already
     * suspended or when the state is not one of those listed. The state is assigned directly
     * rather than through setState, so no entry action runs and stateTicks are kept. pendingState
     * decides where resumeSuspend lands: STATE_A_WAIT resumes into STATE_A_RUN, and mode B also
     * drops one pending move and the queued press.
     */
    public boolean beginSuspend() {
        if(savedState != -1) {
            return false;
        }
        boolean matched = false;
        switch(state) {
            case STATE_A_RUN:
            case STATE_A_WAIT:
            case STATE_A_STOP:
            case STATE_B_WAIT:
            case STATE_B_RUN:
            case STATE_C_RUN:
            case STATE_D_RUN:
            case STATE_E_RUN:
            case STATE_F_RUN:
                {
                    matched = true;
                    break;
                }
        }
        if(!matched) {
            return false;
        }
        savedState = state;
        state = STATE_SUSPENDED;
        pendingState = savedState;
        switch(savedState) {
            case STATE_A_WAIT:
                {
                    pendingState = STATE_A_RUN;
                    break;
                }
            case STATE_B_WAIT:
            case STATE_B_RUN:
                {
                    if(pendingCount > ZERO_COUNT) {
                        --pendingCount;
                    }
                    hasQueued = false;
                    break;
                }
        }
        setActive(false);
        // Scene input stays locked until resumeSuspend unlocks it.
        PuzzleScene scene = getController().getScene();
        if(scene != null) {
            scene.lockInput();
        }
        return true;
    }

    /**
     * When pendingState still equals the saved state, the machine returns to it directly and is
     * reactivated without entry actions; otherwise setState runs the replacement's entry action.
     * Example: suspended in STATE_A_WAIT, pendingState is STATE_A_RUN, so setState activates and
     * calls the scene's primary input. Because setState clears savedState, a transition made while
     * suspended makes this return early, with scene input still locked.
     */
    public void resumeSuspend() {
        if(savedState == -1) {
            return;
        }
        if(pendingState == savedState) {
            state = savedState;
            savedState = -1;
            pendingState = -1;
            setActive(true);
        }
        else {
            setState(pendingState);
        }
        PuzzleScene scene = getController().getScene();
        if(scene != null) {
            scene.unlockInput();
        }
    }

    private boolean canPlace() {
        return getController().isRemovable();
    }

    public void onEvent(Widget widget) {
        updatePiece(widget);
    }

    /**
     * Deletes every hover marker and forgets the cursor.
     */
    public void clearCells() {
        Poolable it = highlighted.iterator();
        while(it.isInUse()) {
            ((PulsingSprite) it.getValue()).delete();
        }
        it.delete();
        highlighted.clear();
        cursorX = NO_CELL;
        cursorY = NO_CELL;
    }

    private void setCursor(int cursorX, int cursorY) {
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        updateHover();
    }

    private void resetCursor() {
        cursorX = NO_CELL;
        cursorY = NO_CELL;
        updateHover();
    }

    /**
     * Keeps the pulsing marker on the cursor cell up to date. The cell's centre is converted from
     * camera pixels into scroll-content coordinates. A marker already at exactly that point is
     * restarted when the cell is selectable, every other marker fades out, and a new marker is
     * attached only if none matched. Without a cursor or a scroll view the hover point stays at
     * -1, so every marker fades and none is added.
     */
    private void updateHover() {
        boolean hover = false;
        int hoverX = NO_CELL;
        int hoverY = NO_CELL;
        if(cursorX >= 0 && cursorY >= 0) {
            if(canSelect(cursorX, cursorY)) {
                hover = true;
            }
            TileMap tiles = ownerScene.getCamera();
            // Finds the centre pixel, rounding half up: a cell 31 pixels wide adds 16 to its
            // column's left edge.
            int px = tiles.xOfColumn(cursorX) + (tiles.getCellWidth() + 1) / 2;
            int py = tiles.yOfRow(cursorY) + (tiles.getCellHeight() + 1) / 2;
            ContentScrollView scroll = getController().getScrollView();
            if(scroll != null) {
                hoverX = scroll.toContentX(px);
                hoverY = scroll.toContentY(py);
            }
        }
        boolean hit = false;
        Poolable it = highlighted.iterator();
        while(it.isInUse()) {
            PulsingSprite pulsing = (PulsingSprite) it.getValue();
            int px = pulsing.getX();
            int py = pulsing.getY();
            if(px == hoverX && py == hoverY && hover) {
                pulsing.restart();
                hit = true;
            }
            else {
                pulsing.startFadeOut();
            }
        }
        it.delete();
        if(hoverX >= 0 && hoverY >= 0) {
            // A matching marker means nothing new is needed, and an unselectable cell gets no
            // marker.
            if(hit || !hover) {
                return;
            }
            PooledMenu menu = (PooledMenu) getHandle();
            Object placeholder = null;
            TaskRequest request;
            // Mode F uses focusTexture and every other mode uses itemTexture; no marker is made
            // when the chosen texture is unset.
            if(!getController().isModeF()) {
                request = menu.itemTexture;
            }
            else {
                request = menu.focusTexture;
            }
            if(request == null) {
                return;
            }
            PulsingSprite pulsing = (PulsingSprite) ownerScene.attachSprite(request, this);
            highlighted.add(pulsing);
            pulsing.placeAt(hoverX, hoverY);
            pulsing.restart();
            return;
        }
    }

    /**
     * Creates the cell's piece sprite on first use and links it through the widget's parent node
     * so later calls reuse it, then restarts it.
     */
    private void refreshPiece(Widget widget) {
        FadingSprite sprite = widget.getParentNode();
        if(sprite == null) {
            sprite = createPiece(widget);
            if(sprite == null) {
                return;
            }
            widget.setParentNode(sprite);
        }
        sprite.restart();
    }

    /**
     * Attaches the piece sprite with the widget as owner, using disabledTexture in mode F and
     * selectedTexture otherwise. Returns null when that texture is unset.
     */
    private FadingSprite createPiece(Widget widget) {
        PooledMenu menu = (PooledMenu) getHandle();
        Object placeholder = null;
        TaskRequest request;
        if(!getController().isModeF()) {
            request = menu.selectedTexture;
        }
        else {
            request = menu.disabledTexture;
        }
        if(request == null) {
            return null;
        }
        return (FadingSprite) ownerScene.attachSprite(request, widget);
    }

    /**
     * Deletes the piece at once while the scene has pending work, and otherwise lets it fade. In
     * both cases the widget keeps its link to the sprite.
     */
    private void removePiece(Widget widget) {
        FadingSprite sprite = widget.getParentNode();
        if(sprite != null) {
            if(ownerScene.hasPending()) {
                sprite.delete();
            }
            else {
                sprite.startFadeOut();
            }
        }
    }

    /**
     * Brings a cell's piece sprite in line with its packed value: a marked cell shows its piece
     * and an unmarked one loses it. Any linked sprite is then moved to the widget's centre.
     * flushCells and queueCell call this after value changes.
     */
    private void updatePiece(Widget widget) {
        if(isValueCell(widget)) {
            refreshPiece(widget);
        }
        else {
            removePiece(widget);
        }
        FadingSprite sprite = widget.getParentNode();
        if(sprite != null) {
            sprite.placeAt(widget.computeCenterX(), widget.computeCenterY());
        }
    }

    /**
     * When the scene is flagged, a spawner is created on the first grab, linked to the widget and
     * activated. Otherwise the widget blinks instead.
     */
    private void updateGrip(Widget widget) {
        if(ownerScene.isFlagged()) {
            Spawner spawner = widget.getOwnerLink();
            if(spawner == null) {
                spawner = createGrip(widget);
                if(spawner == null) {
                    return;
                }
                widget.setOwnerLink(spawner);
            }
            spawner.activate();
            onPieceMoved(widget);
            return;
        }
        else {
            widget.setBlinking(true);
            return;
        }
    }

    /**
     * Returns null when the controller reports nothing removable or the icon texture is unset;
     * updateGrip then returns without activating or blinking.
     */
    private Spawner createGrip(Widget widget) {
        if(!canPlace()) {
            return null;
        }
        PooledMenu menu = (PooledMenu) getHandle();
        if(menu.iconTexture == null) {
            return null;
        }
        return (Spawner) ownerScene.attachSprite(menu.iconTexture, widget);
    }

    /**
     * Undoes updateGrip under the same flag check, either finishing a linked spawner or stopping
     * the blinking.
     */
    private void releaseGrip(Widget widget) {
        if(ownerScene.isFlagged()) {
            Spawner spawner = widget.getOwnerLink();
            if(spawner != null) {
                spawner.finish();
            }
        }
        else {
            widget.setBlinking(false);
        }
    }

    private void releaseAll() {
        Poolable it = ownerScene.nodeIterator();
        while(it.isInUse()) {
            Node node = (Node) it.getValue();
            if(node instanceof Widget) {
                releaseGrip((Widget) node);
            }
        }
        it.delete();
    }

    private void onPieceMoved(Widget widget) {
    }

    /**
     * Runs checkDrop inside its own grid snapshot, because checkDrop needs a built grid for its
     * row and column lookups.
     */
    public boolean tryDrop(Widget widget) {
        if(!(widget.isActive() && (widget instanceof PlayerState))) {
            return false;
        }
        beginBatch();
        boolean ok = checkDrop(widget);
        flushCells();
        return ok;
    }

    /**
     * Accepts only active cells. In modes A and B, a cell on row 0 is rejected and a cell on row 1
     * is accepted outright. A higher cell needs the position at row - 1 to be empty or to hold a
     * SparkEffect: a cell at row 3 over an ordinary cell at row 2 is rejected. Other modes accept
     * every active cell. Without a built grid, rowOf returns -1, so modes A and B reject.
     */
    private boolean checkDrop(Widget widget) {
        if(!(widget.isActive() && (widget instanceof PlayerState))) {
            return false;
        }
        PlayerState cell = (PlayerState) widget;
        boolean ok = true;
        if(getController().isModeA() || getController().isModeB()) {
            ok = true;
            int col = columnOf(cell);
            int row = rowOf(cell);
            if(row <= ZERO_COUNT) {
                ok = false;
            }
            else {
                if(row > DEFAULT_STEP) {
                    PlayerState below = cellAt(col, row - DEFAULT_STEP);
                    if(below != null && !(below instanceof SparkEffect)) {
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Toggles the mark on a tapped cell and reports the outcome as a message and a pointer
     * callback. Tapping an unmarked cell clears every mark and marks this one (leftHit). Tapping a
     * marked cell clears the marks; if the cell is open it is opened and reported through
     * onTouchDown, otherwise the tap counts as rightHit. Modes A and B apply the checkDrop rule
     * first, modes C and D act only when strict is false and never open a cell, and in mode F an
     * existing mark elsewhere turns the tap into a swap (bottomHit).
     */
    public void placeItem(Widget widget, boolean strict) {
        boolean leftHit = false;
        boolean rightHit = false;
        // topHit starts true, so when no other outcome is set the top slot is chosen and the
        // pointer receives onEnter.
        boolean topHit = true;
        boolean bottomHit = false;
        if(widget.isActive() && (widget instanceof PlayerState)) {
            PlayerState cell = (PlayerState) widget;
            boolean flagged = false;
            if(getController().isModeA() || getController().isModeB()) {
                beginBatch();
                if(!hasValue(cell)) {
                    boolean ok = true;
                    int col = columnOf(cell);
                    int row = rowOf(cell);
                    if(row <= ZERO_COUNT) {
                        ok = false;
                    }
                    else {
                        if(row > DEFAULT_STEP) {
                            PlayerState below = cellAt(col, row - DEFAULT_STEP);
                            if(below != null && !(below instanceof SparkEffect)) {
                                ok = false;
                            }
                        }
                    }
                    if(ok) {
                        clearAllValues();
                        resetCell(cell);
                        leftHit = true;
                    }
                }
                else {
                    clearAllValues();
                    if(cell.isOpen()) {
                        flagged = true;
                    }
                    else {
                        rightHit = true;
                    }
                }
                flushCells();
            }
            else {
                if(getController().isModeC() || getController().isModeD()) {
                    if(!strict) {
                        beginBatch();
                        if(!hasValue(cell)) {
                            clearAllValues();
                            resetCell(cell);
                            leftHit = true;
                        }
                        else {
                            clearAllValues();
                            rightHit = true;
                        }
                        flushCells();
                    }
                }
                else {
                    if(getController().isModeE()) {
                        beginBatch();
                        if(!hasValue(cell)) {
                            clearAllValues();
                            resetCell(cell);
                            leftHit = true;
                        }
                        else {
                            clearAllValues();
                            if(cell.isOpen()) {
                                flagged = true;
                            }
                            else {
                                rightHit = true;
                            }
                        }
                        flushCells();
                    }
                    else {
                        if(getController().isModeF()) {
                            PlayerState moved = null;
                            beginBatch();
                            if(!hasValue(cell)) {
                                // A mark elsewhere completes a swap: that marked cell is found,
                                // all marks are cleared, and after the flush the bonus game swaps
                                // the two tiles.
                                PlayerState empty = findEmptyCell();
                                if(empty == null) {
                                    clearAllValues();
                                    resetCell(cell);
                                    leftHit = true;
                                }
                                else {
                                    clearAllValues();
                                    moved = empty;
                                    bottomHit = true;
                                }
                            }
                            else {
                                clearAllValues();
                                if(cell.isOpen()) {
                                    flagged = true;
                                }
                                else {
                                    rightHit = true;
                                }
                            }
                            flushCells();
                            if(moved != null) {
                                BonusGame bonus = getController().getBonus();
                                if(bonus != null) {
                                    bonus.swapTiles((Widget) moved, (Widget) cell);
                                }
                            }
                        }
                    }
                }
            }
            // This runs after the flush, so the cell is opened with the marks already cleared;
            // onTouchDown learns whether it is a BaseActor.
            if(flagged) {
                boolean isActor = cell instanceof BaseActor;
                cell.open();
                onTouchDown(isActor);
            }
        }
        // The first outcome that is set picks the slot, checked in the order left, right, bottom,
        // top. An empty slot shows nothing, and the entry shown is the one at index
        // ownerScene.getTimeOf(count).
        SourceCache list = null;
        PooledMenu menu = (PooledMenu) getHandle();
        if(leftHit) {
            list = menu.leftSlot;
        }
        else {
            if(rightHit) {
                list = menu.rightSlot;
            }
            else {
                if(bottomHit) {
                    list = menu.bottomSlot;
                }
                else {
                    if(topHit) {
                        list = menu.topSlot;
                    }
                }
            }
        }
        if(list != null) {
            int count = list.size();
            if(count > ZERO_COUNT) {
                TextBuffer text = list.get(ownerScene.getTimeOf(count));
                getController().showMessage(text);
            }
        }
        // leftHit calls onLeave, rightHit and bottomHit make no pointer call, and every other
        // outcome, including a rejected tap or an opened cell, calls onEnter.
        PointerController pointer = getController().getPointer();
        if(pointer != null) {
            if(leftHit) {
                pointer.onLeave(widget);
            }
            else {
                if(!rightHit && !bottomHit && topHit) {
                    pointer.onEnter(widget);
                }
            }
        }
    }

    /**
     * Removes a cell's mark: when the cell itself is marked, all marks are cleared first, and
     * clearCell then zeroes this cell's level in every case. Nothing happens outside modes A to F
     * or for widgets that are not PlayerState.
     */
    public void clearItem(Widget widget) {
        if(widget instanceof PlayerState) {
            PlayerState cell = (PlayerState) widget;
            if(getController().isModeA() || getController().isModeB() || getController().isModeC() || getController().isModeD() || getController().isModeE() || getController().isModeF()) {
                beginBatch();
                if(hasValue(cell)) {
                    clearAllValues();
                }
                clearCell(cell);
                flushCells();
            }
        }
    }

    /**
     * Clears every mark in a fresh snapshot; the final flush refreshes the sprites of the cells
     * that lost their marks.
     */
    public void finishTurn() {
        setBatch(false);
        clearAllValues();
        flushCells();
    }

    /**
     * Returns the first marked cell in scene order, or null. The iterator is deleted before the
     * early return as well, as in every loop here.
     */
    public Widget findClickable() {
        Poolable it = ownerScene.nodeIterator();
        while(it.isInUse()) {
            Node node = (Node) it.getValue();
            if(node instanceof PlayerState) {
                PlayerState cell = (PlayerState) node;
                if(hasValue(cell)) {
                    it.delete();
                    return (Widget) cell;
                }
            }
        }
        it.delete();
        return null;
    }

    /**
     * Moves the hover cursor to (x, y) when the position is acceptable and clears it otherwise. It
     * then tells each widget whether it is the one at (x, y) and, in modes C and D, forwards x as
     * the column request. A negative position, an inactive cell there, or a running mode F bonus
     * game makes the position unacceptable.
     */
    public void selectCell(int unusedX, int unusedY, int x, int y, boolean consumed) {
        boolean ok = true;
        if(getController().isModeF()) {
            BonusGame bonus = getController().getBonus();
            if(bonus != null && bonus.isBonusActive()) {
                ok = false;
            }
        }
        if(x < 0 || y < 0) {
            ok = false;
        }
        beginBatch();
        PlayerState cell = cellAt(x, y);
        if(cell != null) {
            if(!cell.isActive()) {
                ok = false;
            }
        }
        flushCells();
        if(ok) {
            setCursor(x, y);
        }
        else {
            resetCursor();
        }
        Poolable it = ownerScene.nodeIterator();
        while(it.isInUse()) {
            Node node = (Node) it.getValue();
            if(node instanceof Widget) {
                Widget widget = (Widget) node;
                // Widgets are compared through getCellWidth() and getCellHeight() as their column
                // and row; only the one equal to (x, y) receives true.
                widget.onVisibility(widget.getCellWidth() == x && widget.getCellHeight() == y);
            }
        }
        it.delete();
        if(!getController().isModeC()) {
            if(!getController().isModeD()) {
                return;
            }
        }
        sendDelay(x);
    }

    /**
     * Performs the move for a tap or long press at grid position (x, y), and only while active.
     * Modes C and D send the column, then either rotate on a long press or end the move through
     * onTimeout. A long press in modes A and B becomes createNode. Otherwise, in modes A, B and E,
     * the marked cell is moved to (x, y) when the target allows it, and the result is reported
     * through onRelease, a bottom-slot message and the pointer.
     */
    public void selectCellWithEffect(int unusedX, int unusedY, int x, int y, boolean consumed, boolean longPress) {
        if(!isActive()) {
            return;
        }
        if(!getController().isModeA() && !getController().isModeB()) {
            if(getController().isModeC() || getController().isModeD()) {
                sendDelay(x);
                if(longPress) {
                    sendSignal();
                }
                else {
                    onTimeout(false);
                }
                return;
            }
        }
        else {
            if(longPress) {
                createNode();
                return;
            }
        }
        if(consumed) {
            return;
        }
        if(x < 0 || y < 0) {
            return;
        }
        boolean isSpecial = false;
        boolean found = false;
        boolean isActor = false;
        boolean grouped = false;
        Widget target = null;
        if(getController().isModeA() || getController().isModeB()) {
            boolean free = true;
            Poolable it = ownerScene.nodeIterator();
            while(it.isInUse()) {
                Node node = (Node) it.getValue();
                if(node instanceof Widget && node instanceof PlayerState) {
                    Widget other = (Widget) node;
                    int otherX = other.getCellWidth();
                    int otherY = other.getCellHeight();
                    // The target column is blocked by any non-spark PlayerState at row y or y - 1
                    // that is fixed or not on row 0. Example: for x = 2 and y = 4, a cell at (2,
                    // 3) blocks, but a cell at (2, 5) does not.
                    if(otherX == x && otherY >= y - DEFAULT_STEP && otherY <= y && (other.isFixed() || otherY >= DEFAULT_STEP) && !(other instanceof SparkEffect)) {
                        free = false;
                        break;
                    }
                }
            }
            it.delete();
            beginBatch();
            // Row 0 never receives a move. A blocked target only clears the marks. An occupied
            // target counts as consumed and clears the marks if that cell is active. An empty
            // target receives the marked cell.
            if(y > ZERO_COUNT) {
                if(!free) {
                    clearAllValues();
                }
                else {
                    PlayerState cell = cellAt(x, y);
                    if(cell != null) {
                        consumed = true;
                        if(cell.isActive()) {
                            clearAllValues();
                        }
                    }
                    else {
                        PlayerState empty = findEmptyCell();
                        if(empty != null) {
                            boolean edge = false;
                            // The move is special, so groups are checked right away, when it lands
                            // within two rows of the grid height or next to an occupied position
                            // at row y + 1. Example: with grid height 10, y = 8 gives 10 >= 10.
                            if(y + 2 >= grid.getHeight()) {
                                edge = true;
                            }
                            else {
                                if(cellAt(x, y + DEFAULT_STEP) != null) {
                                    edge = true;
                                }
                            }
                            if(edge) {
                                isSpecial = true;
                            }
                            // The moved cell loses its mark before it is repositioned; the flush
                            // below refreshes its sprite.
                            clearCell(empty);
                            target = (Widget) empty;
                        }
                    }
                }
            }
            flushCells();
        }
        else {
            if(getController().isModeE()) {
                beginBatch();
                PlayerState cell = cellAt(x, y);
                if(cell != null) {
                    if(cell.isActive()) {
                        clearAllValues();
                    }
                    consumed = true;
                }
                else {
                    PlayerState empty = findEmptyCell();
                    if(empty != null) {
                        // Every move in mode E is special.
                        isSpecial = true;
                        clearCell(empty);
                        target = (Widget) empty;
                    }
                }
                flushCells();
            }
        }
        if(target != null) {
            found = true;
            if(target instanceof BaseActor) {
                isActor = true;
            }
            // The scene is told the moved cell's previous screen position before the cell is
            // snapped to (x, y).
            PuzzleScene scene = getController().getScene();
            if(scene != null) {
                scene.excludeCell(target.getScreenX(), target.getScreenY());
            }
            target.setCellSnapped(x, y);
            target.select();
            PointerController pointer = getController().getPointer();
            if(pointer != null) {
                pointer.onPress(target, x, y);
            }
            // collectGroups returns every group on the board, not just the target's. When the
            // target is in one of them, every MovableObject in all of them is frozen and
            // resolution is requested. The list can also hold this controller as a separator,
            // which the instanceof check skips.
            if(isSpecial) {
                beginBatch();
                PooledArrayList2 group = collectGroups();
                flushCells();
                if(group != null && !group.contains(target)) {
                    group.delete();
                    group = null;
                }
                if(group != null) {
                    grouped = true;
                    Poolable git = group.iterator();
                    while(git.isInUse()) {
                        Node node = (Node) git.getValue();
                        if(node instanceof MovableObject) {
                            ((MovableObject) node).setFrozen(true);
                        }
                    }
                    git.delete();
                    group.delete();
                    enableReset();
                }
            }
            if(target instanceof PlayerState) {
                ((PlayerState) target).close();
            }
        }
        // onRelease receives whether a group formed and whether the moved cell is a BaseActor.
        if(found) {
            onRelease(grouped, isActor);
            SourceCache list = ((PooledMenu) getHandle()).bottomSlot;
            if(list != null) {
                int count = list.size();
                if(count > ZERO_COUNT) {
                    TextBuffer text = list.get(ownerScene.getTimeOf(count));
                    getController().showMessage(text);
                }
            }
        }
        // Only a tap that moved nothing, did not hit an occupied cell and was not already consumed
        // by the caller reaches the pointer's onEnter with null.
        if(found || isActor || consumed) {
            return;
        }
        PointerController pointer = getController().getPointer();
        if(pointer != null) {
            pointer.onEnter(null);
        }
    }

    /**
     * Runs every step in modes A and B. It drops the mark of the first marked cell when that cell
     * is inactive, or when it is active above row 1 with an ordinary non-spark cell at row - 1. An
     * active mark on rows 0 or 1, or one over an empty or spark position, stays.
     */
    private void clearBelow(int ticks) {
        if(getController().isModeB() || getController().isModeA()) {
            Widget widget = findClickable();
            if(widget instanceof PlayerState) {
                PlayerState cell = (PlayerState) widget;
                beginBatch();
                boolean blocked = false;
                if(cell.isActive()) {
                    int col = columnOf(cell);
                    int r = rowOf(cell);
                    if(r > DEFAULT_STEP) {
                        PlayerState below = cellAt(col, r - DEFAULT_STEP);
                        if(below == null || below instanceof SparkEffect) {
                            blocked = true;
                        }
                    }
                    else {
                        blocked = true;
                    }
                }
                if(!blocked) {
                    clearCell(cell);
                }
                flushCells();
            }
        }
    }

    /**
     * Decides whether updateHover may show a marker. Negative positions and a blocked controller
     * are refused. In modes A and B, row 0 is refused; an occupied cell above row 1 needs an empty
     * or spark position at row - 1; and an empty position is refused while no cell is marked,
     * matching selectCellWithEffect, which moves the marked cell there. Other modes accept any
     * non-negative position.
     */
    private boolean canSelect(int x, int y) {
        if(x < 0 || y < 0) {
            return false;
        }
        if(getController().isBlocked()) {
            return false;
        }
        boolean ok = true;
        if(getController().isModeA() || getController().isModeB()) {
            beginBatch();
            if(y <= ZERO_COUNT) {
                ok = false;
            }
            if(cellAt(x, y) != null) {
                if(y > DEFAULT_STEP) {
                    PlayerState below = cellAt(x, y - DEFAULT_STEP);
                    if(below != null && !(below instanceof SparkEffect)) {
                        ok = false;
                    }
                }
            }
            else {
                if(findEmptyCell() == null) {
                    ok = false;
                }
            }
            flushCells();
        }
        return ok;
    }

    public void beginGrab(Widget widget) {
        updateGrip(widget);
    }

    public void endGrab(Widget widget) {
        releaseGrip(widget);
    }

    /**
     * Scans the play area row by row inside a snapshot and returns false when inactive or without
     * a scroll view. The area is the scroll view's content rectangle, minus its first row when the
     * controller has no border. In mode A, a selected cell, or an active open cell that meets the
     * placement rule, ends the scan at once. An active closed cell that meets the rule counts only
     * once an empty position has also been seen; this is checked after each row. Other modes stop
     * at the end of the first row holding an empty, selected or open cell.
     */
    public boolean hasMoves() {
        if(!isActive()) {
            return false;
        }
        ContentScrollView scroll = getController().getScrollView();
        if(scroll == null) {
            return false;
        }
        int left = scroll.getMarginLeft();
        int top = scroll.getMarginTop();
        int width = scroll.getContentWidth();
        int height = scroll.getContentHeight();
        if(!getController().hasBorder()) {
            top++;
            height--;
        }
        boolean found = false;
        if(getController().isModeA()) {
            setBatch(false);
            boolean hasEmpty = false;
            boolean hasClosed = false;
            rows:
            for(int y = 0; y < height; y++) {
                for(int x = 0; x < width; x++) {
                    PlayerState cell = cellAt(x + left, y + top);
                    if(cell == null) {
                        hasEmpty = true;
                        continue;
                    }
                    if(cell.isSelected()) {
                        found = true;
                        break rows;
                    }
                    if(!cell.isActive()) {
                        continue;
                    }
                    boolean supported = false;
                    // y + top is the absolute row; rows 0 and 1 count as supported without looking
                    // at row - 1.
                    if(y + top > 1) {
                        PlayerState below = cellAt(x + left, y + top - 1);
                        if(below == null || below instanceof SparkEffect) {
                            supported = true;
                        }
                    }
                    else {
                        supported = true;
                    }
                    if(!supported) {
                        continue;
                    }
                    if(!cell.isOpen()) {
                        hasClosed = true;
                        continue;
                    }
                    found = true;
                    break rows;
                }
                if(hasClosed && hasEmpty) {
                    found = true;
                    break;
                }
            }
            flushCells();
            return found;
        }
        setBatch(false);
        scan:
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                PlayerState cell = cellAt(x + left, y + top);
                if(cell == null) {
                    found = true;
                    continue;
                }
                if(!cell.isSelected() && !cell.isOpen()) {
                    continue;
                }
                found = true;
                break scan;
            }
            if(found) {
                break;
            }
        }
        flushCells();
        return found;
    }

    /**
     * Reports whether any group exists, deleting the pooled result right away.
     */
    public boolean hasRemovable() {
        beginBatch();
        PooledArrayList2 group = collectGroups();
        flushCells();
        if(group == null) {
            return false;
        }
        group.delete();
        return true;
    }

    /**
     * Searches modes A and B, while active, for a move of one cell into an empty position. Each
     * column yields candidates and open spots, where a spot is the first row of each empty run. A
     * candidate is the column's first non-spark cell, and the first one after each SparkEffect,
     * provided it is active, unselected and not a MissileEffect. Every candidate is tried at every
     * spot and ranked by the group it would form there. The winner is read back through
     * getBestCell, getBestX and getBestY.
     */
    public boolean scanGroups() {
        if(!getController().isModeA() && !getController().isModeB()) {
            return false;
        }
        if(!active) {
            return false;
        }
        ContentScrollView scroll = getController().getScrollView();
        if(scroll == null) {
            return false;
        }
        int left = scroll.getMarginLeft();
        int top = scroll.getMarginTop();
        int width = scroll.getContentWidth();
        int height = scroll.getContentHeight();
        if(!getController().hasBorder()) {
            top++;
            height--;
        }
        // The snapshot includes the edge rows, so the row 0 checks below can find cells there.
        rebuildGrid(false, true);
        // open spots are stored as column + row * width
        PooledIntStack openSpots = PooledIntStack.obtain();
        PooledArrayList2 candidates = PooledArrayList2.obtain();
        int bottomCount = 0;
        boolean bottomFlag = false;
        for(int x = 0; x < width; x++) {
            // reachable means the next non-spark cell met in this column is the first one since
            // the column's start or since a SparkEffect; only such cells become candidates.
            boolean reachable = true;
            int openStart = -1;
            for(int y = 0; y < height; y++) {
                PlayerState cell = cellAt(x + left, y + top);
                if(cell != null) {
                    if(openStart >= 0) {
                        openSpots.add(x + openStart * width);
                        openStart = -1;
                    }
                    if(cell instanceof SparkEffect) {
                        reachable = true;
                    }
                    else {
                        if(reachable && cell.isActive() && !cell.isSelected() && !(cell instanceof MissileEffect)) {
                            candidates.add(cell);
                            // bottomFlag records that some candidate sits on absolute row 1. It
                            // raises the acceptance threshold from 3 to 4 and enables the onEdge
                            // test.
                            if(y + top == 1) {
                                bottomFlag = true;
                                if(cellAt(x + left, 0) != null) {
                                    ++bottomCount;
                                }
                            }
                        }
                        reachable = false;
                    }
                }
                else {
                    openStart = y;
                }
            }
            // A run that reaches the end of the column is recorded too.
            if(openStart >= 0) {
                openSpots.add(x + openStart * width);
                int spanEnd = -1;
            }
        }
        resetBest();
        int bestBonus = -1;
        int bestCount = -1;
        boolean first = true;
        boolean bestOnEdge = false;
        Poolable it = candidates.iterator();
        while(it.isInUse()) {
            PlayerState cell = (PlayerState) it.getValue();
            int cx = ((Widget) cell).getScreenX();
            int cy = ((Widget) cell).getScreenY();
            boolean onEdge = false;
            // onEdge means the candidate sits on row 1 above an occupied row 0. Such a candidate
            // is still weighed at spots where no group forms.
            if(bottomFlag && cy == 1 && cellAt(cx, 0) != null) {
                onEdge = true;
            }
            int minSize = 2;
            // The group the candidate already belongs to sets the bar for a move. Each StateActor
            // member counts 1; a FlyingActor counts 1 and adds a bonus; other members count 0. The
            // required size becomes that count plus one, at most 4, so three StateActors give
            // minSize 4. Only the first search passes first as true, clearing every visited flag
            // once; after that, members' flags are cleared right after counting.
            PooledArrayList2 chain = findGroup(((Widget) cell).getScreenX(), ((Widget) cell).getScreenY(), cell, first, 2);
            first = false;
            if(chain != null) {
                int chainCount = 0;
                int chainBonus = 0;
                Poolable cit = chain.iterator();
                while(cit.isInUse()) {
                    PlayerState member = (PlayerState) cit.getValue();
                    ++chainCount;
                    if(member instanceof FlyingActor) {
                        ++chainBonus;
                    }
                    else {
                        if(!(member instanceof StateActor)) {
                            --chainCount;
                        }
                    }
                    clearFlag(member);
                }
                cit.delete();
                chain.delete();
                chain = null;
                minSize = chainCount + 1;
                if(minSize > 4) {
                    minSize = 4;
                }
            }
            for(int k = 0; k < openSpots.getSize(); k++) {
                int spot = openSpots.get(k);
                int sx = spot % width;
                int sy = spot / width;
                int gained = 0;
                int gainedBonus = 0;
                // BaseActor candidates, and spots in the candidate's own column, skip the group
                // search and keep gained at 0.
                if(!(cell instanceof BaseActor) && cx != sx) {
                    // Once a best exists with a larger count, smaller sizes are no longer tried.
                    // Sizes then run from 4 down to minSize and the first group found is used;
                    // minSize 3 tries size 4, then 3.
                    if(bestCandidate != null && bestCount > minSize) {
                        minSize = bestCount;
                        if(minSize > 4) {
                            minSize = 4;
                        }
                    }
                    for(int size = 4; size >= minSize; size--) {
                        chain = findGroup(sx + left, sy + top, cell, first, size);
                        first = false;
                        if(chain != null) {
                            break;
                        }
                    }
                    if(chain == null && !onEdge) {
                        continue;
                    }
                    if(chain != null) {
                        Poolable git = chain.iterator();
                        while(git.isInUse()) {
                            PlayerState member = (PlayerState) git.getValue();
                            ++gained;
                            if(member instanceof FlyingActor) {
                                ++gainedBonus;
                            }
                            else {
                                if(!(member instanceof StateActor)) {
                                    --gained;
                                }
                            }
                            clearFlag(member);
                        }
                        git.delete();
                        chain.delete();
                        chain = null;
                    }
                }
                // A non-actor move is eligible when it forms at least 4, when the spot is not on
                // row 1, or when row 0 under the spot is empty. BaseActor candidates are eligible
                // at every spot.
                if(cell instanceof BaseActor || cx != sx && (gained >= 4 || sy + top != 1 || cellAt(sx + left, 0) == null)) {
                    // The threshold is 4 when any candidate sits on row 1, and 3 otherwise. A
                    // BaseActor takes over only while bestCount is below it. For the same actor
                    // again, only a larger row counts if it is a SinkingCell, a smaller row if a
                    // RisingCell or Enemy, and any row otherwise. An ordinary move cannot displace
                    // a BaseActor best below the threshold, nor a best of 4 or more with a larger
                    // bonus, and otherwise wins at gained >= bestCount, so later ties win. While
                    // the best is on the edge, a move below 4 wins only for the same candidate,
                    // off row 1.
                    int threshold = bottomFlag ? 4 : 3;
                    if(bestCandidate == null || (cell instanceof BaseActor
                            ? bestCount < threshold && (cell != bestCandidate || (cell instanceof SinkingCell ? sy + top > candidateY
                            : !(cell instanceof RisingCell) && !(cell instanceof Enemy) || sy + top < candidateY))
                            : (!(bestCandidate instanceof BaseActor) || gained >= threshold) && (bestCount < 4 || bestBonus >= gainedBonus) && (bestOnEdge && gained < 4
                            ? bestCandidate == cell && sy + top != 1 && bestCount <= gained : onEdge && bestCount < 4 && bestCandidate != cell || bestCount <= gained))) {
                        hasCandidate = true;
                        bestCandidate = cell;
                        candidateX = sx + left;
                        candidateY = sy + top;
                        bestBonus = gainedBonus;
                        bestCount = gained;
                        bestOnEdge = onEdge;
                    }
                }
            }
        }
        it.delete();
        candidates.delete();
        openSpots.delete();
        flushCells();
        return hasCandidate;
    }

    /**
     * Clears the scanGroups result, after which the getters report null and -1.
     */
    public void resetBest() {
        hasCandidate = false;
        bestCandidate = null;
        candidateX = -1;
        candidateY = -1;
    }

    public boolean hasBest() {
        return hasCandidate;
    }

    public Widget getBestCell() {
        if(!hasCandidate) {
            return null;
        }
        return (Widget) bestCandidate;
    }

    public int getBestX() {
        if(!hasCandidate) {
            return -1;
        }
        return candidateX;
    }

    public int getBestY() {
        if(!hasCandidate) {
            return -1;
        }
        return candidateY;
    }

    /**
     * Works in mode F only. It counts Panels in the content rectangle whose position, relative to
     * the rectangle, differs from their getGridX/getGridY home. The first misplaced, unselected
     * panel that has a partner, meaning another panel whose home is this panel's position, forms a
     * pair; with apply, the bonus game swaps that pair. Returns the misplaced count, for example 3
     * for three misplaced panels and a pair. It returns 0 when no pair exists, when apply is set
     * while inactive, or when there is no bonus game.
     */
    private int countGroups(boolean apply) {
        if(!getController().isModeF()) {
            return ZERO_COUNT;
        }
        if(apply && !isActive()) {
            return ZERO_COUNT;
        }
        ContentScrollView scroll = getController().getScrollView();
        if(scroll == null) {
            return ZERO_COUNT;
        }
        int left = scroll.getMarginLeft();
        int top = scroll.getMarginTop();
        int width = scroll.getContentWidth();
        int height = scroll.getContentHeight();
        int found = ZERO_COUNT;
        int misplaced = ZERO_COUNT;
        boolean ready = false;
        Panel firstPanel = null;
        Panel secondPanel = null;
        setBatch(false);
        for(int y = ZERO_COUNT; y < height; y++) {
            for(int x = ZERO_COUNT; x < width; x++) {
                PlayerState cell = cellAt(x + left, y + top);
                if(cell instanceof Panel) {
                    Panel panel = (Panel) cell;
                    ++found;
                    if(x == panel.getGridX() && y == panel.getGridY()) {
                        continue;
                    }
                    ++misplaced;
                    if(panel.isSelected() || ready) {
                        continue;
                    }
                    firstPanel = panel;
                    Poolable it = getCellsIter();
                    while(it.isInUse()) {
                        PlayerState other = (PlayerState) it.getValue();
                        if(!(other instanceof Panel)) {
                            continue;
                        }
                        secondPanel = (Panel) other;
                        if(firstPanel != secondPanel) {
                            if(x == secondPanel.getGridX() && y == secondPanel.getGridY()) {
                                ready = true;
                                break;
                            }
                        }
                    }
                    it.delete();
                }
            }
        }
        flushCells();
        if(!ready) {
            return ZERO_COUNT;
        }
        if(apply) {
            BonusGame bonus = getController().getBonus();
            if(bonus == null) {
                return ZERO_COUNT;
            }
            bonus.swapTiles(firstPanel, secondPanel);
        }
        return misplaced;
    }

    /**
     * Performs one swap when possible and reports whether a pair was found; countGroupCells only
     * counts.
     */
    public boolean hasGroups() {
        return countGroups(true) != ZERO_COUNT;
    }

    public int countGroupCells() {
        return countGroups(false);
    }

    /**
     * Encodes a width-by-height block starting at (startX, startY) as one value per cell, keyed by
     * dx + dy * width. A StateActor gives its getState result, with -1 replaced by 12; any other
     * non-spark cell gives 12; an empty or spark position gives -1. Returns null for a
     * non-positive size, a negative start, or a block whose far corner lies outside the grid.
     * fitsMask deletes the stack after use.
     */
    public PooledIntStack buildMask(int startX, int startY, int width, int height) {
        if(width <= ZERO_COUNT || height <= ZERO_COUNT || startX < ZERO_COUNT || startY < ZERO_COUNT) {
            return null;
        }
        final PooledIntStack mask = PooledIntStack.obtain();
        setBatch(false);
        boolean ok = false;
        if(inBounds(startX + width - DEFAULT_STEP, startY + height - DEFAULT_STEP)) {
            for(int dy = ZERO_COUNT; dy < height; dy++) {
                for(int dx = ZERO_COUNT; dx < width; dx++) {
                    PlayerState cell = cellAt(dx + startX, dy + startY);
                    int value;
                    if(cell instanceof StateActor) {
                        value = ((StateActor) cell).getState();
                        if(value == -DEFAULT_STEP) {
                            value = 12;
                        }
                    }
                    else {
                        if(cell != null && !(cell instanceof SparkEffect)) {
                            value = 12;
                        }
                        else {
                            value = -DEFAULT_STEP;
                        }
                    }
                    mask.insert(dx + dy * width, value);
                }
            }
            ok = true;
        }
        flushCells();
        if(!ok) {
            mask.delete();
            return null;
        }
        return mask;
    }

    /**
     * Starts each widget's effect in the play area after a delay that grows with its row and with
     * its distance from the area's vertical centre line. Widgets are deactivated and disabled
     * first. The distance is wy * 120 plus 80 per half-column from the centre: with left 0 and
     * right 6, wx 0 gives |1 - 6| = 5, so (0, 1) gets 120 + 400 = 520. Delays are counted from the
     * smallest distance. Mode F is skipped.
     */
    public void layoutItems() {
        if(getController().isModeF()) {
            return;
        }
        ContentScrollView scroll = getController().getScrollView();
        if(scroll == null) {
            return;
        }
        int left = scroll.getMarginLeft();
        int top = scroll.getMarginTop();
        int right = left + scroll.getContentWidth();
        int bottom = top + scroll.getContentHeight();
        if(getController().isModeA() || getController().isModeB() || getController().isModeC() || getController().isModeD()) {
            // Modes A to D leave out the first row. bottom was computed before this, so the area
            // shrinks by one row.
            top++;
        }
        int bestDistance = -1;
        // first pass finds the smallest delay, second pass starts the effects relative to it
        for(int pass = 0; pass < 2; pass++) {
            Poolable it = ownerScene.nodeIterator();
            while(it.isInUse()) {
                Node node = (Node) it.getValue();
                if(node instanceof Widget) {
                    Widget widget = (Widget) node;
                    int wx = widget.getCellWidth();
                    int wy = widget.getCellHeight();
                    if(wx >= left && wx < right && wy >= top && wy < bottom) {
                        int rowPixel = wy * 120;
                        int colPixel = wx * 2 + 1 - (left + right);
                        if(colPixel < 0) {
                            colPixel = -colPixel;
                        }
                        int distance = rowPixel + colPixel * 80;
                        if(pass == 0) {
                            if(bestDistance < 0 || distance < bestDistance) {
                                bestDistance = distance;
                            }
                            continue;
                        }
                        widget.setActive(false);
                        widget.setEnabled(false);
                        widget.startEffect(true, distance - bestDistance, true);
                    }
                }
            }
            it.delete();
        }
    }

    /**
     * Returns false as soon as a widget in the scene is running its effect, deleting the iterator
     * on that path too.
     */
    public boolean allSettled() {
        Poolable it = ownerScene.nodeIterator();
        while(it.isInUse()) {
            Node node = (Node) it.getValue();
            if(node instanceof Widget) {
                if(((Widget) node).isEffectRunning()) {
                    it.delete();
                    return false;
                }
            }
        }
        it.delete();
        return true;
    }

    /**
     * Finds the first origin, by increasing row and then column, where every pattern entry lands
     * inside the play area and, unless its value is -1, equals the board value from buildMask,
     * which must not be -1. Example: a triple (1, 0, 3) at origin (4, 2) requires the cell at (5,
     * 2) to encode 3. An entry outside the area fails even when its value is -1. An empty pattern
     * fits at the first origin.
     */
    public boolean fitsMask(PooledIntStack mask) {
        solutionFound = false;
        ContentScrollView scroll = getController().getScrollView();
        if(scroll == null) {
            return false;
        }
        int left = scroll.getMarginLeft();
        int top = scroll.getMarginTop();
        int width = scroll.getContentWidth();
        int height = scroll.getContentHeight();
        // Modes A to D leave out the first row of the content area.
        if(getController().isModeB() || getController().isModeA() || getController().isModeD() || getController().isModeC()) {
            top++;
            height--;
        }
        int right = left + width;
        int bottom = top + height;
        final PooledIntStack maskCopy = buildMask(left, top, width, height);
        if(maskCopy == null) {
            return false;
        }
        // the mask holds triples of (dx, dy, value); -1 as value matches anything
        for(int y = top; y < bottom; y++) {
            for(int x = left; x < right; x++) {
                boolean fits = true;
                for(int k = 0; k + 2 < mask.getSize(); k += 3) {
                    int px = x + mask.get(k);
                    int py = y + mask.get(k + 1);
                    if(px >= left && px < right && py >= top && py < bottom) {
                        int c1 = mask.get(k + 2);
                        if(c1 == -1) {
                            continue;
                        }
                        int c2 = maskCopy.get(px - left + (py - top) * width);
                        if(c2 != -1 && c1 == c2) {
                            continue;
                        }
                    }
                    fits = false;
                    break;
                }
                if(fits) {
                    solutionFound = true;
                    hitX = x;
                    hitY = y;
                    break;
                }
            }
            if(solutionFound) {
                break;
            }
        }
        maskCopy.delete();
        return solutionFound;
    }

    public boolean hasFit() {
        return solutionFound;
    }

    public int getFitX() {
        if(!solutionFound) {
            return -1;
        }
        return hitX;
    }

    public int getFitY() {
        if(!solutionFound) {
            return -1;
        }
        return hitY;
    }

    /**
     * Mirrors every snapshot cell that fails checkDrop and unmirrors the rest; clearSelected
     * unmirrors them all.
     */
    public void toggleSelected() {
        beginBatch();
        Poolable it = getCellsIter();
        while(it.isInUse()) {
            Widget widget = (Widget) it.getValue();
            boolean match = !checkDrop(widget);
            widget.setMirrored(match);
        }
        it.delete();
        flushCells();
    }

    public void clearSelected() {
        beginBatch();
        Poolable it = getCellsIter();
        while(it.isInUse()) {
            Widget widget = (Widget) it.getValue();
            widget.setMirrored(false);
        }
        it.delete();
        flushCells();
    }

    /**
     * Counts snapshot cells other than SparkEffect and MissileEffect whose screen row is at least
     * 1, stopping as soon as the count reaches limit. Example: with five such cells and limit 3,
     * it returns 3.
     */
    public int countUpTo(int limit) {
        beginBatch();
        int count = ZERO_COUNT;
        Poolable it = getCellsIter();
        while(it.isInUse()) {
            Widget widget = (Widget) it.getValue();
            if(widget instanceof SparkEffect) {
                continue;
            }
            if(widget instanceof MissileEffect) {
                continue;
            }
            if(widget.getScreenY() < DEFAULT_STEP) {
                continue;
            }
            ++count;
            if(count >= limit) {
                break;
            }
        }
        it.delete();
        flushCells();
        return count;
    }

    /**
     * itemCount becomes the number of non-spark, non-missile cells on the area's top row or any
     * later row. maxExtent becomes the largest distance from a non-spark cell's row to the area's
     * end row. Example: in mode A, content top 0 and height 10 become top 1 and height 9, giving
     * limit 10, so a cell on row 4 has extent 6. Returns true whenever a scroll view exists.
     */
    public boolean measureColumns() {
        countsReady = false;
        ContentScrollView scroll = getController().getScrollView();
        if(scroll == null) {
            return false;
        }
        int left = scroll.getMarginLeft();
        int top = scroll.getMarginTop();
        int width = scroll.getContentWidth();
        int height = scroll.getContentHeight();
        if(getController().isModeB() || getController().isModeA() || getController().isModeD() || getController().isModeC()) {
            top++;
            height--;
        }
        int right = left + width;
        int limit = top + height;
        itemCount = ZERO_COUNT;
        maxExtent = ZERO_COUNT;
        beginBatch();
        Poolable it = getCellsIter();
        while(it.isInUse()) {
            Widget widget = (Widget) it.getValue();
            if(widget instanceof SparkEffect) {
                continue;
            }
            int row = widget.getScreenY();
            if(row < top) {
                continue;
            }
            int extent = limit - row;
            if(maxExtent < extent) {
                maxExtent = extent;
            }
            if(!(widget instanceof MissileEffect)) {
                ++itemCount;
            }
        }
        it.delete();
        flushCells();
        countsReady = true;
        return true;
    }

    public boolean isMeasured() {
        return countsReady;
    }

    public int getColumnCount() {
        return itemCount;
    }

    public int getMaxExtent() {
        return maxExtent;
    }

    /**
     * Only requests resolution: checkResolved acts on the flag in a later step, and the controller
     * is asked to repaint.
     */
    public void enableReset() {
        resetPending = true;
        getController().requestRepaint();
    }

    public boolean isResetPending() {
        return resetPending;
    }

    /**
     * Resolves pending groups only when the controller is stable and the machine is not suspended.
     * Every selected cell must be out of play, and a stage, if there is one, must not return true
     * from checkSettled. Otherwise the flag stays raised and the check repeats on the next step. A
     * selected cell is ignored only while it is animating above the play area's top row.
     */
    private void checkResolved(int unused) {
        if(!resetPending) {
            return;
        }
        if(getController().isStable() && state != STATE_SUSPENDED) {
            ContentScrollView scroll = getController().getScrollView();
            if(scroll == null) {
                return;
            }
            int top = scroll.getMarginTop();
            if(getController().isModeB() || getController().isModeA() || getController().isModeD() || getController().isModeC()) {
                top++;
            }
            boolean blocked = false;
            Poolable it = ownerScene.nodeIterator();
            while(it.isInUse()) {
                Node node = (Node) it.getValue();
                if(node instanceof PlayerState) {
                    PlayerState cell = (PlayerState) node;
                    if(cell.isSelected()) {
                        Widget widget = (Widget) node;
                        if(widget.isAnimating() && widget.getScreenY() < top) {
                            continue;
                        }
                        blocked = true;
                        break;
                    }
                }
            }
            it.delete();
            if(blocked) {
                return;
            }
            PlayStage stage = getController().getStage();
            if(stage != null && stage.checkSettled()) {
                return;
            }
            // The flag is cleared before resolving, so an enableReset raised during resolveCells,
            // for instance by onHold in a STOP state, schedules another pass.
            resetPending = false;
            resolveCells();
            return;
        }
    }

    /**
     * Clears every group on the board in one pass. Inside a snapshot, group members lose their
     * marks, and MissileEffect cells next to any member in the four orthogonal directions are
     * collected, each only once. After the flush, the controller receives each member between
     * beginUpdate and endUpdate, and StateActors are frozen and given state 60. The collected
     * missiles are activated last, and onHold finally learns whether any group existed.
     */
    private void resolveCells() {
        setBatch(false);
        PooledArrayList2 group = collectGroups();
        PooledArrayList2 removed = PooledArrayList2.obtain();
        if(group != null) {
            Poolable it = group.iterator();
            while(it.isInUse()) {
                Node node = (Node) it.getValue();
                if(node instanceof PlayerState) {
                    clearCell((PlayerState) node);
                }
                if(node instanceof Widget) {
                    Widget widget = (Widget) node;
                    int wx = widget.getCellWidth();
                    int wy = widget.getCellHeight();
                    if(wx >= 0 && wy >= 0) {
                        for(int dir = 0; dir < 4; dir++) {
                            int dx = 0;
                            int dy = 0;
                            switch(dir) {
                                case 0:
                                    {
                                        dx = -1;
                                        break;
                                    }
                                case 1:
                                    {
                                        dx = 1;
                                        break;
                                    }
                                case 2:
                                    {
                                        dy = -1;
                                        break;
                                    }
                                case 3:
                                    {
                                        dy = 1;
                                        break;
                                    }
                            }
                            PlayerState adjacent = cellAt(wx + dx, wy + dy);
                            if(!(adjacent instanceof MissileEffect)) {
                                continue;
                            }
                            if(removed.contains(adjacent)) {
                                continue;
                            }
                            removed.add(adjacent);
                        }
                    }
                }
            }
            it.delete();
        }
        flushCells();
        boolean any = false;
        if(group != null) {
            any = true;
            getController().beginUpdate();
            Poolable it = group.iterator();
            while(it.isInUse()) {
                Node node = (Node) it.getValue();
                it.reset();
                if(node instanceof Widget) {
                    getController().addWidget((Widget) node);
                }
                if(node instanceof StateActor) {
                    ((StateActor) node).setFrozen(true);
                    ((StateActor) node).setState(60);
                }
                // Matches the separator entries from collectGroups, so refreshNested runs once
                // between each pair of consecutive groups.
                if(node instanceof BoardController) {
                    getController().refreshNested();
                }
            }
            it.delete();
            group.delete();
            getController().endUpdate();
        }

        if(removed != null) {
            Poolable it = removed.iterator();
            while(it.isInUse()) {
                ((MissileEffect) it.getValue()).activate();
            }
            it.delete();
            removed.delete();
        }
        onHold(any);
    }

    // The low byte of a cell's level holds its value plus one, bit 0x100 marks it as visited.
    public boolean hasValue(PlayerState cell) {
        return (cell.getLevel() & BYTE_MASK) != ZERO_COUNT;
    }

    public boolean isValueCell(Widget widget) {
        if(!(widget instanceof PlayerState)) {
            return false;
        }
        return hasValue((PlayerState) widget);
    }

    public boolean isQueued(Widget widget) {
        return dirtyCells.contains(widget);
    }

    /**
     * Zeroes the whole level, so the visited bit is cleared as well.
     */
    private void clearValue(PlayerState cell) {
        cell.setLevel2(ZERO_COUNT);
    }

    /**
     * Keeps everything above the low byte and stores value + 1, so value 0 becomes 1 and reads as
     * marked; addition binds tighter than the bitwise or.
     */
    private void setValue(PlayerState cell, int value) {
        cell.setLevel2((cell.getLevel() & ~BYTE_MASK) | value + DEFAULT_STEP);
    }

    private int getValue(PlayerState cell) {
        return (cell.getLevel() & BYTE_MASK) - DEFAULT_STEP;
    }

    /**
     * BYTE_MASK + DEFAULT_STEP is 256, so only the visited bit is cleared and the value byte
     * survives.
     */
    private void clearFlag(PlayerState cell) {
        cell.setLevel2(cell.getLevel() & ~(BYTE_MASK + DEFAULT_STEP));
    }

    private void setFlag(PlayerState cell) {
        cell.setLevel2(cell.getLevel() | (BYTE_MASK + DEFAULT_STEP));
    }

    private boolean hasFlag(PlayerState cell) {
        return (cell.getLevel() & (BYTE_MASK + DEFAULT_STEP)) != ZERO_COUNT;
    }

    /**
     * Covers only the cells in the current snapshot.
     */
    private void clearAllFlags() {
        Poolable it = getCellsIter();
        while(it.isInUse()) {
            PlayerState cell = (PlayerState) it.getValue();
            clearFlag(cell);
        }
        it.delete();
    }

    public static int defaultIndex() {
        return ZERO_COUNT;
    }

    /**
     * Ends a snapshot. The grid is emptied and marked unbuilt before the queued cells' sprites are
     * refreshed, so cellAt returns null until the next rebuildGrid. rebuildGrid calls this first,
     * which applies any updates still queued from an earlier batch.
     */
    private void flushCells() {
        gridBuilt = false;
        grid.clearAll();
        Poolable it = dirtyCells.iterator();
        while(it.isInUse()) {
            PlayerState cell = (PlayerState) it.getValue();
            it.reset();
            if(cell instanceof Widget) {
                updatePiece((Widget) cell);
            }
        }
        it.delete();
    }

    /**
     * Starts a snapshot that includes inactive cells; every caller ends it with flushCells.
     */
    private void beginBatch() {
        setBatch(false);
    }

    private void setBatch(boolean strict) {
        rebuildGrid(strict, false);
    }

    /**
     * Fills the grid from the scene's cell nodes at the camera's size. Inactive cells are left out
     * when onlyActive is set, and smoothly moving MovableObjects are always left out. With no
     * border and no includeEdges, the first and last rows stay empty: with 10 rows, only rows 1 to
     * 8 are filled. When two cells map to the same position, the first in scene order keeps it.
     */
    private void rebuildGrid(boolean onlyActive, boolean includeEdges) {
        flushCells();
        TileMap tiles = ownerScene.getCamera();
        int width = tiles.getCols();
        int height = tiles.getRows();
        grid.setSize(width, height);
        Poolable it = ownerScene.nodeIterator();
        while(it.isInUse()) {
            Node node = (Node) it.getValue();
            if(node instanceof PlayerState && node instanceof Widget) {
                PlayerState cell = (PlayerState) node;
                if(onlyActive && !cell.isActive()) {
                    continue;
                }
                Widget widget = (Widget) node;
                if(widget instanceof MovableObject) {
                    if(((MovableObject) widget).isSmoothMoving()) {
                        continue;
                    }
                }
                // Cells are placed by pixel position, converted through the camera into a column
                // and row.
                int gx = tiles.columnOfX(widget.getCellX());
                int gy = tiles.rowOfY(widget.getCellY());
                if(getController().hasBorder() || includeEdges) {
                    if(gx < 0 || gx >= width || gy < 0 || gy >= height) {
                        continue;
                    }
                }
                else {
                    if(gx < 0 || gx >= width || gy < DEFAULT_STEP || gy >= height - DEFAULT_STEP) {
                        continue;
                    }
                }
                if(grid.getAt(gx, gy) == null) {
                    grid.putAt(widget, gx, gy);
                }
            }
        }
        it.delete();
        gridBuilt = true;
    }

    private boolean inBounds(int x, int y) {
        if(!gridBuilt) {
            return false;
        }
        if(x >= 0 && y >= 0 && x < grid.getWidth() && y < grid.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null outside the grid or while no snapshot is built, so callers can probe neighbours
     * past the edges without their own bounds checks.
     */
    private PlayerState cellAt(int x, int y) {
        if(!gridBuilt) {
            return null;
        }
        if(x >= 0 && y >= 0 && x < grid.getWidth() && y < grid.getHeight()) {
            return (PlayerState) grid.getAt(x, y);
        }
        return null;
    }

    private int columnOf(PlayerState cell) {
        if(!gridBuilt) {
            return -DEFAULT_STEP;
        }
        return grid.columnOf(cell);
    }

    private int rowOf(PlayerState cell) {
        if(!gridBuilt) {
            return -DEFAULT_STEP;
        }
        return grid.rowOf(cell);
    }

    private void placeAt(PlayerState cell, int x, int y) {
        if(!gridBuilt) {
            return;
        }
        if(x >= 0 && y >= 0 && x < grid.getWidth() && y < grid.getHeight()) {
            grid.putAt(cell, x, y);
            return;
        }
    }

    private int gridWidth() {
        if(!gridBuilt) {
            return ZERO_COUNT;
        }
        return grid.getWidth();
    }

    private int gridHeight() {
        if(!gridBuilt) {
            return ZERO_COUNT;
        }
        return grid.getHeight();
    }

    private Poolable getCellsIter() {
        return grid.keys();
    }

    /**
     * While a snapshot is built, the sprite update waits for flushCells and each cell is queued
     * only once; otherwise the sprite is refreshed at once.
     */
    private void queueCell(PlayerState cell) {
        if(gridBuilt) {
            if(!dirtyCells.contains(cell)) {
                dirtyCells.add(cell);
            }
        }
        else {
            if(cell instanceof Widget) {
                updatePiece((Widget) cell);
            }
        }
    }

    private int cellDistance(PlayerState cell1, PlayerState cell2) {
        if(cell1 == null || cell2 == null) {
            return -DEFAULT_STEP;
        }
        int col1 = columnOf(cell1);
        if(col1 < 0 || col1 >= grid.getWidth()) {
            return -DEFAULT_STEP;
        }
        int row1 = rowOf(cell1);
        if(row1 < 0 || row1 >= grid.getHeight()) {
            return -DEFAULT_STEP;
        }
        int col2 = columnOf(cell2);
        if(col2 < 0 || col2 >= grid.getWidth()) {
            return -DEFAULT_STEP;
        }
        int row2 = rowOf(cell2);
        if(row2 < 0 || row2 >= grid.getHeight()) {
            return -DEFAULT_STEP;
        }
        int dx = col2 - col1;
        if(dx < 0) {
            dx = -dx;
        }
        int dy = row2 - row1;
        if(dy < 0) {
            dy = -dy;
        }
        if(dx < dy) {
            return dy;
        }
        return dx;
    }

    /**
     * Marks the cell with value 0 and schedules its sprite update.
     */
    private void resetCell(PlayerState cell) {
        setValue(cell, 0);
        queueCell(cell);
    }

    private void clearCell(PlayerState cell) {
        clearValue(cell);
        queueCell(cell);
    }

    /**
     * Unmarks every marked cell in the current snapshot; cells outside the snapshot keep their
     * marks.
     */
    private void clearAllValues() {
        ObjectGrid wrapper = grid;
        Poolable it = wrapper.keys();
        while(it.isInUse()) {
            PlayerState cell = (PlayerState) it.getValue();
            if(hasValue(cell)) {
                clearCell(cell);
            }
        }
        it.delete();
    }

    /**
     * Visited flags are cleared once, then a flood fill starts from each position. Because members
     * keep their flags, an already grouped cell never starts a new group. Each widget is added
     * only once. Returns null when no group exists; otherwise the caller deletes the list.
     */
    private PooledArrayList2 collectGroups() {
        clearAllFlags();
        PooledArrayList2 result = PooledArrayList2.obtain();
        for(int y = ZERO_COUNT; y < grid.getHeight(); y++) {
            for(int x = ZERO_COUNT; x < grid.getWidth(); x++) {
                PooledArrayList2 group = findGroup(x, y, null, false, ZERO_COUNT);
                if(group == null) {
                    continue;
                }
                // this controller separates consecutive groups in the result
                if(result.count() > ZERO_COUNT) {
                    result.add(this);
                }
                Poolable it = group.iterator();
                while(it.isInUse()) {
                    Widget widget = (Widget) it.getValue();
                    if(result.contains(widget)) {
                        continue;
                    }
                    result.add(widget);
                }
                it.delete();
                group.delete();
            }
        }
        if(result.isEmpty()) {
            result.delete();
            return null;
        }
        return result;
    }

    // Flood fill from the start cell over neighbours of the same kind, using an explicit stack of (x, y, next direction).
    private PooledArrayList2 findGroup(int startX, int startY, PlayerState seed, boolean strict, int minSize) {
        if(startX < 0 || startY < 0) {
            return null;
        }
        if(seed == null) {
            seed = cellAt(startX, startY);
            if(seed == null) {
                return null;
            }
        }
        if(!seed.isLocked()) {
            return null;
        }
        int value = seed.getMaxLevel();
        boolean hasKind = !(seed instanceof FlyingActor);
        PooledArrayList2 group = PooledArrayList2.obtain();
        if(strict) {
            clearAllFlags();
        }
        boolean restricted = false;
        if(getController().isModeA() || getController().isModeB() || getController().isModeC() || getController().isModeD()) {
            restricted = true;
        }
        PlayerState cellSeed = seed;
        if(hasFlag(cellSeed)) {
            group.delete();
            return null;
        }
        if(restricted) {
            if(cellSeed instanceof MovableObject && ((MovableObject) cellSeed).isFrozen()) {
                group.delete();
                return null;
            }
        }
        group.add(cellSeed);
        setFlag(cellSeed);
        int x = startX;
        int y = startY;
        int dir = 0;
        PooledIntStack stack = PooledIntStack.obtain();
        for(;;) {
            if(dir < 4) {
                int dx = 0;
                int dy = 0;
                switch(dir) {
                    case 0:
                        {
                            dx = 1;
                            dy = 0;
                            break;
                        }
                    case 1:
                        {
                            dx = 0;
                            dy = 1;
                            break;
                        }
                    case 2:
                        {
                            dx = -1;
                            dy = 0;
                            break;
                        }
                    case 3:
                        {
                            dx = 0;
                            dy = -1;
                            break;
                        }
                }
                int nx = x + dx;
                int ny = y + dy;
                PlayerState next = cellAt(nx, ny);
                if(next == null) {
                    ++dir;
                    continue;
                }
                if(next == seed || !next.isLocked()) {
                    ++dir;
                    continue;
                }
                if(restricted && next instanceof MovableObject) {
                    if(((MovableObject) next).isFrozen()) {
                        ++dir;
                        continue;
                    }
                }
                if(!(next instanceof FlyingActor)) {
                    if(!hasKind) {
                        hasKind = true;
                        value = next.getMaxLevel();
                    }
                    else {
                        if(next.getMaxLevel() != value) {
                            ++dir;
                            continue;
                        }
                    }
                }
                if(hasFlag(next)) {
                    ++dir;
                    continue;
                }
                // Saves the current position and the direction to resume, dir + 1, before stepping
                // into the neighbour; popping restores them in reverse order.
                stack.add(x);
                stack.add(y);
                stack.add(dir + DEFAULT_STEP);
                x = nx;
                y = ny;
                PlayerState step = next;
                setFlag(step);
                group.add(step);
                dir = 0;
                continue;
            }
            if(stack.getSize() == ZERO_COUNT) {
                stack.delete();
                int needed;
                if(minSize > ZERO_COUNT) {
                    needed = minSize;
                }
                else {
                    needed = 4;
                }
                // Example: three matching StateActors with minSize 0 fall short of 4, so their
                // flags are cleared and null is returned.
                if(group.count() < needed || !hasKind) {
                    Poolable it = group.iterator();
                    while(it.isInUse()) {
                        PlayerState cell = (PlayerState) it.getValue();
                        clearFlag(cell);
                    }
                    it.delete();
                    group.clear();
                }
                if(group.isEmpty()) {
                    group.delete();
                    return null;
                }
                return group;
            }
            dir = stack.pop();
            y = stack.pop();
            x = stack.pop();
        }
    }

    /**
     * Returns the first marked cell of the current snapshot in key order, or null when none is
     * marked; callers treat it as the cell to move.
     */
    private PlayerState findEmptyCell() {
        PlayerState found = null;
        ObjectGrid wrapper = grid;
        Poolable it = wrapper.keys();
        while(it.isInUse()) {
            PlayerState cell = (PlayerState) it.getValue();
            if(hasValue(cell)) {
                found = cell;
                break;
            }
        }
        it.delete();
        return found;
    }

    public static String describeCell(PlayerState cell) {
        return describe((Widget) cell);
    }

    /**
     * Builds text from a widget's level and screen position, adding its maximum level when it is a
     * StateActor.
     */
    public static String describe(Widget widget) {
        StringBuffer buffer = new StringBuffer();
        if(widget instanceof StateActor) {
            buffer.append(xorDecode(""));
            buffer.append(widget.getMaxLevel());
        }
        else {
            if(widget instanceof FlyingActor) {
                buffer.append(xorDecode(""));
            }
        }
        buffer.append(xorDecode(""));
        buffer.append(widget.getLevel());
        buffer.append(xorDecode(""));
        buffer.append(widget.getScreenX());
        buffer.append(xorDecode(""));
        buffer.append(widget.getScreenY());
        return buffer.toString();
    }

    /**
     * Writes the list's count, then one line per cell with the iterator's getSize() value and
     * describeCell's text.
     */
    public static String describeList(PooledArrayList2 list) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(xorDecode(""));
        buffer.append(list.count());
        buffer.append("\n");
        Poolable it = list.iterator();
        while(it.isInUse()) {
            PlayerState cell = (PlayerState) it.getValue();
            buffer.append(xorDecode(""));
            buffer.append(it.getSize());
            buffer.append(xorDecode(""));
            buffer.append(describeCell(cell));
            buffer.append("\n");
        }
        it.delete();
        return buffer.toString();
    }

    /**
     * Returns to STATE_IDLE, which deactivates the controller, then removes the hover markers and
     * clears every mark.
     */
    public void reset() {
        setState(STATE_IDLE);
        clearCells();
        finishTurn();
    }

    public void restart() {
        reset();
    }

    /**
     * Enters the START state of the first mode the controller reports, which chains straight into
     * its RUN state. With no mode set, the state stays as it was.
     */
    public void startMode() {
        if(getController().isModeA()) {
            setState(STATE_A_START);
        }
        else {
            if(getController().isModeB()) {
                setState(STATE_B_START);
            }
            else {
                if(getController().isModeC()) {
                    setState(STATE_C_START);
                }
                else {
                    if(getController().isModeD()) {
                        setState(STATE_D_START);
                    }
                    else {
                        if(getController().isModeE()) {
                            setState(STATE_E_START);
                        }
                        else {
                            if(getController().isModeF()) {
                                setState(STATE_F_START);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rejects any tile that is not a PooledMenu by throwing a RuntimeException whose message
     * includes the tile.
     */
    protected void loadFrom(BaseTile tile) {
        super.loadFrom(tile);
        if(!(tile instanceof PooledMenu)) {
            throw new RuntimeException(new StringBuffer(xorDecode(""))
                    .append(tile).toString());
        }
        PooledMenu menu = (PooledMenu) tile;
    }

    public void prepare() {
    }

    /**
     * The order each tick is sprite depth, timed transitions, mark cleanup, then deferred
     * resolution, so resolution sees the marks already pruned in this step.
     */
    public void step(int ticks) {
        ownerScene.setSpritesDepth(this, ticks);
        addTicks(ticks);
        clearBelow(ticks);
        checkResolved(ticks);
    }

    public void suspend() {
    }

    /**
     * Refreshes the hover marker for the current cursor.
     */
    public void release() {
        updateHover();
    }

    public void lateUpdate() {
        ownerScene.updateSprites((SpriteOwner) this);
    }

    /**
     * Removes sprites the scene has removed from highlighted, so updateHover and clearCells no
     * longer iterate over them.
     */
    public void onSpriteRemoved(Sprite sprite) {
        highlighted.remove(sprite);
    }

    /**
     * Instances are taken from and returned to the shared pool; delete hands this one back instead
     * of discarding it.
     */
    public static BoardController obtain() {
        return (BoardController) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Resets the per-use flags and allocates the pooled grid and lists that recycle releases.
     */
    public void reuse() {
        super.reuse();
        state = -1;
        active = false;
        highlighted = PooledArrayList2.obtain();
        cursorX = -1;
        cursorY = -1;
        solutionFound = false;
        hasCandidate = false;
        resetPending = false;
        gridBuilt = false;
        grid = ObjectGrid.obtainObjectGrid();
        dirtyCells = PooledArrayList2.obtain();
    }

    /**
     * Releases what reuse allocated. clearCells must run while highlighted still exists, because
     * it deletes the markers held there.
     */
    public void recycle() {
        dirtyCells.delete();
        dirtyCells = null;
        grid.delete();
        grid = null;
        clearCells();
        highlighted.delete();
        highlighted = null;
        bestCandidate = null;
        super.recycle();
    }

    /**
     * Wraps a missing class in NoClassDefFoundError, so the static pool initialiser fails with an
     * unchecked error.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Reverses the XOR masking of embedded strings with a repeating five-value key.
    private static String xorDecode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd;
        if(length <= 1) {
            checkEnd = false;
        }
        else {
            checkEnd = true;
        }
        while(true) {
            if(checkEnd) {
                if(index >= length) {
                    return new String(chars);
                }
                checkEnd = false;
            }
            else {
                char[] target = chars;
                int pos = index;
                while(true) {
                    char ch = target[pos];
                    int key;
                    // The key entry cycles with the character index modulo five, so index 5 reuses
                    // the entry for index 0. The array from toCharArray is changed in place and
                    // returned as a new string.
                    switch(index % 5) {
                        case 0:
                            key = 70;
                            break;
                        case 1:
                            key = 81;
                            break;
                        case 2:
                            key = 44;
                            break;
                        case 3:
                            key = 63;
                            break;
                        default:
                            key = 4;
                            break;
                    }
                    target[pos] = (char)(ch ^ key);
                    index++;
                    if(length != 0) {
                        checkEnd = true;
                        break;
                    }
                    target = chars;
                    pos = length;
                }
            }
        }
    }
}
