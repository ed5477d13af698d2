/*
 * Runs one piece-dropping round on a puzzle board for one of several play kinds, chosen in start
 * from the controller's mode flags and kept in state. Player calls push event codes onto
 * inputQueue. processInput turns them into mode changes, and step runs updateMode, updateLock and
 * updateCursor on every tick. Pieces are created frozen from the command queue in slots, held in
 * the pieces array, and released onto the board once probes with a hidden tester object find room.
 * Kinds 3 and 4 move the held pieces as a chain led by a cursor. Instances are pooled: reuse
 * allocates the pooled collections and recycle resets, frees and nulls them, so most methods only
 * work between those two calls.
 */
package app.effects;

import app.core.Animatable;
import app.core.Node;
import app.core.Suspendable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.Button;
import app.engine.SpriteListener;
import app.engine.data.ButtonData;
import app.grid.TileMap;
import app.model.ActorData;
import app.model.ParticleEffect;
import app.model.SceneNode;
import neat.geometry.Angle;
import neat.geometry.Matrix2;
import neat.geometry.MutableVector2;
import neat.pool.DualMap;
import neat.pool.PooledArrayList;
import neat.pool.PooledArrayList2;
import neat.pool.PooledHashMap;
import neat.pool.PooledInteger;
import neat.pool.PooledIntStack;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class PuzzleScene extends BaseEffect implements SpotNames, Animatable, Suspendable, Updatable, ExtendedListener, SpriteListener {
    /**
     * The KIND_* values are what start stores in state. Many methods also compare against KIND_*
     * and EVENT_NONE as the plain numbers 1 to 6 and 0, so these names are not always about kinds
     * or events.
     */
    private static final int MODE_NONE = 0;
    private static final int KIND_A = 1;
    private static final int KIND_B = 2;
    private static final int KIND_C = 3;
    private static final int KIND_D = 4;
    private static final int KIND_E = 5;
    private static final int KIND_F = 6;
    private static final int EVENT_NONE_ZERO = 0;
    /**
     * Mode values, grouped in hundreds by kind. START drops straight back to mode 0 inside
     * setMode. PLAY spawns pieces, CHECK and END release them and wait for the lock, and WAIT and
     * DROP drive the chain for kinds 3 and 4.
     */
    private static final int STATE_A_START = 100;
    private static final int STATE_A_PLAY = 101;
    private static final int STATE_A_CHECK = 102;
    private static final int STATE_A_END = 103;
    private static final int STATE_B_START = 200;
    private static final int STATE_B_PLAY = 201;
    private static final int STATE_B_CHECK = 202;
    private static final int STATE_B_END = 203;
    private static final int STATE_C_START = 300;
    private static final int STATE_C_PLAY = 301;
    private static final int STATE_C_WAIT = 302;
    private static final int STATE_C_DROP = 303;
    private static final int STATE_C_END = 304;
    private static final int STATE_C_FINISH = 305;
    private static final int STATE_D_START = 400;
    private static final int STATE_D_PLAY = 401;
    private static final int STATE_D_WAIT = 402;
    private static final int STATE_D_DROP = 403;
    private static final int STATE_D_END = 404;
    private static final int STATE_D_FINISH = 405;
    private static final int STATE_E_START = 500;
    private static final int STATE_E_PLAY = 501;
    private static final int STATE_E_CHECK = 502;
    private static final int STATE_E_END = 503;
    /**
     * Bit 1024 marks an event that is followed by one argument in the queue. EVENT_SPECIAL, 1027,
     * has the bit set; EVENT_DROP, 4, does not.
     */
    private static final int FLAG_EXTRA = 1024;
    private static final int EVENT_NONE = 0;
    private static final int EVENT_LEFT = 1;
    private static final int EVENT_RIGHT = 2;
    private static final int EVENT_SPECIAL = 1027;
    private static final int EVENT_DROP = 4;
    private static final int DIR_0 = 0;
    private static final int DIR_1 = 1;
    private static final int DIR_2 = 2;
    private static final int DIR_3 = 3;
    /**
     * A single factory shared by every instance. It is built once for the class that is resolved
     * and cached in cachedClass.
     */
    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(PuzzleScene.cachedClass != null ? PuzzleScene.cachedClass : (cachedClass = loadClass(decryptString(""))));
    /**
     * Holds the kind from 1 to 6 chosen in start, or 0 when idle. Nearly every piece, cursor and
     * hint method branches on it.
     */
    private int state;
    /**
     * Returned by isChanged. updateMode sets it on every active tick and clears it when a release
     * attempt fails; the wait modes copy pendingStep into it.
     */
    private boolean dirty;
    private int stepDelay;
    /**
     * Holds the current STATE_* value, or 0. Mode 0 means waiting for a player event, and only
     * mode 0 and the two DROP modes let processInput take events off the queue.
     */
    private int mode;
    /**
     * Piece limit for the round, read from the controller in beginRound. It also decides whether
     * the column queue gets shuffled.
     */
    private int maxCount;
    /**
     * Round duration from the controller. currentCount starts equal to it and can only be
     * shortened from it by updateDuration.
     */
    private int baseCount;
    private int modeTicks;
    /**
     * First-in, first-out queue of event codes. An event with FLAG_EXTRA is pushed and polled
     * together with its argument.
     */
    private PooledIntStack inputQueue = null;
    private boolean inputLocked;
    private boolean pauseRequested;
    /**
     * Countdown before the kind-2 check mode releases its pieces. The value -1, set by
     * skipToCheck, skips both the countdown and the cap in updateMode.
     */
    private int delayTimer;
    private int currentCount;
    /**
     * Spawn target from the last kind-2 play tick. The value -1 forces the next tick to treat the
     * target as changed.
     */
    private int lastCount;
    private int landX;
    private int landY;
    /**
     * Scratch array of cell indices for findLandingCell. It is reused between calls and replaced
     * only when the play area needs a longer one.
     */
    private int[] order = null;
    /**
     * Cell indices that kind 5 avoids in the first pass of its landing search. Indices are
     * relative to the view's top-left corner.
     */
    private PooledIntStack pendingStack = null;
    /**
     * Peer name of the button made by attachButton. It is the only handle used to look that button
     * up again.
     */
    private TextBuffer viewKey = null;
    private boolean paused;
    private boolean hidden;
    private boolean enabled;
    /**
     * Held pieces by slot index, with null meaning an empty slot. The index is the column for
     * kinds 1 and 2, the position along the chain for kinds 3 and 4, and the spawn point for kind
     * 5.
     */
    private PooledArrayList pieces = null;
    /**
     * Queue of columns still to try for kinds 1 and 2. Columns are relative to the view's left
     * margin.
     */
    private PooledIntStack candidates = null;
    /**
     * Target column for the head of the chain, set by requestColumn and resetCursor.
     */
    private int anchorX;
    /**
     * Requested direction from 0 to 3 for the chain. facing follows it one quarter turn at a time.
     */
    private int rotation;
    /**
     * Chain phase: 1 falls into view, 0 has settled (the signal the wait modes watch for), 2 is
     * steered by the player, and 3 has finished.
     */
    private int phase;
    /**
     * The head position is a grid cell plus pixel offsets scaled by 1000 in subCol and subRow, so
     * movement slower than one pixel per tick still adds up.
     */
    private int cursorCol;
    private int cursorRow;
    private int subCol;
    private int subRow;
    private int facing;
    /**
     * Time left of the current 250 ms turn animation. swayAngle is derived from it.
     */
    private int moveTimer;
    private int swayAngle;
    /**
     * Kind 4 only. Latched when the chain can no longer fall, which starts a 1000 ms grace period
     * in waitTimer.
     */
    private boolean waitLatched;
    private int waitTimer;
    private boolean pendingStep;
    /**
     * Outputs of computeShift: scrollDelta is in pixels and scrollSteps is in columns.
     */
    private int scrollDelta;
    private int scrollSteps;
    private int shiftX;
    /**
     * Cell step chosen by tryTurn that moves the head away from an obstacle during a turn.
     */
    private int stepDx;
    private int shiftY;
    private int stepDy;
    private int rowsPlaced;
    /**
     * Queue of CommandSlot objects. spawnPiece takes the next one each time it creates a piece.
     */
    private PooledArrayList2 slots = null;
    /**
     * Maps a match key to its carried fraction, in thousandths of a piece, from one fillSlots call
     * to the next.
     */
    private PooledHashMap cellLookup = null;
    /**
     * While hintActive is set, updateMode only advances the hint fill. hintExact selects the pass
     * that places only hintKey cells, and scanX and scanY hold the scan position relative to the
     * playfield.
     */
    private boolean hintActive;
    private boolean hintExact;
    private int hintTicks;
    private int scanX;
    private int scanY;
    /**
     * When locked is set, the locked overlay is shown. A positive lockTimer releases the lock
     * automatically.
     */
    private boolean locked;
    private int lockTimer;
    private RenderLayer overlayA = null;
    private RenderLayer overlayB = null;
    private RenderLayer overlayC = null;
    private static Class cachedClass;

    /**
     * Returns the effect to idle: kind and mode go to 0, queues, pieces, hint and excluded cells
     * are cleared, and the button is released. It uses the pooled collections, so it is only valid
     * between reuse and recycle.
     */
    public void reset() {
        inputLocked = false;
        pauseRequested = false;
        state = 0;
        clearExcludedCells();
        resetSlots();
        resetPieces();
        stopHint();
        // resetSlots has just recreated the tester, so it is removed again here. No tester node is
        // left after a reset.
        removeTester();
        dirty = true;
        stepDelay = 1000;
        maxCount = 0;
        baseCount = 0;
        delayTimer = 0;
        currentCount = 0;
        lastCount = 0;
        inputQueue.clear();
        // This reaches mode 0 without running any entry action, because setMode only acts on a
        // change.
        setMode(0);
        deactivate();
    }

    public void stop() {
        reset();
    }

    /**
     * The first mode flag that is set, checked in order A to F, picks the kind. If none is set,
     * the effect stays idle with no overlays or pieces.
     */
    public void start() {
        reset();
        PlayController controller = getController();
        if (controller.isModeA()) {
            state = 1;
        }
        else if (controller.isModeB()) {
            state = 2;
        }
        else if (controller.isModeC()) {
            state = 3;
        }
        else if (controller.isModeD()) {
            state = 4;
        }
        else if (controller.isModeE()) {
            state = 5;
        }
        else if (controller.isModeF()) {
            state = 6;
        }
        else {
            state = 0;
            return;
        }
        // Overlays and the size of the pieces array depend on state, so they are built only after
        // state is set and before beginRound spawns anything.
        createOverlays();
        setupPieces();
        beginRound();
    }

    /**
     * Starts a round: drops leftover commands and pieces, reloads the limits, refills the command
     * queue and may start a hint fill. The kind's START mode falls straight to mode 0 inside
     * setMode, so the round then waits for a player event.
     */
    public void beginRound() {
        discardAll();
        maxCount = getController().getMaxPieces();
        baseCount = getController().getRoundDuration();
        currentCount = baseCount;
        // Forces the first kind-2 play tick to see a changed spawn target and run updateDuration.
        lastCount = -1;
        clearInput();
        clearExcludedCells();
        fillSlots();
        startHint();
        switch (state) {
            case 1:
                setMode(STATE_A_START);
                break;
            case 2:
                setMode(STATE_B_START);
                break;
            case 3:
                setMode(STATE_C_START);
                break;
            case 4:
                setMode(STATE_D_START);
                break;
            case 5:
                setMode(STATE_E_START);
                break;
        }
    }

    /**
     * True only when both the command queue and the pieces array are empty.
     */
    public boolean isExhausted() {
        if (!hasNoSlots()) {
            return false;
        }
        if (!hasNoPieces()) {
            return false;
        }
        return true;
    }

    public void discardAll() {
        clearSlots();
        removePieces();
    }

    /**
     * Queues a left event and tries to handle it at once. If the current mode does not take input,
     * the event stays queued until the next updateMode tick calls processInput again.
     */
    public void onPrimaryInput() {
        if (inputLocked || pauseRequested) {
            return;
        }
        inputQueue.add(EVENT_LEFT);
        processInput();
    }

    public void onSecondaryInput() {
        if (inputLocked || pauseRequested) {
            return;
        }
        inputQueue.add(EVENT_RIGHT);
        processInput();
    }

    /**
     * Works only in kind 2's play mode. It fills up to maxCount pieces at once and sets delayTimer
     * to -1, so the check mode skips its countdown and tries to release on its next tick.
     */
    public boolean skipToCheck() {
        if (inputLocked || pauseRequested) {
            return false;
        }
        switch (mode) {
            case STATE_B_PLAY:
                clearInput();
                spawnPieces(maxCount, maxCount);
                delayTimer = -1;
                setMode(STATE_B_CHECK);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Accepted only in a DROP mode while no hint fill is running. It pushes EVENT_SPECIAL followed
     * by the column, and processInput passes that column to setAnchor.
     */
    public void requestColumn(int arg) {
        if (this.hintActive) {
            return;
        }
        if (inputLocked || pauseRequested) {
            return;
        }
        if ((mode == STATE_C_DROP) || (mode == STATE_D_DROP)) {
            inputQueue.add(EVENT_SPECIAL);
            inputQueue.add(arg);
            processInput();
        }
    }

    /**
     * Queues EVENT_DROP under the same rules as requestColumn. For kinds 3 and 4, processInput
     * turns it into one quarter step of rotate.
     */
    public void requestRotate() {
        if (this.hintActive) {
            return;
        }
        if (inputLocked || pauseRequested) {
            return;
        }
        if ((mode == STATE_C_DROP) || (mode == STATE_D_DROP)) {
            inputQueue.add(EVENT_DROP);
            processInput();
        }
    }

    /**
     * Blocks input and all tick logic until unlockInput or reset clears the flag.
     */
    public void lockInput() {
        inputLocked = true;
    }

    public void unlockInput() {
        inputLocked = false;
    }

    /**
     * Freezes input and mode updates. Only reset clears the flag again.
     */
    public void requestPause() {
        pauseRequested = true;
    }

    private boolean hasQueuedInput() {
        return !inputQueue.isEmpty();
    }

    /**
     * Removes and returns the oldest code, or 0 when the queue is empty. removeRange(0, 1) drops
     * only the head entry.
     */
    private int pollInput() {
        if (!hasQueuedInput()) {
            return EVENT_NONE;
        }
        int arg = inputQueue.get(EVENT_NONE);
        inputQueue.removeRange(EVENT_NONE, KIND_A);
        return arg;
    }

    private void clearInput() {
        inputQueue.clear();
    }

    /**
     * Handles at most one event per call, and only in mode 0 or a DROP mode. Example:
     * requestColumn(5) queues 1027 then 5; since 1027 & 1024 is not zero, 5 is polled as the
     * argument and becomes anchorX for kind 3 or 4. Events the current kind has no case for are
     * consumed and ignored.
     */
    private void processInput() {
        if ((mode != MODE_NONE) && (mode != STATE_C_DROP) && (mode != STATE_D_DROP)) {
            return;
        }
        if (inputLocked || pauseRequested) {
            return;
        }
        int event = pollInput();
        if (event == EVENT_NONE) {
            return;
        }
        // events carrying FLAG_EXTRA are followed by an argument in the queue
        int arg = EVENT_NONE;
        if (((event & FLAG_EXTRA) != EVENT_NONE) && hasQueuedInput()) {
            arg = pollInput();
        }
        switch (state) {
            case KIND_A:
                switch (event) {
                    case EVENT_LEFT:
                        setMode(STATE_A_PLAY);
                        break;
                    case EVENT_RIGHT:
                        setMode(STATE_A_CHECK);
                        break;
                }
                break;
            case KIND_B:
                switch (event) {
                    case EVENT_LEFT:
                        setMode(STATE_B_PLAY);
                        break;
                    case EVENT_RIGHT:
                        setMode(STATE_B_CHECK);
                        break;
                }
                break;
            case KIND_C:
                switch (event) {
                    case EVENT_LEFT:
                        setMode(STATE_C_PLAY);
                        break;
                    case EVENT_RIGHT:
                        setMode(STATE_C_END);
                        break;
                    case EVENT_DROP:
                        rotate();
                        break;
                    case EVENT_SPECIAL:
                        setAnchor(arg);
                        break;
                }
                break;
            case KIND_D:
                switch (event) {
                    case EVENT_LEFT:
                        setMode(STATE_D_PLAY);
                        break;
                    case EVENT_RIGHT:
                        setMode(STATE_D_END);
                        break;
                    case EVENT_DROP:
                        rotate();
                        break;
                    case EVENT_SPECIAL:
                        setAnchor(arg);
                        break;
                }
                break;
            case KIND_E:
                switch (event) {
                    case EVENT_LEFT:
                        setMode(STATE_E_PLAY);
                        break;
                    case EVENT_RIGHT:
                        setMode(STATE_E_CHECK);
                        break;
                }
                break;
        }
    }

    /**
     * Enters newMode and runs its entry action once; a call with the current mode does nothing.
     * modeTicks restarts at 0. START modes recurse straight into mode 0. The PLAY modes of kinds 1
     * to 4 unlock the overlays; kinds 1 and 5 spawn up to maxCount pieces, kinds 3 and 4 spawn
     * two, and kind 2 spawns gradually in updateMode.
     */
    private void setMode(int newMode) {
        if (mode == newMode) {
            return;
        }
        mode = newMode;
        modeTicks = 0;
        getController();
        switch (mode) {
            case STATE_A_START:
                setMode(0);
                break;
            case STATE_A_PLAY:
                unlock();
                spawnPieces(maxCount, maxCount);
                break;
            case STATE_A_CHECK:
                break;
            case STATE_B_START:
                setMode(0);
                break;
            case STATE_B_PLAY:
                unlock();
                break;
            case STATE_B_CHECK:
                // Makes sure a later return to the play mode recomputes its spawn target.
                lastCount = -1;
                break;
            case STATE_C_START:
                setMode(0);
                break;
            case STATE_C_PLAY:
                unlock();
                spawnPieces(2, 2);
                break;
            case STATE_C_WAIT:
                // Duration 0 keeps the lock until C_END or D_END calls unlock, because updateLock
                // only counts down positive timers.
                lock(0);
                break;
            case STATE_C_DROP:
                break;
            case STATE_C_END:
                break;
            case STATE_D_START:
                setMode(0);
                break;
            case STATE_D_PLAY:
                unlock();
                spawnPieces(2, 2);
                break;
            case STATE_D_WAIT:
                lock(0);
                break;
            case STATE_D_DROP:
                break;
            case STATE_D_END:
                break;
            case STATE_E_START:
                setMode(0);
                break;
            case STATE_E_PLAY:
                spawnPieces(maxCount, maxCount);
                break;
            case STATE_E_CHECK:
                break;
            case STATE_E_END:
                break;
        }
    }

    /**
     * Per-tick mode logic. It returns at once while input is locked, a pause was requested or the
     * controller's screen is active, so modeTicks and every timer here stand still. During a hint
     * fill it only advances the hint. Otherwise it adjusts the kind-2 delay, adds elapsed to
     * modeTicks, handles one queued event and runs the current mode's timeout or release step.
     */
    private void updateMode(int elapsed) {
        if (inputLocked || pauseRequested) {
            return;
        }
        Screen blocker = getController().getScreen();
        if ((blocker != null) && blocker.isActive()) {
            return;
        }
        if (this.hintActive) {
            updateHint(elapsed);
            return;
        }
        ParticleEffect data = (ParticleEffect) getHandle();
        PlayController controller = getController();
        int remaining = elapsed;
        // in timed drop mode the check delay is capped by a limit derived from the current duration
        if (controller.isModeB() && (delayTimer >= EVENT_NONE) && (baseCount > EVENT_NONE)) {
            // Example: baseCount 10000 and currentCount 5000 give 100 + 1400 * 5000 / 10000 = 800
            // ms. A delay above 250 counts down. While it stays above 250, remaining becomes 0 so
            // B_CHECK does not subtract the same time again. If it would drop below 250, it is
            // pinned at 250 and B_CHECK subtracts the full elapsed time from there.
            int limit = 100 + 1400 * currentCount / baseCount;
            if (!controller.shouldResetDelay() && (delayTimer <= limit)) {
                if (delayTimer > 250) {
                    delayTimer -= remaining;
                    if (delayTimer < 250) {
                        delayTimer = 250;
                    }
                    else {
                        remaining = 0;
                    }
                }
            }
            else {
                delayTimer = limit;
            }
        }
        // Kept so that a busy controller can undo this tick's advance of modeTicks.
        int previousTicks = modeTicks;
        modeTicks += elapsed;
        dirty = true;
        processInput();
        switch (mode) {
            case STATE_A_PLAY:
                if (modeTicks >= data.playDuration) {
                    setMode(MODE_NONE);
                }
                break;
            // Release is retried on every tick until releasePieces succeeds. Then a 500 ms lock
            // shows the locked overlay, the board is refreshed and the pointer is cancelled; A_END
            // returns to mode 0 when the lock runs out.
            case STATE_A_CHECK:
                if (releasePieces()) {
                    lock(500);
                    setMode(STATE_A_END);
                    BoardController board = controller.getBoard();
                    if (board != null) {
                        board.update();
                    }
                    PointerController pointer = getController().getPointer();
                    if (pointer != null) {
                        pointer.onCancel();
                    }
                }
                else {
                    dirty = false;
                }
                break;
            case STATE_A_END:
                if (!isLocked()) {
                    setMode(MODE_NONE);
                }
                break;
            // Pieces appear gradually. Example: maxCount 4, currentCount 5000 and modeTicks 2000
            // give n = 2000 * 5 / 5000 = 2. Each time n changes to a positive value,
            // updateDuration may shorten currentCount, and modeTicks is scaled by the same ratio,
            // so 2000 of 5000 becomes 1600 of 4000 and the fraction of the round already played
            // stays the same.
            case STATE_B_PLAY:
                if (getController().isBusy()) {
                    modeTicks = previousTicks;
                    break;
                }
                int n = 0;
                if (currentCount <= 0) {
                    n = maxCount;
                }
                else {
                    n = (modeTicks * (maxCount + 1)) / currentCount;
                    if (n > maxCount) {
                        n = maxCount;
                    }
                    if (n != lastCount) {
                        lastCount = n;
                        if (lastCount > 0) {
                            int oldCount = currentCount;
                            updateDuration();
                            if (currentCount < oldCount) {
                                if (oldCount > 0) {
                                    modeTicks = (modeTicks * currentCount) / oldCount;
                                }
                            }
                        }
                    }
                }
                // With budget 1, each tick adds at most one new piece toward the target n.
                if (n > 0) {
                    spawnPieces(KIND_A, n);
                }
                if (modeTicks >= currentCount) {
                    setMode(MODE_NONE);
                }
                break;
            // A busy controller undoes the tick. Otherwise the delay counts down first, and
            // release is tried only once it reaches 0. If release keeps failing, dirty goes false
            // only after checkDuration has passed.
            case STATE_B_CHECK:
                if (getController().isBusy()) {
                    modeTicks = previousTicks;
                    break;
                }
                if (delayTimer >= EVENT_NONE) {
                    delayTimer -= remaining;
                    if (delayTimer > 0) {
                        break;
                    }
                }
                delayTimer = 0;
                if (releasePieces()) {
                    lock(500);
                    setMode(STATE_B_END);
                    BoardController board = controller.getBoard();
                    if (board != null) {
                        board.update();
                    }
                    PointerController pointer = getController().getPointer();
                    if (pointer != null) {
                        pointer.onCancel();
                    }
                }
                else {
                    if (modeTicks >= data.checkDuration) {
                        dirty = false;
                    }
                }
                break;
            case STATE_B_END:
                if (!isLocked()) {
                    setMode(MODE_NONE);
                }
                break;
            // After playDuration the chain enters phase 1, falling into view under updateCursor,
            // and the mode moves to C_WAIT. C_WAIT waits for phase 0, tops the chain up to two
            // pieces and hands control to requestColumn and requestRotate in C_DROP.
            case STATE_C_PLAY:
                if (modeTicks >= data.playDuration) {
                    setPhase(KIND_A);
                    setMode(STATE_C_WAIT);
                }
                break;
            case STATE_C_WAIT:
                if (phase == EVENT_NONE) {
                    setPhase(KIND_B);
                    spawnPieces(KIND_B, KIND_B);
                    setMode(STATE_C_DROP);
                }
                else {
                    dirty = pendingStep;
                }
                break;
            case STATE_C_DROP:
                break;
            // A successful release ends the chain: phase 3 stops cursor movement, the mode returns
            // to 0 (EVENT_NONE is 0) and the overlays unlock. No timed lock is used here, unlike
            // kinds 1, 2 and 5.
            case STATE_C_END:
                if (releasePieces()) {
                    setPhase(KIND_C);
                    setMode(EVENT_NONE);
                    BoardController board = controller.getBoard();
                    if (board != null) {
                        board.update();
                    }
                    unlock();
                }
                else {
                    dirty = false;
                }
                break;
            case STATE_C_FINISH:
                break;
            case STATE_D_PLAY:
                if (modeTicks >= data.playDuration) {
                    setPhase(KIND_A);
                    setMode(STATE_D_WAIT);
                }
                break;
            case STATE_D_WAIT:
                if (phase == EVENT_NONE) {
                    setPhase(KIND_B);
                    spawnPieces(KIND_B, KIND_B);
                    setMode(STATE_D_DROP);
                }
                else {
                    dirty = pendingStep;
                }
                break;
            case STATE_D_DROP:
                break;
            case STATE_D_END:
                if (releasePieces()) {
                    setPhase(KIND_C);
                    setMode(EVENT_NONE);
                    BoardController board = controller.getBoard();
                    if (board != null) {
                        board.update();
                    }
                    unlock();
                }
                else {
                    dirty = false;
                }
                break;
            case STATE_D_FINISH:
                break;
            case STATE_E_PLAY:
                if (modeTicks >= data.playDuration) {
                    setMode(MODE_NONE);
                }
                break;
            case STATE_E_CHECK:
                if (releasePieces()) {
                    lock(500);
                    setMode(STATE_E_END);
                    BoardController board = controller.getBoard();
                    if (board != null) {
                        board.update();
                    }
                    PointerController pointer = getController().getPointer();
                    if (pointer != null) {
                        pointer.onCancel();
                    }
                }
                else {
                    dirty = false;
                }
                break;
            case STATE_E_END:
                if (!isLocked()) {
                    setMode(MODE_NONE);
                }
                break;
        }
    }

    public boolean isChanged() {
        return dirty;
    }

    /**
     * Resets currentCount to baseCount and lowers it when the board measures as nearly full. The
     * locals work out to a=2, b=3, c=2000, d=6, e=14 and f=5. Example: baseCount 8000 and
     * maxExtent 3 give g=1 and a cap of 1 * 6000 / 3 + 2000 = 4000. Since g < 5, the column cap
     * also applies: 10 columns give h=4 and 4 * 6000 / 14 + 2000 = 3714, so currentCount becomes
     * 3714.
     */
    private void updateDuration() {
        currentCount = baseCount;
        BoardController board = getController().getBoard();
        if (board == null) {
            return;
        }
        if (board.measureColumns()) {
            int columns = board.getColumnCount();
            int maxExtent = board.getMaxExtent();
            int a = KIND_B;
            int b = KIND_E - a;
            int c = 2000;
            int d = KIND_F;
            int e = ((b + a) << KIND_B) - d;
            int f = 7 - a;
            int g = maxExtent - a;
            if (g < 0) {
                g = 0;
            }
            if (g < b) {
                int h = ((g * (baseCount - c)) / b) + c;
                if (currentCount > h) {
                    currentCount = h;
                }
            }
            if (g < f) {
                int h = columns - d;
                if (h < 0) {
                    h = 0;
                }
                if (h < e) {
                    int k = ((h * (baseCount - c)) / e) + c;
                    if (currentCount > k) {
                        currentCount = k;
                    }
                }
            }
        }
    }

    /**
     * Probes a grid cell by moving the tester there with tryMoveTo, after converting the cell to
     * pixels with scaleX and scaleY. A true result counts as occupied. The tester is parked again
     * afterwards so it cannot get in the way of later probes. Without a tester node, every cell
     * reports occupied.
     */
    private boolean isFree(int x, int y) {
        MovableObject spot = (MovableObject) ownerScene.getNodeByPeer(TESTER_SPOT);
        if (spot == null) {
            return false;
        }
        TileMap map = ownerScene.getCamera();
        boolean blocked = spot.tryMoveTo(map.scaleX(x), map.scaleY(y), true);
        parkTester();
        return !blocked;
    }

    /**
     * Moves the tester ten cell sizes above and to the left of the origin, outside the board.
     */
    private void parkTester() {
        MovableObject spot = (MovableObject) ownerScene.getNodeByPeer(TESTER_SPOT);
        if (spot != null) {
            TileMap map = ownerScene.getCamera();
            spot.setCell(-10 * map.getCellWidth(), -10 * map.getCellHeight());
        }
    }

    private void removeTester() {
        MovableObject spot = (MovableObject) ownerScene.getNodeByPeer(TESTER_SPOT);
        if (spot != null) {
            ownerScene.removeNode((Node) spot);
        }
    }

    /**
     * Replaces any existing tester with a new entity that copies TESTER_SPOT as its surface and
     * uses this effect's tag plus one, then parks it.
     */
    private void createTester() {
        removeTester();
        ActorData actor = ActorData.obtain();
        actor.surface = TESTER_SPOT.duplicate();
        actor.tag = getTag() + 1;
        ownerScene.createEntity(actor);
        parkTester();
    }

    public boolean isExclusive() {
        return false;
    }

    /**
     * Records a cell to avoid in the next kind-5 landing search; other kinds ignore it. Example:
     * margins 2 and 1 with content width 8 turn cell (5, 3) into 3 + 2 * 8 = 19.
     */
    public void excludeCell(int x, int y) {
        if (state != KIND_E) {
            return;
        }
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            return;
        }
        // cell index relative to the view's top-left corner
        int index = x - view.getMarginLeft() + (y - view.getMarginTop()) * view.getContentWidth();
        pendingStack.add(index);
    }

    public void clearExcludedCells() {
        pendingStack.clear();
    }

    /**
     * Picks a random free cell for a kind-5 piece and stores it in landX and landY; other kinds
     * always get false. Each pass fills order with 0 to area-1, does 2 * area swaps at positions
     * from getTimeOf(area), and takes the first free cell. Pass 0 first overwrites each excluded
     * index with the current last entry and shrinks area, so excluded cells are only tried in pass
     * 1.
     */
    private boolean findLandingCell() {
        if (getController().isPlacementBlocked()) {
            return false;
        }
        if (!getController().isPlacementAllowed()) {
            return false;
        }
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            return false;
        }
        int left = view.getMarginLeft();
        int top = view.getMarginTop();
        int width = view.getContentWidth();
        int height = view.getContentHeight();
        ownerScene.getCamera();
        boolean found = false;
        if (state == KIND_E) {
            int area = width * height;
            if (order == null) {
                order = new int[area];
            }
            else if (order.length < area) {
                order = new int[area];
            }
            // first pass skips excluded cells, second pass tries every cell
            for (int pass = EVENT_NONE; pass < KIND_B; pass++) {
                if (found) {
                    break;
                }
                for (int k = EVENT_NONE; k < area; k++) {
                    order[k] = k;
                }
                int count = area;
                if (pass == EVENT_NONE) {
                    int k = pendingStack.getSize() - KIND_A;
                    while (k >= EVENT_NONE) {
                        int index = pendingStack.get(k);
                        if (index < (area - KIND_A)) {
                            order[index] = order[area - KIND_A];
                        }
                        area--;
                        k--;
                    }
                }
                for (int k = EVENT_NONE; k < (area * 2); k++) {
                    int r1 = ownerScene.getTimeOf(area);
                    int r2 = ownerScene.getTimeOf(area);
                    int tmp = order[r1];
                    order[r1] = order[r2];
                    order[r2] = tmp;
                }
                for (int k = EVENT_NONE; k < area; k++) {
                    int cell = order[k];
                    int x = (cell % width) + left;
                    int y = (cell / width) + top;
                    if (isFree(x, y)) {
                        found = true;
                        landX = x;
                        landY = y;
                        break;
                    }
                }
                // Restores the full area, so pass 1 considers every cell.
                area = count;
            }
        }
        return found;
    }

    private int getLandX() {
        return landX;
    }

    private int getLandY() {
        return landY;
    }

    /**
     * The slot is emptied before the piece goes live, so the next spawn can use it.
     */
    private void releasePieceAt(int slot, int x, int y) {
        ParticleEffect data = (ParticleEffect) getHandle();
        MovableObject piece = (MovableObject) pieces.get(slot);
        if (piece == null) {
            return;
        }
        pieces.removeAt(slot);
        configurePiece(piece, x, y);
    }

    /**
     * Turns a held piece into a live board piece: snapped to the cell, unfrozen, stopped,
     * collidable, enabled and no longer owned by this effect. updateHint also uses it to place
     * pieces directly.
     */
    private void configurePiece(MovableObject piece, int x, int y) {
        piece.setCellSnapped(x, y);
        piece.setFrozen(false);
        piece.setVelocity(EVENT_NONE, EVENT_NONE);
        piece.setCollidable(true);
        piece.clearOwnerIf(this);
        piece.setBlinking(false);
        piece.setEnabled(true);
    }

    /**
     * Returns -1 when idle. Otherwise it is queued commands plus held pieces, so 0 means the round
     * has nothing left to give.
     */
    public int getRemainingCount() {
        if (state == 0) {
            return -1;
        }
        return slots.count() + pieces.count();
    }

    /**
     * Returns the carried fraction for key, in thousandths, or 0 when the key is null or not
     * stored.
     */
    private int getSlotValue(TextBuffer key) {
        if (key == null) {
            return EVENT_NONE;
        }
        PooledInteger value = (PooledInteger) cellLookup.get(key);
        if (value == null) {
            return EVENT_NONE;
        }
        return value.getValue();
    }

    /**
     * For a key already stored, the old value is replaced by amount rather than added to.
     */
    private void addSlotValue(TextBuffer key, int amount) {
        if (key == null) {
            return;
        }
        PooledInteger value = (PooledInteger) cellLookup.get(key);
        if (value == null) {
            value = PooledInteger.obtain(EVENT_NONE);
            cellLookup.remove(key.duplicate(), value);
        }
        value.setValue(amount);
    }

    /**
     * Makes the button described by the next member of buttonRef and stores its name in viewKey.
     * The current paused, hidden and enabled flags are copied onto it. Any earlier button is
     * detached first, and a member that is not ButtonData throws.
     */
    public void attachButton() {
        detachButton();
        ParticleEffect data = (ParticleEffect) getHandle();
        if (data.buttonRef != null) {
            Member member = data.buttonRef.pollNext();
            if (!(member instanceof ButtonData)) {
                throw new RuntimeException(decryptString("") + member);
            }
            viewKey = member.getName().duplicate();
            Button button = (Button) ownerScene.createEntity((ButtonData) member);
            if (button != null) {
                button.addListener(this);
                button.setPressed(paused);
                button.setRepeating(hidden);
                button.setEnabled(enabled);
            }
        }
    }

    /**
     * Unregisters from the button and removes it from the scene, then frees viewKey so no later
     * call finds it.
     */
    public void detachButton() {
        if (viewKey != null) {
            Button button = (Button) ownerScene.getNodeByPeer(viewKey);
            if (button != null) {
                button.removeListener(this);
                ownerScene.removeNode(button);
            }
            viewKey.delete();
            viewKey = null;
        }
    }

    /**
     * Marks the effect as active and shows the button as pressed. Calling it again has no effect.
     */
    public void activate() {
        if (paused) {
            return;
        }
        paused = true;
        if (viewKey != null) {
            Button button = (Button) ownerScene.getNodeByPeer(viewKey);
            if (button != null) {
                button.setPressed(true);
            }
        }
    }

    public void deactivate() {
        if (!paused) {
            return;
        }
        paused = false;
        unhighlight();
        if (viewKey != null) {
            Button button = (Button) ownerScene.getNodeByPeer(viewKey);
            if (button != null) {
                button.setPressed(false);
            }
        }
    }

    /**
     * Only while active and not already highlighted: sets hidden and puts the button into
     * repeating mode. unhighlight undoes it under the same conditions.
     */
    public void highlight() {
        if (!paused) {
            return;
        }
        if (hidden) {
            return;
        }
        hidden = true;
        if (viewKey != null) {
            Button button = (Button) ownerScene.getNodeByPeer(viewKey);
            if (button != null) {
                button.setRepeating(true);
            }
        }
    }

    public void unhighlight() {
        if (!paused) {
            return;
        }
        if (!hidden) {
            return;
        }
        hidden = false;
        if (viewKey != null) {
            Button button = (Button) ownerScene.getNodeByPeer(viewKey);
            if (button != null) {
                button.setRepeating(false);
            }
        }
    }

    /**
     * The value is stored even when no button exists, so attachButton can apply it later.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        if (viewKey != null) {
            Button button = (Button) ownerScene.getNodeByPeer(viewKey);
            if (button != null) {
                button.setEnabled(value);
            }
        }
    }

    private void onButtonEntered() {
        if (!paused) {
            return;
        }
        ParticleEffect p = (ParticleEffect) getHandle();
    }

    /**
     * Sizes the pieces array: three fixed spawn points for kind 5 and one slot per map column for
     * kinds 1 to 4. The chain kinds use only the slots they spawn into. Kind 6 leaves the size as
     * it was.
     */
    private void setupPieces() {
        if (state == 5) {
            pieces.setSize(3);
        }
        else if ((state == KIND_A) || (state == KIND_B) || (state == KIND_C) || (state == 4)) {
            TileMap map = ownerScene.getCamera();
            if (map != null) {
                pieces.setSize(map.getCols());
            }
        }
        candidates.clear();
        resetCursor();
    }

    private void resetPieces() {
        removePieces();
        pieces.setSize(EVENT_NONE);
    }

    private boolean hasNoPieces() {
        return pieces.count() == EVENT_NONE;
    }

    /**
     * Removes each held piece node from the scene and clears its slot, then resets the chain
     * cursor.
     */
    private void removePieces() {
        for (int k = EVENT_NONE; k < pieces.size(); k++) {
            MovableObject piece = (MovableObject) pieces.get(k);
            if (piece != null) {
                pieces.removeAt(k);
                ownerScene.removeNode((Node) piece);
            }
        }
        resetCursor();
    }

    /**
     * Creates the piece for the next queued command in slot and holds it frozen. It returns null
     * when slot is out of range or taken, or when no command is left even after fillSlots. A keyed
     * command makes a variant, or a keyed piece when typeId is -1; otherwise typeId alone decides.
     * The command is deleted even if creation fails, so a failed command is used up.
     */
    private MovableObject spawnPiece(int slot, int x, int y, boolean horizontal) {
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            return null;
        }
        view.getMarginLeft();
        view.getMarginTop();
        view.getContentWidth();
        view.getContentHeight();
        TileMap map = ownerScene.getCamera();
        if ((slot < EVENT_NONE) || (slot >= pieces.size())) {
            return null;
        }
        MovableObject piece = (MovableObject) pieces.get(slot);
        if (piece != null) {
            return null;
        }
        CommandSlot cs = pollSlot();
        if (cs == null) {
            fillSlots();
            cs = pollSlot();
            if (cs == null) {
                return null;
            }
        }
        PlayController controller = getController();
        if (cs.key != null) {
            if (cs.typeId != -1) {
                piece = (MovableObject) controller.createVariant(cs.key, cs.typeId);
            }
            else {
                piece = (MovableObject) controller.createByKey(cs.key);
            }
        }
        else {
            piece = controller.createById(cs.typeId);
        }
        // A command with a column takes over both the slot and x. x is the view's left margin plus
        // that column, converted to pixels unless horizontal is set.
        if (cs.column >= EVENT_NONE) {
            slot = cs.column;
            x = view.getMarginLeft() + slot;
            if (!horizontal) {
                x = map.scaleX(x);
            }
        }
        cs.delete();
        if (piece == null) {
            return null;
        }
        piece.setOwnerListener(this);
        pieces.set(slot, piece);
        if (horizontal) {
            piece.setCellSnapped(x, y);
        }
        else {
            piece.setCell(x, y);
        }
        piece.setFrozen(true);
        // Only the chain kinds hold their pieces as collidable. Other kinds become collidable only
        // on release.
        if ((state == 3) || (state == 4)) {
            piece.setCollidable(true);
        }
        else {
            piece.setCollidable(false);
        }
        piece.setBlinking(false);
        piece.setEnabled(true);
        return piece;
    }

    /**
     * Tops the held pieces up toward limit, spending at most budget successful spawns, and returns
     * how many slots are now filled. limit is capped at the array size, and the method returns at
     * once if that many pieces are already held.
     */
    private int spawnPieces(int budget, int limit) {
        if (limit >= pieces.size()) {
            limit = pieces.size();
        }
        int placed = EVENT_NONE;
        for (int k = EVENT_NONE; k < pieces.size(); k++) {
            if (pieces.get(k) != null) {
                placed++;
            }
        }
        if (placed >= limit) {
            return placed;
        }
        // Kinds 1 and 2 take columns from the front of candidates. A column is used only if its
        // slot is empty and its top-row cell probes free, and a failed column is still removed
        // from the queue. Example: width 6 gives 12 entries and, when shuffled, 36 swaps.
        if ((state == KIND_A) || (state == KIND_B)) {
            ContentScrollView view = getController().getScrollView();
            if (view == null) {
                return placed;
            }
            int left = view.getMarginLeft();
            int top = view.getMarginTop();
            int width = view.getContentWidth();
            view.getContentHeight();
            ownerScene.getCamera();
            boolean rebuilt = false;
            do {
                // refill the column queue once, shuffled unless every column gets a piece
                if (candidates.getSize() == EVENT_NONE) {
                    if (rebuilt) {
                        return placed;
                    }
                    rebuilt = true;
                    int w = width;
                    int twice = w * 2;
                    for (int i = EVENT_NONE; i < twice; i++) {
                        candidates.add(i % w);
                    }
                    if (maxCount < w) {
                        for (int i = EVENT_NONE; i < (twice * 3); i++) {
                            int r1 = ownerScene.getTimeOf(twice);
                            int r2 = ownerScene.getTimeOf(twice);
                            // Equal picks are pushed apart by a positive offset, so the swap is
                            // not wasted.
                            if (r1 == r2) {
                                r2 = (r2 + ownerScene.getTimeOf(twice - KIND_B) + KIND_A) % twice;
                            }
                            int v1 = candidates.get(r1);
                            int v2 = candidates.get(r2);
                            candidates.set(r1, v2);
                            candidates.set(r2, v1);
                        }
                    }
                    if (candidates.getSize() <= 0) {
                        return placed;
                    }
                }
                int column = candidates.get(EVENT_NONE);
                candidates.removeRange(EVENT_NONE, KIND_A);
                if ((pieces.get(column) == null) && isFree(column + left, top)
                        && (spawnPiece(column, column + left, top, true) != null)) {
                    placed++;
                    budget--;
                }
            }
            while ((budget > EVENT_NONE) && (placed < limit));
            return placed;
        }
        // Builds the chain from the head outward: piece k goes to anchorX + dirX(rotation) * k on
        // row dirY(rotation) * k, and building stops at the first occupied cell. Example: anchorX
        // 4 with rotation 0 gives (4, 0) and (5, 0); rotation 1 gives (4, 0) and (4, 1). Any limit
        // other than 2 is refused.
        if ((state == KIND_C) || (state == 4)) {
            if (limit != KIND_B) {
                return placed;
            }
            if (placed == EVENT_NONE) {
                resetCursor();
            }
            do {
                boolean moved = false;
                int slot = placed;
                int px = anchorX + (dirX(rotation) * slot);
                int py = dirY(rotation) * slot;
                if (isFree(px, py)) {
                    MovableObject piece = spawnPiece(slot, px, py, true);
                    if (piece != null) {
                        moved = true;
                        if (placed == EVENT_NONE) {
                            // The head piece is handed to the board to grab. releasePieces ends
                            // that grab on the same slot 0 piece.
                            getController().getBoard().beginGrab(piece);
                        }
                    }
                }
                if (!moved) {
                    break;
                }
                if (++placed >= limit) {
                    break;
                }
                if (--budget <= EVENT_NONE) {
                    break;
                }
            }
            while (true);
            snapCursor();
            return placed;
        }
        // Tries the three spawn points from the handle in order, converted to pixels. A point
        // whose spawn fails is skipped.
        if (state == 5) {
            ParticleEffect data = (ParticleEffect) getHandle();
            int k = EVENT_NONE;
            while (k < pieces.size()) {
                int fx = EVENT_NONE;
                int fy = EVENT_NONE;
                switch (k) {
                    case EVENT_NONE:
                        fx = data.spawnX1;
                        fy = data.spawnY1;
                        break;
                    case KIND_A:
                        fx = data.spawnX2;
                        fy = data.spawnY2;
                        break;
                    case KIND_B:
                        fx = data.spawnX3;
                        fy = data.spawnY3;
                        break;
                }
                int px = getController().toPixelX(fx);
                int py = getController().toPixelY(fy);
                MovableObject piece = spawnPiece(k, px, py, false);
                if (piece == null) {
                    k++;
                    continue;
                }
                placed++;
                budget--;
                if (budget <= EVENT_NONE) {
                    break;
                }
                if (placed >= limit) {
                    break;
                }
                k++;
                continue;
            }
            return placed;
        }
        return placed;
    }

    /**
     * Releases all held pieces or none. For kinds 1 to 4, any held piece at or above the top
     * margin row is probed one row below its screen position, and a blocked probe returns false so
     * the caller retries next tick. On success every piece is unfrozen, stopped, released, removed
     * from its slot and activated.
     */
    private boolean releasePieces() {
        if ((state == KIND_A) || (state == KIND_B) || (state == KIND_C) || (state == 4)) {
            ContentScrollView view = getController().getScrollView();
            if (view == null) {
                return false;
            }
            TileMap map = ownerScene.getCamera();
            map.getCellHeight();
            int limit = map.scaleY(view.getMarginTop());
            if ((state == 3) || (state == 4)) {
                snapCursor();
            }
            boolean ok = true;
            for (int k = EVENT_NONE; k < pieces.size(); k++) {
                MovableObject piece = (MovableObject) pieces.get(k);
                if (piece != null) {
                    if (piece.getCellY() <= limit) {
                        if (!isFree(piece.getScreenX(), piece.getScreenY() + 1)) {
                            ok = false;
                            break;
                        }
                    }
                }
            }
            if (!ok) {
                return false;
            }
            for (int k = EVENT_NONE; k < pieces.size(); k++) {
                MovableObject piece = (MovableObject) pieces.get(k);
                if (piece != null) {
                    piece.setFrozen(false);
                    piece.setVelocity(EVENT_NONE, EVENT_NONE);
                    piece.release();
                    if ((state == 3) || (state == 4)) {
                        if (k == EVENT_NONE) {
                            BoardController board = getController().getBoard();
                            if (board != null) {
                                board.endGrab(piece);
                            }
                        }
                        // Steering pieces get speed (3 - screenY) * 5, so a piece at screen y 1
                        // gets 10.
                        if (piece instanceof SteeringObject) {
                            ((SteeringObject) piece).setSpeed((3 - piece.getScreenY()) * 5);
                        }
                    }
                    else {
                        piece.setCollidable(true);
                    }
                    pieces.removeAt(k);
                    piece.clearOwnerIf(this);
                    piece.activate();
                }
            }
            return true;
        }
        // Each held piece needs its own landing cell. If none is found the method returns false,
        // but pieces already released in this call stay on the board. Excluded cells are cleared
        // only after every piece has landed.
        if (state == 5) {
            for (int k = EVENT_NONE; k < pieces.size(); k++) {
                MovableObject piece = (MovableObject) pieces.get(k);
                if (piece != null) {
                    if (!findLandingCell()) {
                        return false;
                    }
                    releasePieceAt(k, landX, landY);
                }
            }
            clearExcludedCells();
            return true;
        }
        return false;
    }

    /**
     * Chain kinds only. Puts the head one column left of the middle of the view. Example: left
     * margin 2 and width 10 give 2 + 5 - 1 = 6. Without a view, anchorX becomes -1. Direction,
     * phase, offsets and the landing wait are cleared.
     */
    private void resetCursor() {
        if ((state != 3) && (state != 4)) {
            return;
        }
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            anchorX = -1;
        }
        else {
            anchorX = view.getMarginLeft() + (view.getContentWidth() / KIND_B) - KIND_A;
        }
        rotation = EVENT_NONE;
        phase = EVENT_NONE;
        cursorCol = anchorX;
        cursorRow = EVENT_NONE;
        subCol = EVENT_NONE;
        subRow = EVENT_NONE;
        facing = EVENT_NONE;
        waitLatched = false;
        waitTimer = EVENT_NONE;
        pendingStep = false;
    }

    /**
     * Entry actions: phase 1 sets pendingStep so the wait mode reports changes while falling, and
     * phase 2 clears the landing wait. Setting the current phase again does nothing.
     */
    private void setPhase(int newPhase) {
        if (phase == newPhase) {
            return;
        }
        phase = newPhase;
        switch (phase) {
            case KIND_A:
                pendingStep = true;
                break;
            case KIND_B:
                waitLatched = false;
                waitTimer = EVENT_NONE;
                break;
        }
    }

    /**
     * Splits a pixel x into cursorCol and a remainder times 1000. When moving left (dir < 0), a
     * positive remainder is measured from the next column instead. Example: 8 pixels past the
     * column origin gives subCol 8000; with dir < 0 and 16-pixel cells, it gives the next column
     * and -8000. An x outside the map leaves the cursor unchanged.
     */
    private void setCursorX(int x, int dir) {
        TileMap map = ownerScene.getCamera();
        int col = map.columnOfX(x);
        if (col < EVENT_NONE) {
            return;
        }
        int sub = x - map.scaleX(col);
        if ((sub > EVENT_NONE) && (dir < EVENT_NONE)) {
            col++;
            sub -= map.getCellWidth();
        }
        cursorCol = col;
        subCol = sub * 1000;
    }

    /**
     * Same split as setCursorX, for rows and cell height.
     */
    private void setCursorY(int y, int dir) {
        TileMap map = ownerScene.getCamera();
        int row = map.rowOfY(y);
        if (row < EVENT_NONE) {
            return;
        }
        int sub = y - map.scaleY(row);
        if ((sub > EVENT_NONE) && (dir < EVENT_NONE)) {
            row++;
            sub -= map.getCellHeight();
        }
        cursorRow = row;
        subRow = sub * 1000;
    }

    /**
     * The division by 1000 truncates toward zero, so offsets under one pixel do not show.
     */
    private int getCursorX() {
        return ownerScene.getCamera().scaleX(cursorCol) + (subCol / 1000);
    }

    private int getCursorY() {
        return ownerScene.getCamera().scaleY(cursorRow) + (subRow / 1000);
    }

    private int getFacingDx() {
        return dirX(facing);
    }

    private int getFacingDy() {
        return dirY(facing);
    }

    /**
     * Direction codes are 0 for +x, 1 for +y, 2 for -x and 3 for -y. dirX and dirY together give
     * the unit step, and rotate steps through the codes in that order.
     */
    private int dirX(int dir) {
        if (dir == EVENT_NONE) {
            return KIND_A;
        }
        if (dir == KIND_B) {
            return -1;
        }
        return EVENT_NONE;
    }

    private int dirY(int dir) {
        if (dir == KIND_A) {
            return KIND_A;
        }
        if (dir == KIND_C) {
            return -1;
        }
        return EVENT_NONE;
    }

    private void setAnchor(int anchor) {
        if ((state != 3) && (state != 4)) {
            return;
        }
        if (anchor < EVENT_NONE) {
            return;
        }
        anchorX = anchor;
    }

    /**
     * Advances the requested direction 0 to 1 to 2 to 3 and back to 0. updateCursor turns the
     * chain toward it one quarter turn at a time.
     */
    private void rotate() {
        if ((state != 3) && (state != 4)) {
            return;
        }
        rotation++;
        if (rotation >= 4) {
            rotation = EVENT_NONE;
        }
    }

    /**
     * Per-tick chain motion for kinds 3 and 4, frozen while input is locked or a pause was
     * requested. Phase 1 drops the chain into view. Phase 2 eases it toward anchorX, turns it
     * toward rotation and, for kind 4, lets it fall on its own. Phases 0 and 3 do nothing.
     */
    private void updateCursor(int elapsed) {
        if ((state != 3) && (state != 4)) {
            return;
        }
        if (inputLocked || pauseRequested) {
            return;
        }
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            return;
        }
        TileMap map = ownerScene.getCamera();
        view.getMarginLeft();
        int top = view.getMarginTop();
        switch (phase) {
            case KIND_A:
                // subRow climbs from below 0 at one cell height per 251 ms; with 16-pixel cells, a
                // 20 ms tick adds 1274. Each time it reaches 0, the chain steps one row down if
                // canFall allows. Otherwise pendingStep clears and the wait mode stops reporting
                // changes. At row top + 1 the fall stops by entering phase 0.
                if (subRow < EVENT_NONE) {
                    subRow += ((map.getCellHeight() * 1000) * elapsed) / 251;
                }
                if (subRow >= EVENT_NONE) {
                    if (cursorRow >= (top + KIND_A)) {
                        subRow = EVENT_NONE;
                        setPhase(EVENT_NONE);
                        break;
                    }
                    if (canFall()) {
                        pendingStep = true;
                        cursorRow++;
                        subRow -= map.getCellHeight() * 1000;
                    }
                    else {
                        pendingStep = false;
                    }
                }
                layoutPieces();
                break;
            case KIND_B:
                int delta;
                // The gap in pixels to the reachable target column, or to the column origin when
                // the chain cannot slide, is halved at most twice while it is larger than one. A
                // 12-pixel gap becomes 6 and then 3, so the head moves 3 pixels this tick and
                // closes in smoothly.
                if (computeShift(anchorX)) {
                    delta = scrollDelta;
                }
                else {
                    delta = -subCol / 1000;
                }
                if (delta != EVENT_NONE) {
                    int shifts = EVENT_NONE;
                    while ((shifts < KIND_B) && ((delta < -1) || (delta > KIND_A))) {
                        delta >>= 1;
                        shifts++;
                    }
                    setCursorX(getCursorX() + delta, -delta);
                }
                // A turn takes 250 ms. swayAngle falls from 90 to 0 in proportion, so 125 ms left
                // gives 45, and layoutPieces uses it to rotate the chain back.
                if (moveTimer > EVENT_NONE) {
                    moveTimer -= elapsed;
                    if (moveTimer <= EVENT_NONE) {
                        moveTimer = EVENT_NONE;
                        swayAngle = EVENT_NONE;
                    }
                    else {
                        swayAngle = (moveTimer * 90) / 250;
                    }
                }
                // Starts a turn only when none is running. The head's pixel position is kept while
                // its cell moves by the push step, so the difference goes into the offsets and the
                // easing above removes it. A blocked turn cancels the request by setting rotation
                // back to facing.
                if (moveTimer == EVENT_NONE) {
                    if (tryTurn(rotation)) {
                        facing++;
                        if (facing >= 4) {
                            facing = EVENT_NONE;
                        }
                        int px = getCursorX();
                        int py = getCursorY();
                        cursorCol += stepDx;
                        cursorRow += stepDy;
                        subCol = (px - map.scaleX(cursorCol)) * 1000;
                        subRow = (py - map.scaleY(cursorRow)) * 1000;
                        moveTimer = 250;
                        swayAngle = 90;
                    }
                    else {
                        rotation = facing;
                    }
                }
                // A positive row offset, with the head below its row origin, is eased back up in
                // the same halving steps. Negative offsets are left for kind 4's fall.
                int tilt = -subRow / 1000;
                if (tilt < EVENT_NONE) {
                    int shifts = EVENT_NONE;
                    while ((shifts < KIND_B) && ((tilt < -1) || (tilt > KIND_A))) {
                        tilt >>= 1;
                        shifts++;
                    }
                    setCursorY(getCursorY() + tilt, -tilt);
                }
                // Kind 4 falls one cell height per baseCount ms while in mode 0 or D_DROP. When it
                // cannot fall, a 1000 ms grace period starts; becoming free again cancels it. When
                // the grace runs out, the board is told the chain finished and phase 3 begins, and
                // the break skips the final layout.
                if ((state == 4) && ((mode == MODE_NONE) || (mode == STATE_D_DROP))) {
                    if (!waitLatched) {
                        if (subRow < EVENT_NONE) {
                            subRow += ((map.getCellHeight() * 1000) * elapsed) / baseCount;
                        }
                        while (subRow >= EVENT_NONE) {
                            if (!canFall()) {
                                waitLatched = true;
                                waitTimer = 1000;
                                break;
                            }
                            cursorRow++;
                            subRow -= map.getCellHeight() * 1000;
                        }
                    }
                    else if (canFall()) {
                        waitLatched = false;
                        waitTimer = EVENT_NONE;
                    }
                    else if (waitTimer > EVENT_NONE) {
                        waitTimer -= elapsed;
                        if (waitTimer <= EVENT_NONE) {
                            BoardController board = getController().getBoard();
                            if (board != null) {
                                board.onFinish();
                            }
                            setPhase(KIND_C);
                            break;
                        }
                    }
                }
                layoutPieces();
                break;
        }
    }

    /**
     * Moves the head straight onto the reachable target column with no easing, clears turn and
     * wait state, and lays the pieces out. Spawning and release use it so the chain sits on column
     * boundaries.
     */
    private void snapCursor() {
        if ((state != 3) && (state != 4)) {
            return;
        }
        if (computeShift(anchorX)) {
            setCursorX(getCursorX() + scrollDelta, -scrollDelta);
        }
        swayAngle = EVENT_NONE;
        moveTimer = EVENT_NONE;
        waitLatched = false;
        waitTimer = EVENT_NONE;
        layoutPieces();
    }

    /**
     * Places piece k at head + k * step along facing, in pixels, each clamped inside the view's
     * pixel rectangle. With 16-pixel cells facing +x, pieces sit at px, px + 16 and so on. Layout
     * stops at the first empty slot, so the chain must fill from slot 0.
     */
    private void layoutPieces() {
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            return;
        }
        TileMap map = ownerScene.getCamera();
        int minX = map.scaleX(view.getMarginLeft());
        int minY = map.scaleY(view.getMarginTop());
        int maxX = minX + map.scaleX(view.getContentWidth() - 1);
        int maxY = minY + map.scaleY(view.getContentHeight() - 1);
        int px = getCursorX();
        int py = getCursorY();
        int stepX = map.scaleX(getFacingDx());
        int stepY = map.scaleY(getFacingDy());
        // while turning, the chain direction is rotated back by the remaining sway angle
        if (swayAngle != EVENT_NONE) {
            Angle angle = Angle.obtain();
            angle.setAngle(-swayAngle);
            Matrix2 matrix = Matrix2.obtain();
            matrix.setRotation(angle);
            MutableVector2 vec = MutableVector2.obtain();
            vec.set(stepX, stepY);
            vec.transformByMatrix(matrix);
            stepX = (int) vec.getX();
            stepY = (int) vec.getY();
            angle.delete();
            matrix.delete();
            vec.delete();
        }
        for (int k = EVENT_NONE; k < pieces.size(); k++) {
            MovableObject piece = (MovableObject) pieces.get(k);
            if (piece == null) {
                break;
            }
            int x = px + (stepX * k);
            int y = py + (stepY * k);
            if (x < minX) {
                x = minX;
            }
            else if (x > maxX) {
                x = maxX;
            }
            if (y < minY) {
                y = minY;
            }
            else if (y > maxY) {
                y = maxY;
            }
            piece.setCell(x, y);
        }
    }

    /**
     * Works out how far the whole chain can slide toward column slot, which is clamped into the
     * view. Each piece walks cell by cell toward its target until it meets an occupied cell, and
     * delta shrinks to the smallest move any piece made; moves in opposite directions reset it to
     * 0. Example: delta 4, but the second piece only gets from column 4 to 5, so delta becomes 1.
     */
    private boolean computeShift(int slot) {
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            return false;
        }
        int left = view.getMarginLeft();
        view.getMarginTop();
        int width = view.getContentWidth();
        view.getContentHeight();
        TileMap map = ownerScene.getCamera();
        if (slot < left) {
            slot = left;
        }
        else if (slot >= (left + width)) {
            slot = left + width - 1;
        }
        int cursorCol = this.cursorCol;
        int cursorRow = this.cursorRow;
        int delta = slot - cursorCol;
        if (delta != EVENT_NONE) {
            for (int k = EVENT_NONE; k < pieces.size(); k++) {
                MovableObject piece = (MovableObject) pieces.get(k);
                if (piece == null) {
                    break;
                }
                int x = cursorCol + (getFacingDx() * k);
                int y = cursorRow + (getFacingDy() * k);
                int tx = x + delta;
                if (tx < left) {
                    tx = left;
                }
                else if (tx >= (left + width)) {
                    tx = left + width - 1;
                }
                int start = x;
                while (x != tx) {
                    int prev = x;
                    if (x < tx) {
                        x++;
                    }
                    else if (x > tx) {
                        x--;
                    }
                    if (!isFree(x, y)) {
                        x = prev;
                        break;
                    }
                }
                int moved = x - start;
                if (moved != delta) {
                    if ((moved * delta) < EVENT_NONE) {
                        delta = EVENT_NONE;
                    }
                    else if (delta < EVENT_NONE) {
                        if (moved > delta) {
                            delta = moved;
                        }
                    }
                    else if (moved < delta) {
                        delta = moved;
                    }
                }
            }
        }
        // scrollDelta is the pixel distance from the current head x to the origin of the resulting
        // column. It can be non-zero even when delta is 0, which removes a leftover sub-cell
        // offset.
        int cellDelta = map.scaleX(cursorCol + delta) - getCursorX();
        if ((delta == EVENT_NONE) && (cellDelta == EVENT_NONE)) {
            return false;
        }
        scrollDelta = cellDelta;
        scrollSteps = delta;
        return true;
    }

    /**
     * Always tests a single clockwise quarter turn from facing, so reaching a direction may take
     * up to three turns. With at least two held pieces, an out-of-view or occupied cell for the
     * second piece pushes the head one cell the other way. That pushed cell must be inside the
     * view, below its top row, and free. Returns false when no turn is wanted or the push fails.
     */
    private boolean tryTurn(int dir) {
        if (dir == facing) {
            return false;
        }
        int next = facing + 1;
        if (next >= 4) {
            next = EVENT_NONE;
        }
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            return false;
        }
        int left = view.getMarginLeft();
        int top = view.getMarginTop();
        int right = left + view.getContentWidth();
        int bottom = top + view.getContentHeight();
        TileMap map = ownerScene.getCamera();
        int dx = EVENT_NONE;
        int dy = EVENT_NONE;
        int cursorCol = this.cursorCol;
        int cursorRow = this.cursorRow;
        // a blocked turn pushes the head one cell away from the obstacle
        if (pieces.count() >= KIND_B) {
            int fx = dirX(next);
            int fy = dirY(next);
            int nx = cursorCol + fx;
            int ny = cursorRow + fy;
            if (fx != EVENT_NONE) {
                if ((nx < left) || (nx >= right)) {
                    dx = -fx;
                }
                else if (!isFree(nx, ny)) {
                    dx = -fx;
                }
            }
            else if (fy != EVENT_NONE) {
                if ((ny < top) || (ny >= bottom)) {
                    dy = -fy;
                }
                else if (!isFree(nx, ny)) {
                    dy = -fy;
                }
            }
        }
        if ((dx != EVENT_NONE) || (dy != EVENT_NONE)) {
            cursorCol += dx;
            cursorRow += dy;
            if ((cursorCol < left) || (cursorCol >= right)) {
                return false;
            }
            if ((cursorRow < (top + 1)) || (cursorRow >= bottom)) {
                return false;
            }
            if (!isFree(cursorCol, cursorRow)) {
                return false;
            }
        }
        stepDx = dx;
        stepDy = dy;
        shiftX = map.scaleX(cursorCol) - this.cursorCol;
        shiftY = map.scaleY(cursorRow) - this.cursorRow;
        return true;
    }

    /**
     * True when every held piece, moved one row down along the chain, stays above row top + height
     * and lands on a free cell. It is also true with no held pieces, and false without a view.
     */
    private boolean canFall() {
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            return false;
        }
        int top = view.getMarginTop();
        int bottom = view.getContentHeight();
        int cursorCol = this.cursorCol;
        int row = cursorRow + 1;
        for (int k = EVENT_NONE; k < pieces.size(); k++) {
            MovableObject piece = (MovableObject) pieces.get(k);
            if (piece == null) {
                break;
            }
            int x = cursorCol + (getFacingDx() * k);
            int y = row + (getFacingDy() * k);
            if (y >= (top + bottom)) {
                return false;
            }
            if (!isFree(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears queued commands and carried fractions, then recreates the tester that every probe
     * needs.
     */
    private void resetSlots() {
        rowsPlaced = EVENT_NONE;
        slots.clear();
        cellLookup.clear();
        createTester();
    }

    /**
     * Refills the command queue from the round-state layer, which must be a TextSearchLayer or
     * nothing is added. First one typed command is made per eligible node. Then match keys are
     * spread over those commands with fractional carry, the queue is shuffled, and scripted
     * commands from the layer's key list are added last.
     */
    private void fillSlots() {
        createTester();
        TweenedSprite layer = getController().getRoundState();
        if (!(layer instanceof TextSearchLayer)) {
            return;
        }
        TextSearchLayer search = (TextSearchLayer) layer;
        PlayController controller = getController();
        ParticleEffect data = (ParticleEffect) getHandle();
        int limitCount = controller.getTypeCount();
        int max = 100;
        int added = EVENT_NONE;
        // Node passes repeat until 100 typed commands exist. The loop stops after the first pass
        // if no node has a stateIndex inside [0, typeCount).
        do {
            Poolable iter = controller.iterateNodes();
            while (iter.isInUse()) {
                if (added >= max) {
                    break;
                }
                SceneNode node = (SceneNode) iter.getValue();
                if ((node.stateIndex < EVENT_NONE) || (node.stateIndex >= limitCount)) {
                    continue;
                }
                CommandSlot slot = CommandSlot.obtain();
                slot.typeId = node.stateIndex;
                slots.add(slot);
                added++;
            }
            iter.delete();
        }
        while ((added != EVENT_NONE) && (added < max));
        int placedNew = EVENT_NONE;
        DualMap map = search.buildMatches();
        int size = map.size();
        for (int k = EVENT_NONE; k < size; k++) {
            TextBuffer key = (TextBuffer) map.getFirstAt(k);
            PooledInteger value = (PooledInteger) map.getSecondAt(k);
            // Match weights are in thousandths of a piece, plus this key's carry capped at 1000.
            // Example: 2300 plus 400 gives 2700, so count is 2 and whole is 700. If the draw from
            // getTimeOf(1000) is under 700, count becomes 3 and -300 is carried instead.
            int baseValue = value.getValue();
            int extra = getSlotValue(key);
            if (extra > 1000) {
                extra = 1000;
            }
            baseValue += extra;
            // the fractional part carries over to the next round, or is rounded up at random
            int whole = baseValue % 1000;
            int count = baseValue / 1000;
            if (ownerScene.getTimeOf(1000) < whole) {
                count++;
                whole -= 1000;
            }
            addSlotValue(key, whole);
            // Standalone keys get new commands of their own. Other keys are written onto typed
            // commands that have no key yet, starting at a random index and wrapping around once;
            // a key is dropped when none is left, and at most 100 are written per fill.
            if (controller.isStandalone(key)) {
                for (int m = EVENT_NONE; m < count; m++) {
                    CommandSlot slot = CommandSlot.obtain();
                    slot.key = key.duplicate();
                    slots.add(slot);
                }
            }
            else {
                for (int m = EVENT_NONE; m < count; m++) {
                    if (placedNew >= max) {
                        break;
                    }
                    int remainingSlots = slots.count();
                    int idx = ownerScene.getTimeOf(slots.count());
                    while (true) {
                        CommandSlot slot = (CommandSlot) slots.get(idx);
                        if (slot.key == null) {
                            slot.key = key.duplicate();
                            placedNew++;
                            break;
                        }
                        idx++;
                        if (idx >= slots.count()) {
                            idx = EVENT_NONE;
                        }
                        remainingSlots--;
                        if (remainingSlots <= 0) {
                            break;
                        }
                    }
                }
            }
        }
        map.clear();
        map.delete();
        map = null;
        // Shuffles with 3n random swaps, 30 for 10 commands. When both picks are equal, the second
        // is moved forward by a positive offset modulo n.
        int n = slots.count();
        int swaps = n * 3;
        for (int k = EVENT_NONE; k < swaps; k++) {
            int r1 = ownerScene.getTimeOf(n);
            int r2 = ownerScene.getTimeOf(n);
            if (r1 == r2) {
                r2 = (r2 + ownerScene.getTimeOf(n / 2) + 1) % n;
            }
            CommandSlot a = (CommandSlot) slots.get(r1);
            CommandSlot b = (CommandSlot) slots.get(r2);
            slots.set(r1, b);
            slots.set(r2, a);
        }
        // insertAt stays fixed, so each scripted command after the first is inserted ahead of the
        // earlier ones and they end up in reverse order after the shuffled part. Standalone keys
        // get typeId -1 so spawnPiece uses createByKey. The list ends at the first index with
        // neither a type nor a key.
        int insertAt = slots.count();
        int index = EVENT_NONE;
        do {
            int value = search.getKeyIndex(index);
            TextBuffer key = search.getKeyChar(index);
            if ((value == -1) && (key == null)) {
                break;
            }
            CommandSlot slot = CommandSlot.obtain();
            slot.typeId = value;
            if (key != null) {
                if (controller.isStandalone(key)) {
                    slot.typeId = -1;
                }
                slot.key = key.duplicate();
            }
            slot.column = search.getKeyDigit(index);
            if (insertAt >= slots.count()) {
                slots.add(slot);
            }
            else {
                slots.insert(insertAt, slot);
            }
            index++;
        }
        while (true);
    }

    private boolean hasNoSlots() {
        return slots.isEmpty();
    }

    /**
     * Pops and deletes commands until pollSlot returns null.
     */
    public void clearSlots() {
        do {
            CommandSlot slot = pollSlot();
            if (slot == null) {
                break;
            }
            slot.delete();
        }
        while (true);
    }

    private CommandSlot pollSlot() {
        return (CommandSlot) slots.pop();
    }

    private void stopHint() {
        hintActive = false;
    }

    /**
     * Decides whether the round opens with a hint fill. The board builds a mask over the
     * playfield, one row shorter at the top for kinds 1 to 4, and any entry other than -1 cancels
     * the fill. Otherwise the scan starts at column 0 in exact-key mode, on the bottom playfield
     * row for kinds 1 to 4 and the top row for the rest.
     */
    private void startHint() {
        ContentScrollView view = getController().getScrollView();
        if (view == null) {
            return;
        }
        int left = view.getMarginLeft();
        int top = view.getMarginTop();
        int width = view.getContentWidth();
        int height = view.getContentHeight();
        if ((state == KIND_A) || (state == KIND_B) || (state == KIND_C) || (state == KIND_D)) {
            top++;
            height--;
        }
        BoardController board = getController().getBoard();
        if (board != null) {
            PooledIntStack cells = board.buildMask(left, top, width, height);
            if (cells != null) {
                boolean any = false;
                for (int k = EVENT_NONE; k < cells.getSize(); k++) {
                    if (cells.get(k) == -1) {
                        continue;
                    }
                    any = true;
                    break;
                }
                cells.delete();
                if (any) {
                    stopHint();
                    return;
                }
            }
        }
        hintActive = true;
        hintExact = true;
        hintTicks = EVENT_NONE;
        scanX = EVENT_NONE;
        scanY = EVENT_NONE;
        if ((state == KIND_A) || (state == KIND_B) || (state == KIND_C) || (state == KIND_D)) {
            scanY = height - KIND_A;
        }
    }

    /**
     * Runs once every hintInterval ms. The exact pass places every free hintKey cell in a single
     * tick, while the other pass places at most one piece per interval and returns after it. Kinds
     * 1 to 4 scan rows bottom-up and the rest top-down, each left to right. The fill ends,
     * clearing hintActive, when the second pass leaves the area.
     */
    private void updateHint(int elapsed) {
        if (!hintActive) {
            return;
        }
        dirty = true;
        ParticleEffect data = (ParticleEffect) getHandle();
        hintTicks += elapsed;
        if (hintTicks < data.hintInterval) {
            return;
        }
        hintTicks = EVENT_NONE;
        ownerScene.getCamera();
        ContentScrollView view = getController().getScrollView();
        TweenedSprite layer = getController().getRoundState();
        if (!(layer instanceof TextSearchLayer)) {
            hintActive = false;
            return;
        }
        if (view == null) {
            hintActive = false;
            return;
        }
        TextSearchLayer search = (TextSearchLayer) layer;
        int left = view.getMarginLeft();
        int top = view.getMarginTop();
        int width = view.getContentWidth();
        int height = view.getContentHeight();
        if ((state == KIND_A) || (state == KIND_B) || (state == KIND_C) || (state == KIND_D)) {
            top++;
            height--;
        }
        int minX = EVENT_NONE;
        int maxX = width;
        int minY = EVENT_NONE;
        int maxY = height;
        // the first scan only places cells matching the hint key, the second places everything else
        while (true) {
            int cx = this.scanX;
            int cy = this.scanY;
            if ((cx >= minX) && (cx < maxX) && (cy >= minY) && (cy < maxY)) {
                // The scan position advances before the cell is handled, so every continue below
                // moves on to the next cell.
                this.scanX++;
                if (this.scanX >= width) {
                    this.scanX = EVENT_NONE;
                    if ((state == KIND_A) || (state == KIND_B) || (state == KIND_C) || (state == KIND_D)) {
                        this.scanY--;
                    }
                    else {
                        this.scanY++;
                    }
                }
                int value = -1;
                TextBuffer key = null;
                TextBuffer cellKey = search.getCharAt(cx, cy);
                if (hintExact) {
                    if ((cellKey == null) || (!cellKey.equals(data.hintKey))) {
                        continue;
                    }
                    key = cellKey;
                }
                else {
                    value = search.getCharOffset(cx, cy);
                    if ((value == -1) && (cellKey == null)) {
                        continue;
                    }
                    key = cellKey;
                }
                // Scan coordinates are relative to the playfield, so the margins, including the
                // shifted top, are added for the probe and the placement. Occupied cells are
                // skipped.
                if (isFree(cx + left, cy + top)) {
                    MovableObject piece = null;
                    if (key != null) {
                        if (value != -1) {
                            piece = (MovableObject) getController().createVariant(key, value);
                        }
                        else {
                            piece = (MovableObject) getController().createByKey(key);
                        }
                    }
                    else {
                        piece = getController().createById(value);
                    }
                    if (piece == null) {
                        continue;
                    }
                    configurePiece(piece, cx + left, cy + top);
                    if (hintExact) {
                        continue;
                    }
                    return;
                }
                else {
                    continue;
                }
            }
            else {
                if (hintExact) {
                    hintExact = false;
                    this.scanX = EVENT_NONE;
                    if ((state == KIND_A) || (state == KIND_B) || (state == KIND_C) || (state == KIND_D)) {
                        this.scanY = height - 1;
                    }
                    else {
                        this.scanY = EVENT_NONE;
                    }
                    continue;
                }
                hintActive = false;
                return;
            }
        }
    }

    /**
     * Kinds 1 to 4 only. Resolves the locked, unlocked and frame overlays named on the handle;
     * each is optional, but a name that does not resolve throws. The first two show the current
     * lock state, and the frame is always on.
     */
    private void createOverlays() {
        removeOverlays();
        ParticleEffect data = (ParticleEffect) getHandle();
        if ((KIND_A == state) || (KIND_B == state) || (state == KIND_C) || (state == KIND_D)) {
            if (data.lockedOverlay != null) {
                overlayA = ownerScene.resolveOverlay(data.lockedOverlay);
                if (overlayA == null) {
                    throw new RuntimeException(decryptString("") + data.lockedOverlay);
                }
                overlayA.setEnabled(locked);
            }
            if (data.unlockedOverlay != null) {
                overlayB = ownerScene.resolveOverlay(data.unlockedOverlay);
                if (overlayB == null) {
                    throw new RuntimeException(decryptString("") + data.unlockedOverlay);
                }
                overlayB.setEnabled(!locked);
            }
            if (data.frameOverlay != null) {
                overlayC = ownerScene.resolveOverlay(data.frameOverlay);
                if (overlayC == null) {
                    throw new RuntimeException(decryptString("") + data.frameOverlay);
                }
                overlayC.setEnabled(true);
            }
        }
    }

    private void removeOverlays() {
        if (overlayA != null) {
            ownerScene.releaseOverlay(overlayA);
            overlayA = null;
        }
        if (overlayB != null) {
            ownerScene.releaseOverlay(overlayB);
            overlayB = null;
        }
        if (overlayC != null) {
            ownerScene.releaseOverlay(overlayC);
            overlayC = null;
        }
    }

    /**
     * Shows the locked overlay and hides the unlocked one. Duration 0 holds the lock until unlock
     * is called, while a positive duration lets updateLock release it. Locking while already
     * locked keeps the old timer.
     */
    private void lock(int duration) {
        if (locked) {
            return;
        }
        locked = true;
        lockTimer = duration;
        if (overlayA != null) {
            overlayA.setEnabled(true);
        }
        if (overlayB != null) {
            overlayB.setEnabled(false);
        }
    }

    private void unlock() {
        if (!locked) {
            return;
        }
        locked = false;
        if (overlayA != null) {
            overlayA.setEnabled(false);
        }
        if (overlayB != null) {
            overlayB.setEnabled(true);
        }
    }

    private boolean isLocked() {
        return locked;
    }

    /**
     * Counts timed locks down. Example: lock(500) with 16 ms ticks unlocks on the 32nd tick, when
     * 4 - 16 reaches -12.
     */
    private void updateLock(int elapsed) {
        if (locked && (lockTimer > EVENT_NONE)) {
            lockTimer -= elapsed;
            if (lockTimer <= EVENT_NONE) {
                unlock();
            }
        }
    }

    /**
     * Accepts only ParticleEffect tiles; any other tile throws after the base class has loaded it.
     */
    protected void loadFrom(BaseTile tile) {
        super.loadFrom(tile);
        if (!(tile instanceof ParticleEffect)) {
            throw new RuntimeException(decryptString("") + tile);
        }
        ParticleEffect data = (ParticleEffect) tile;
    }

    public void prepare() {
        attachButton();
    }

    /**
     * Tick order: mode logic first, then the lock countdown, then cursor movement. A phase set by
     * updateMode therefore moves the chain in the same tick.
     */
    public void step(int elapsed) {
        updateMode(elapsed);
        updateLock(elapsed);
        updateCursor(elapsed);
    }

    public void suspend() {
    }

    public void release() {
    }

    public void lateUpdate() {
    }

    /**
     * Empties any slot that holds exactly this widget, so a piece the scene reports stops being
     * treated as held.
     */
    public void handle(Widget widget) {
        for (int k = EVENT_NONE; k < pieces.size(); k++) {
            if ((Widget) pieces.get(k) == widget) {
                pieces.removeAt(k);
            }
        }
    }

    public void onEnter(Button button) {
        if (button.getPeer().equals(viewKey)) {
            onButtonEntered();
        }
    }

    public void onExit(Button button) {
    }

    /**
     * When the tracked button reports a change, viewKey is freed, and later button calls no longer
     * find it.
     */
    public void onChange(Button button) {
        if (button.getPeer().equals(viewKey)) {
            viewKey.delete();
            viewKey = null;
        }
    }

    public static PuzzleScene obtain() {
        return (PuzzleScene) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Prepares a pooled instance: fresh pooled collections, kind and mode 0, and the button and
     * lock flags cleared. Every method that touches the queues depends on this having run.
     */
    public void reuse() {
        super.reuse();
        state = 0;
        mode = 0;
        inputQueue = PooledIntStack.obtain();
        cellLookup = PooledHashMap.obtain();
        pendingStack = PooledIntStack.obtain();
        pieces = PooledArrayList.obtain();
        candidates = PooledIntStack.obtain();
        rowsPlaced = EVENT_NONE;
        slots = PooledArrayList2.obtain();
        enabled = false;
        hidden = false;
        paused = false;
        locked = false;
    }

    /**
     * Tears down in dependency order. reset still uses the collections, so they are deleted and
     * nulled only after reset and after overlay and button cleanup, and just before super.recycle.
     */
    public void recycle() {
        reset();
        removeOverlays();
        detachButton();
        inputQueue.delete();
        inputQueue = null;
        candidates.delete();
        candidates = null;
        pendingStack.delete();
        pendingStack = null;
        cellLookup.clear();
        cellLookup.delete();
        cellLookup = null;
        slots.delete();
        slots = null;
        pieces.delete();
        pieces = null;
        super.recycle();
    }

    /**
     * Resolves a class by name and rethrows a missing class as NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e1) {
            throw new NoClassDefFoundError(e1.getMessage());
        }
    }

    private static String decryptString(String s1) {
        char[] cs = s1.toCharArray();
        int length = cs.length;
        int index = 0;
        // XOR each character with a five-value repeating key
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 99;
                    break;
            }
            cs[index] = (char) (cs[index] ^ key);
            index++;
        }
        while (index < length);
        return new String(cs);
    }
}
