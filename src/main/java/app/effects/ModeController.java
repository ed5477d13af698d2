/*
 * Drives a pooled, animated scene element through a numeric state machine, choosing which sprite
 * renderer to show and which frame to display on each time step. step passes elapsed time first to
 * tick and then to advanceState. Once per 1000 accumulated units, tick refreshes the left/right
 * marker flags from the scene's SteeringObject nodes and may raise a cooldown. advanceState moves
 * the frames and asks chooseState for the highest-priority next state, steered by the mode flags
 * from activate, enterEngaged, enterLocked and enterSpecial, latched left/right presses and the
 * pointer-hit flag. setState swaps the renderer for the new state, and reuse and recycle reset
 * state and hand the renderer back to the scene.
 */
package app.effects;

import app.core.Animatable;
import app.core.KeyHandler;
import app.core.Node;
import app.core.TouchHandler;
import app.core.event.BaseTile;
import app.model.ModeData;
import neat.pool.Poolable;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;
import neat.system.applet.PooledMouseEventA;
import neat.system.applet.PooledMouseEventB;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.graphics.renderer.RenderLayer;

public class ModeController extends BaseEffect implements Animatable, TouchHandler, KeyHandler {
    /**
     * State codes are grouped in bands of ten, and chooseState and tick test bands with ranges
     * such as 30..39 or 70..79 rather than single codes, so a new state must sit inside the band
     * of its mode; the band 30..39 also takes in STATE_HOLD_START's value.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_IDLE = 10;
    private static final int STATE_WAIT = 11;
    private static final int STATE_PAUSE = 12;
    private static final int STATE_ALERT = 19;
    private static final int STATE_SEARCH = 20;
    private static final int STATE_ATTACK_START = 30;
    private static final int STATE_ATTACK_AIM = 31;
    private static final int STATE_ATTACK_FIRE = 32;
    private static final int STATE_ATTACK_RECOVER = 33;
    private static final int STATE_ATTACK_END = 34;
    private static final int STATE_HOLD_START = 39;
    private static final int STATE_HOLD = 40;
    private static final int STATE_HOLD_END = 41;
    private static final int STATE_SWEEP_START = 49;
    private static final int STATE_SWEEP = 50;
    private static final int STATE_SWEEP_END = 51;
    private static final int STATE_RETREAT_START = 59;
    private static final int STATE_RETREAT = 60;
    private static final int STATE_RETREAT_TURN = 61;
    private static final int STATE_RETREAT_END = 62;
    private static final int STATE_SPECIAL_START = 69;
    private static final int STATE_SPECIAL = 70;
    private static final int STATE_SPECIAL_CHARGE = 71;
    private static final int STATE_SPECIAL_END = 72;
    private static final int STATE_FINAL = 79;

    /**
     * Pool behind obtain and delete; selfClass is filled on first use through classForName, so the
     * class is looked up once.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ModeController.selfClass != null ? ModeController.selfClass : (selfClass = classForName(unscramble(""))));
    /**
     * Set only by activate; while false, chooseState skips every mode rule and only chooses
     * between SEARCH and IDLE.
     */
    private boolean active; // default false
    private boolean holdActive; // default false
    private boolean engaged; // default false
    private boolean locked; // default false
    private boolean specialActive; // default false
    /**
     * Latched by pressLeft/pressRight and cleared by the consume methods, so several presses
     * between steps count as one.
     */
    private boolean leftPending; // default false
    private boolean rightPending; // default false
    /**
     * Whether the last refreshMarkers saw a drawable, unfrozen SteeringObject of kind 1 or kind 2;
     * either flag sends chooseState toward retreat and discards presses.
     */
    private boolean leftFlag; // default false
    private boolean rightFlag; // default false
    /**
     * Time gathered by tick toward the next 1000-unit check.
     */
    private int tickAccum; // default 0
    /**
     * Raised by tick at most once until clearFlags runs; while set and no marker flag is up,
     * chooseState treats it like locked and enters the attack chain.
     */
    private boolean cooldown; // default false
    private int state; // default 0
    /**
     * Time since the last state change; setState zeroes it, advanceState adds to it, and
     * SPECIAL_END rewinds it.
     */
    private int stateTime; // default 0
    /**
     * How long IDLE lasts before WAIT, fixed when IDLE is entered.
     */
    private int idleDuration; // default 0
    /**
     * Counts frame-2 arrivals in ATTACK_FIRE; the ninth ends the fire phase.
     */
    private int shotCount; // default 0
    /**
     * The renderer is the overlay resolved for currentSprite; loadRenderer compares requests by
     * identity to avoid resolving again, and releaseRenderer clears both together.
     */
    private RenderLayer renderer = null;
    private TaskRequest currentSprite = null;
    /**
     * Engaged time since the last sweep; setState does not clear it, so it keeps growing across
     * states, and a sweep needs 1000 units of it.
     */
    private int sweepTime; // default 0
    /**
     * Result of the last pointer hit test, read by chooseState to pick SEARCH.
     */
    private boolean inside; // default false
    private static Class selfClass;

    /**
     * setState(10) does nothing if the state is already 10; reuse sets the state to 0 so that a
     * recycled instance reloads the idle sprite here.
     */
    public void resetToIdle() {
        this.active = false;
        this.clearFlags();
        this.setState(10);
    }

    /**
     * Clears every mode flag, both latched presses, the marker flags, the tick accumulator and
     * cooldown, so each enter method starts from one mode with no leftover input.
     */
    private void clearFlags() {
        this.holdActive = false;
        this.engaged = false;
        this.locked = false;
        this.specialActive = false;
        this.leftPending = false;
        this.rightPending = false;
        this.leftFlag = false;
        this.rightFlag = false;
        this.tickAccum = 0;
        this.cooldown = false;
    }

    public void activate() {
        // resetToIdle clears active, so active has to be set after it.
        this.resetToIdle();
        this.active = true;
    }

    /**
     * holdActive gives HOLD top priority in chooseState; engaged enables tick's marker refresh and
     * cooldown and the sweep rule, and it stays set after HOLD_END clears holdActive.
     */
    public void enterEngaged() {
        this.clearFlags();
        this.holdActive = true;
        this.engaged = true;
    }

    /**
     * locked makes chooseState enter the attack chain and lets ATTACK_AIM move on to FIRE;
     * ATTACK_RECOVER clears it after 3000 units.
     */
    public void enterLocked() {
        this.clearFlags();
        this.locked = true;
    }

    /**
     * specialActive outranks every chooseState rule except hold.
     */
    public void enterSpecial() {
        this.clearFlags();
        this.specialActive = true;
    }

    /**
     * The argument is ignored; the press is only latched until chooseState consumes it.
     */
    public void pressLeft(int unused) {
        this.leftPending = true;
    }

    /**
     * Test-and-clear: returns true once per latched press and clears the latch, so the same press
     * is never used twice.
     */
    private boolean consumeLeft() {
        boolean temp;
        if (!this.leftPending) {
            temp = false;
        }
        else {
            this.leftPending = false;
            temp = true;
        }
        return temp;
    }

    public void pressRight(int unused) {
        this.rightPending = true;
    }

    private boolean consumeRight() {
        boolean temp;
        if (!this.rightPending) {
            temp = false;
        }
        else {
            this.rightPending = false;
            temp = true;
        }
        return temp;
    }

    /**
     * Releasing a key has no effect; presses are latched on press only.
     */
    public void releaseKey(int unused) {
    }

    /**
     * Time is summed until it reaches 1000, then the sum is reset to 0 and any surplus is dropped:
     * 950 plus 70 gives 1020, the check runs, and the next check needs a full 1000 again.
     */
    private void tick(int accumulate) {
        this.tickAccum += accumulate;
        if (this.tickAccum < 1000) {
            return;
        }
        else {
            this.tickAccum = 0;
            if (this.engaged) {
                // Passes true when the controller is not paused, which lets refreshMarkers only
                // clear flags; while paused the flags follow what is found.
                this.refreshMarkers(!this.getController().isPaused());
                if (!this.cooldown) {
                    if (this.engaged) {
                        int field1 = this.getController().getFrame();
                        // The attack band counts as busy, so no new cooldown is raised while an
                        // attack runs.
                        boolean field2 = this.state >= 30 && this.state <= 39;
                        // The cooldown fires only for controller frames 80..99: frame 85 outside
                        // an attack raises it, while frame 100 does not.
                        if (field1 < 80 || field1 >= 100 || field2) {
                        }
                        else {
                            // Setting cooldown first makes this one-shot until clearFlags runs;
                            // overlay s is shown, and effect t is skipped while locked.
                            this.cooldown = true; // field of class 'app/effects/ModeController', field 'cooldown'
                            ModeData modeData = (ModeData) this.getHandle();
                            if (modeData.s != null) {
                                this.getController().showOverlay(modeData.s);
                            }
                            if (modeData.t != null && !this.locked) {
                                this.getController().showEffect(0, modeData.t, modeData.u, modeData.v, 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans the scene's node chain for drawable, unfrozen SteeringObject nodes of kind 1 (left) or
     * kind 2 (right); other kinds are ignored.
     */
    private void refreshMarkers(boolean reset) {
        boolean hasLeft = false;
        boolean hasRight = false;

        Poolable chain = ownerScene.nodeIterator();
        while (chain.isInUse()) {
            Node node = (Node) chain.getValue();
            if (node instanceof SteeringObject) {
                SteeringObject steering = (SteeringObject) node;
                int kind = steering.getKind();
                if (kind >= 1 && kind <= 2 && steering.isDrawable() && !steering.isFrozen()) {
                    if (kind == 1) {
                        hasLeft = true;
                    }
                    else {
                        if (kind == 2) {
                            hasRight = true;
                        }
                    }
                }
            }
        }

        chain.delete();
        boolean wasLeft = this.leftFlag;
        boolean wasRight = this.rightFlag;
        // With reset true, this call can only clear a flag, never raise it; with reset false, each
        // flag follows what was found. Example: leftFlag false, a kind-1 node present and reset
        // true leaves leftFlag false.
        if (!reset || !hasLeft) {
            this.leftFlag = hasLeft;
        }
        if (!reset || !hasRight) {
            this.rightFlag = hasRight;
        }

        // Only a rising edge shows an overlay, and at most one per call: q for a newly set left
        // flag, otherwise r for a newly set right flag.
        ModeData data = (ModeData) this.getHandle();
        if (data.q != null && !wasLeft && this.leftFlag) {
            this.getController().showOverlay(data.q);
        }
        else {
            if (data.r != null && !wasRight && this.rightFlag) {
                this.getController().showOverlay(data.r);
            }
        }
    }

    /**
     * A null request leaves the current renderer in place. The same request as currentSprite keeps
     * the renderer and only rewinds it; a different request releases the old overlay, resolves the
     * new one from the scene, and throws if none comes back.
     */
    private void loadRenderer(TaskRequest request) {
        if (request == null) {
            return;
        }
        if (this.currentSprite != request) {
            this.releaseRenderer();
            this.renderer = ownerScene.resolveOverlay(request);
            if (this.renderer == null) {
                throw new RuntimeException(unscramble("") + request);
            }
            else {
                this.renderer.setEnabled(true);
                this.currentSprite = request; // field of class 'app/effects/ModeController', field 'currentSprite'
            }
        }
        // The rewind to frame 0 happens on every call, so callers that want another frame, like
        // setState, set it afterwards.
        if (this.renderer.getFrameCount() > 0) {
            this.renderer.setFrame(0);
        }
    }

    /**
     * Clearing currentSprite as well forces the next loadRenderer to resolve again, even for the
     * same request.
     */
    private void releaseRenderer() {
        if (this.renderer != null) {
            ownerScene.releaseOverlay(this.renderer);
            this.renderer = null;
        }
        this.currentSprite = null;
    }

    /**
     * Picks the next state by fixed priority and returns true only when setState changed it. When
     * active, the order is hold, special, attack (locked, or cooldown with no marker flag), end of
     * fire, sweep, then retreat. After that, or when not active, a pointer hit picks SEARCH and
     * anything else falls back to IDLE. Each rule returns false instead of restarting when the
     * state is already in its band.
     */
    private boolean chooseState() {
        if (this.active) {
            // At most one press is consumed per call, the right one first; a left press stays
            // latched for a later call.
            boolean pressed = this.consumeRight();
            if (pressed) {
            }
            else {
                pressed = this.consumeLeft();
            }

            boolean hasFlag = false;
            if (!(!this.leftFlag && !this.rightFlag)) {
                hasFlag = true;
            }
            // A raised marker flag discards the press even though it was already consumed.
            if (hasFlag) {
                pressed = false;
            }
            if (this.holdActive) {
                // holdActive is true here, so this only tests for already being in the 40..49
                // band; the later rules use the same pattern.
                if (this.holdActive == (this.state >= 40 && this.state <= 49)) {
                    return false;
                }
                return this.setState(40);
            }

            boolean inSpecial = this.state >= 70 && this.state <= 79;
            if (this.specialActive) {
                if (this.specialActive == inSpecial) {
                    return false;
                }
                return this.setState(70);
            }

            // Locked state
            boolean inAttack;
            inAttack = this.state >= 30 && this.state <= 39;
            boolean lockReady = this.locked;
            if (!lockReady) {
                // A marker flag stops the cooldown from starting an attack, but not an explicit
                // lock.
                if (hasFlag) {
                }
                else {
                    lockReady = this.cooldown;
                }
            }
            if (lockReady) {
                if (lockReady == inAttack) {
                    return false;
                }
                return this.setState(30);
            }

            // In FIRE with neither lock nor cooldown holding the attack, the chain ends through
            // ATTACK_END.
            if (this.state == 32) {
                return this.setState(34);
            }
            // sweepTime grows toward a sweep only while engaged; leaving engaged resets it.
            // Example: after 1200 engaged units, a right press enters SWEEP unless a marker flag
            // is up.
            if (!this.engaged) {
                this.sweepTime = 0;
            }
            else {
                if (this.sweepTime >= 1000) {
                    boolean inSweep = this.state >= 50 && this.state <= 59;
                    if (pressed) {
                        if (pressed == inSweep) {
                            return false;
                        }
                        return this.setState(50);
                    }
                }
            }

            boolean inRetreat = this.state >= 60 && this.state <= 69;
            if (hasFlag) {
                if (hasFlag == inRetreat) {
                    return false;
                }
                return this.setState(60);
            }
        }

        // Reached when not active or when no active rule applied; a hit on the renderer wins over
        // idle.
        boolean inSearch = this.state == 20;
        if (this.inside) {
            if (this.inside == inSearch) {
                return false;
            }
            return this.setState(20);
        }

        // Any state in 10..19 already counts as idle, so WAIT is not pulled back to IDLE here.
        boolean modeInRange = this.state >= 10 && this.state <= 19;
        if (modeInRange) {
            return false;
        }
        return this.setState(10);
    }

    /**
     * Returns false with no side effects when the state is unchanged. Otherwise it zeroes
     * stateTime and shotCount, records the old renderer's frame count and current frame, loads the
     * sprite for the new state and sets a starting frame. Codes with no case keep the current
     * renderer and get frame 0.
     */
    private boolean setState(int next) {
        if (next == this.state) {
            return false;
        }
        else {
            int prevState = this.state;
            this.state = next;

            ModeData modeData = (ModeData) this.getHandle();
            this.stateTime = 0;
            this.shotCount = 0;
            // frameCount holds the old frame index and gotFrame the old frame count; both are read
            // before loadRenderer can swap the renderer.
            int frameCount = 0;
            int gotFrame = 0;
            if (this.renderer != null) { // field of class 'app/effects/ModeController', field 'renderer'
                gotFrame = this.renderer.getFrameCount();
                if (gotFrame > 0) {
                    frameCount = this.renderer.getFrame();
                }
            }

            int newFrame = 0;
            switch (this.state) { // field of class 'app/effects/ModeController', field 'state'
                case STATE_WAIT:
                    this.loadRenderer(modeData.i);
                    newFrame = 1;
                    break;
                case STATE_IDLE:
                    this.loadRenderer(modeData.i);
                    // IDLE lasts for the scene's getTimeOf(6500) value plus 1000 units, measured
                    // against stateTime in advanceState.
                    this.idleDuration = ownerScene.getTimeOf(6500) + 1000; // field of class 'app/effects/ModeController', field 'idleDuration'
                    break;
                case STATE_PAUSE:
                    this.loadRenderer(modeData.i);
                    break;
                case STATE_SEARCH:
                    // When the controller is not busy, SEARCH and the attack states use sprite p
                    // from frame 0. When busy they start on frame 2, with sprite m for SEARCH,
                    // ATTACK_START and ATTACK_END and p for the others.
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.p);
                    }
                    else {
                        this.loadRenderer(modeData.m);
                        newFrame = 2;
                    }
                    break;
                case STATE_ATTACK_START:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.p);
                    }
                    else {
                        this.loadRenderer(modeData.m);
                        newFrame = 2;
                    }
                    break;
                case STATE_ATTACK_AIM:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.p);
                    }
                    else {
                        this.loadRenderer(modeData.p);
                        newFrame = 2;
                    }
                    break;
                case STATE_ATTACK_FIRE:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.p);
                    }
                    else {
                        this.loadRenderer(modeData.p);
                        newFrame = 2;
                    }
                    break;
                case STATE_ATTACK_RECOVER:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.p);
                    }
                    else {
                        this.loadRenderer(modeData.p);
                        newFrame = 2;
                    }
                    break;
                case STATE_ATTACK_END:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.p);
                    }
                    else {
                        this.loadRenderer(modeData.m);
                        newFrame = 2;
                    }
                    break;
                case STATE_HOLD:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.i);
                    }
                    else {
                        this.loadRenderer(modeData.o);
                    }
                    break;
                case STATE_HOLD_END:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.i);
                    }
                    else {
                        // While busy, the old frame index is carried over, so with sprite o kept
                        // the reverse animation starts where HOLD stopped; SWEEP_END does the
                        // same.
                        this.loadRenderer(modeData.o);
                        newFrame = frameCount;
                    }
                    break;
                case STATE_SWEEP:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.i);
                    }
                    else {
                        this.loadRenderer(modeData.o);
                    }
                    break;
                case STATE_SWEEP_END:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.i);
                    }
                    else {
                        this.loadRenderer(modeData.o);
                        newFrame = frameCount;
                    }
                    break;
                case STATE_RETREAT:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.i);
                    }
                    else {
                        this.loadRenderer(modeData.n);
                    }
                    break;
                case STATE_RETREAT_TURN:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.i);
                    }
                    else {
                        this.loadRenderer(modeData.n);
                    }
                    break;
                case STATE_RETREAT_END:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.i);
                    }
                    else {
                        this.loadRenderer(modeData.n);
                    }
                    break;
                case STATE_SPECIAL:
                    this.loadRenderer(modeData.l);
                    break;
                case STATE_SPECIAL_CHARGE:
                    if (!getController().isBusy()) {
                        this.loadRenderer(modeData.l);
                    }
                    else {
                        this.loadRenderer(modeData.j);
                    }
                    break;
                case STATE_SPECIAL_END:
                    this.loadRenderer(modeData.l);
                    break;
                default:
                    break;
            }

            // The bound is the old renderer's frame count, and a start frame above it falls back
            // to 0; with no earlier renderer frames, only loadRenderer's rewind applies.
            if (this.renderer != null && gotFrame > 0) {
                if (newFrame > gotFrame) {
                    newFrame = 0;
                }
                this.renderer.setFrame(newFrame);
            }
            return true;
        }
    }

    /**
     * Adds the elapsed time to stateTime and sweepTime, then runs the current state's timer or
     * frame animation. A branch that returns early skips the frame write at the end, which matters
     * after chooseState or setState has already set the new state's frame.
     */
    private boolean advanceState(int accumulate) {
        ModeData modeData = (ModeData) this.getHandle();
        this.stateTime += accumulate;

        int gotFrames = 0;
        int frameIndex = 0;

        if (this.renderer != null) {
            gotFrames = this.renderer.getFrameCount();
            if (gotFrames > 0) {
                frameIndex = this.renderer.getFrame();
            }
        }
        int newFrame = frameIndex;

        this.sweepTime += accumulate;

        switch (this.state) {
            case STATE_IDLE:
                // IDLE waits 500 units before chooseState may interrupt it, then moves to WAIT
                // once idleDuration is reached.
                if (this.stateTime >= 500 && this.chooseState()) {
                    return true;
                }
                if (this.stateTime >= this.idleDuration) {
                    return this.setState(11);
                }
                break;
            case STATE_WAIT:
                if (this.chooseState()) {
                    return true;
                }
                if (this.stateTime >= 200) {
                    return this.setState(10);
                }
                break;
            case STATE_PAUSE:
                if (this.stateTime >= 250) {
                    return this.setState(10);
                }
                break;
            case STATE_SEARCH:
                // When not busy, the frame is left alone and the step reports true whatever
                // chooseState returns.
                if (!getController().isBusy()) {
                    if (this.chooseState()) {
                        return true;
                    }
                    return true;
                }
                else {
                    // ping-pong through the frames: forward, then back
                    int range = gotFrames;
                    // Ping-pong: with range 5 the cycle is 8, and stateTime 0,100,...,800 gives
                    // frames 2,3,4,3,2,1,0,1,2. Values at or past range fold back as
                    // range-2-(n-range).
                    int cycle = range + (range - 2);
                    newFrame = (this.stateTime / 100 + 2) % cycle;
                    if (newFrame >= range) {
                        newFrame = range - 2 - (newFrame - range);
                    }
                    // chooseState is tried only when the animation leaves frame 2 or after 10000
                    // units, and never before 500.
                    if ((frameIndex == 2 && newFrame != 2) || this.stateTime >= 10000) {
                        if (this.stateTime >= 500) {
                            if (this.chooseState()) {
                                return true;
                            }
                        }
                    }
                }
                break;
            case STATE_ATTACK_START:
                if (this.chooseState()) {
                    return true;
                }
                // ATTACK_START moves to AIM after 100 units; AIM moves to FIRE only after 100
                // units and while locked.
                if (this.stateTime >= 100) {
                    return this.setState(31);
                }
                break;
            case STATE_ATTACK_AIM:
                if (this.chooseState()) {
                    return true;
                }
                if (this.stateTime >= 100 && this.locked) {
                    return this.setState(32);
                }
                break;
            case STATE_ATTACK_FIRE:
                // FIRE ends in RECOVER as soon as the controller is not busy.
                if (!getController().isBusy()) {
                    return this.setState(33);
                }
                else {
                    boolean advance = false;
                    if (this.locked) {
                        // Same ping-pong as SEARCH. A shot is counted when the frame arrives at 2
                        // from another frame, and on every step once stateTime reaches 10000; the
                        // ninth shot ends the phase.
                        int sequence = gotFrames;
                        sequence += sequence - 2;
                        int offset = this.stateTime / 100 + 2;
                        newFrame = offset % sequence;
                        if (newFrame >= gotFrames) {
                            newFrame = gotFrames - 2 - (newFrame - gotFrames);
                        }
                        if ((frameIndex == 2 || newFrame != 2) && this.stateTime < 10000) {
                        }
                        else {
                            if (++this.shotCount >= 9) { // field of class 'app/effects/ModeController', field 'shotCount'
                                return this.setState(33);
                            }
                            advance = true;
                        }
                    }
                    else {
                        // Without a lock, each busy step asks chooseState, which ends the attack
                        // once neither lock nor cooldown holds it.
                        advance = true;
                    }
                    if (advance) {
                        if (this.chooseState()) {
                            return true;
                        }
                    }
                }
                break;
            case STATE_ATTACK_RECOVER:
                if (this.chooseState()) {
                    return true;
                }
                // The lock is dropped first so that chooseState does not re-enter the attack chain
                // on the lock alone.
                if (this.stateTime >= 3000) {
                    this.locked = false;
                    return this.setState(34);
                }
                break;
            case STATE_ATTACK_END:
                if (this.stateTime >= 50) {
                    return this.setState(10);
                }
                break;
            case STATE_HOLD:
                if (!getController().isBusy()) {
                    return this.setState(41);
                }
                else {
                    // HOLD plays the frames forward, one per 100 units, and goes to HOLD_END after
                    // the last. With 4 frames HOLD_END shows 3,2,1,0 at 0..300 and leaves at 400,
                    // clearing holdActive so that HOLD is not restarted.
                    newFrame = this.stateTime / 100;
                    if (newFrame >= gotFrames) {
                        return this.setState(41);
                    }
                }
                break;
            case STATE_HOLD_END:
                if (!getController().isBusy()) {
                    this.holdActive = false;
                    return this.setState(10);
                }
                else {
                    newFrame = gotFrames - 1 - this.stateTime / 100;
                    if (newFrame < 0) {
                        this.holdActive = false;
                        return this.setState(10);
                    }
                }
                break;
            case STATE_SWEEP:
                // SWEEP runs the same forward-then-backward cycle without a busy check; its end
                // resets sweepTime, so another sweep needs 1000 more engaged units.
                newFrame = this.stateTime / 100;
                if (newFrame >= gotFrames) {
                    return this.setState(51);
                }
                break;
            case STATE_SWEEP_END:
                newFrame = gotFrames - 1 - this.stateTime / 100;
                if (newFrame < 0) {
                    this.sweepTime = 0;
                    return this.setState(10);
                }
                break;
            case STATE_RETREAT:
                if (this.chooseState()) {
                    return true;
                }
                if (!getController().isBusy()) {
                    // When not busy, RETREAT just waits; when busy, a left flag leads to
                    // RETREAT_TURN and a right flag to RETREAT_END.
                    return true;
                }
                else {
                    if (this.leftFlag) {
                        return this.setState(61);
                    }
                    if (this.rightFlag) {
                        return this.setState(62);
                    }
                }
                break;
            case STATE_RETREAT_TURN:
                if (this.chooseState()) {
                    return true;
                }
                if (!getController().isBusy()) {
                    if (this.stateTime >= 1000) {
                        return this.setState(60);
                    }
                    return true;
                }
                else {
                    // Ping-pong from frame 0 with no offset. The turn returns to RETREAT when the
                    // frame leaves 0 at 1000 units or later, or at 10000: with range 5 and
                    // 100-unit steps it leaves at 1700.
                    int range = gotFrames;
                    int cycle = range + (range - 2);
                    newFrame = this.stateTime / 100 % cycle;
                    if (newFrame >= range) {
                        newFrame = range - 2 - (newFrame - range);
                    }
                    if ((frameIndex == 0 && newFrame != 0) || this.stateTime >= 10000) {
                        if (this.stateTime >= 1000) {
                            return this.setState(60);
                        }
                    }
                }
                break;
            case STATE_RETREAT_END:
                if (this.chooseState()) {
                    return true;
                }
                else {
                    // RETREAT_END holds for 500 units unless a left flag appears, then returns to
                    // RETREAT; that setState result is not returned, so the frame write below
                    // still runs.
                    if (this.stateTime < 500 && !this.leftFlag) {
                        break;
                    }
                    this.setState(60);
                }
                break;
            case STATE_SPECIAL:
                if (this.chooseState()) {
                    return true;
                }
                else {
                    // SPECIAL advances one frame per 200 units, holds on the last one, and moves
                    // to SPECIAL_CHARGE at 3000; CHARGE loops its frames every 100 units until
                    // 8000, then goes to SPECIAL_END.
                    newFrame = this.stateTime / 200;
                    if (newFrame >= gotFrames) {
                        newFrame = gotFrames - 1;
                    }
                    if (this.stateTime >= 3000) {
                        return this.setState(71);
                    }
                }
                break;
            case STATE_SPECIAL_CHARGE:
                if (this.chooseState()) {
                    return true;
                }
                newFrame = this.stateTime / 100 % gotFrames;
                if (this.stateTime >= 8000) {
                    return this.setState(72);
                }
                break;
            case STATE_SPECIAL_END:
                if (this.chooseState()) {
                    return true;
                }
                else {
                    if (!getController().isBusy()) {
                        return true;
                    }
                    else {
                        // While busy, SPECIAL_END holds frame 0 for 2000 units, then ping-pongs at
                        // 200 units per frame. When the cycle returns to frame 0, stateTime is
                        // rewound to 0, so the 2000-unit hold repeats.
                        if (this.stateTime >= 2000) {
                            int range = gotFrames;
                            int cycle = range + (range - 2);
                            newFrame = (this.stateTime - 2000) / 200 % cycle;
                            if (newFrame >= range) {
                                newFrame = range - 2 - (newFrame - range);
                            }
                            if (frameIndex != 0 && newFrame == 0) {
                                this.stateTime = 0;
                            }
                        }
                        else {
                            newFrame = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }

        // A frame at or past the count wraps to 0 before it is applied.
        if (this.renderer != null && gotFrames > 0) {
            if (newFrame >= gotFrames) {
                newFrame = 0;
            }
            this.renderer.setFrame(newFrame);
        }
        return true;
    }

    /**
     * Clears inside on every call and sets it only when a renderer is present and the point passes
     * the box test built from the renderer's size and position; with no renderer, any pointer
     * event clears it.
     */
    private void checkHit(int x, int y) {
        this.inside = false;
        if (this.renderer != null) {
            int width = this.renderer.getWidth();
            int height = this.renderer.getHeight();
            int right = width + this.renderer.getX();
            int bottom = height + this.renderer.getY();
            if (x >= width && x < right && y >= height && y < bottom) {
                this.inside = true; // field of class 'app/effects/ModeController', field 'inside'
            }
        }
    }

    /**
     * The tile must be a ModeData or this throws; the other methods cast getHandle() to ModeData.
     */
    protected void loadFrom(BaseTile tile) {
        super.loadFrom(tile);
        if (!(tile instanceof ModeData)) {
            throw new RuntimeException(unscramble("") + tile);
        }
        ModeData modeData = (ModeData) tile;
    }

    /**
     * Puts the instance in IDLE without setting active; activate is what enables the mode rules.
     */
    public void prepare() {
        this.resetToIdle();
    }

    /**
     * tick runs first, so a cooldown it raises is seen by chooseState in the same step.
     */
    public void step(int accumulate) {
        this.tick(accumulate);
        this.advanceState(accumulate);
    }

    /**
     * Each pointer handler reruns the hit test at the event position and leaves the event
     * unconsumed.
     */
    public boolean handleTouchStart(PooledMouseEventC touch) {
        this.checkHit(touch.x, touch.y);
        return false;
    }

    public boolean handle(PooledMouseEventD event) {
        this.checkHit(event.x, event.y);
        return false;
    }

    public boolean handleKeyDown(PooledMouseEventB event) {
        this.checkHit(event.x, event.y);
        return false;
    }

    public boolean handleKeyUp(PooledMouseEventA event) {
        this.checkHit(event.x, event.y);
        return false;
    }

    public static ModeController obtain() {
        return (ModeController) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Resetting state to 0 makes the next setState(10) a real change, so the idle sprite loads
     * again; sweepTime and inside are cleared here because clearFlags does not touch them.
     */
    public void reuse() {
        super.reuse();
        this.state = 0;
        this.inside = false;
        this.sweepTime = 0;
    }

    public void recycle() {
        // The renderer goes back to the scene before the base class recycles.
        this.releaseRenderer();
        super.recycle();
    }

    // Class literal helper as emitted by older javac
    static Class classForName(String name) {
        // A missing class is rethrown as NoClassDefFoundError carrying the same message.
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Decodes XOR-scrambled string constants
    private static String unscramble(String encoded) {
        // XORs each character in place with one of five key values, picked by its index modulo 5,
        // and returns the result as a new String; xorFlag decides whether the outer loop checks
        // for the end before the next character.
        int xorFlag = 1;
        char[] buffer = encoded.toCharArray();
        int bufCount = buffer.length;
        if (bufCount <= 1) {
            xorFlag = 0;
        }
        int bufIdx = 0;
        while (true) {
            if (xorFlag != 0) {
                if (bufIdx >= bufCount) {
                    return new String(buffer);
                }
                xorFlag = 0;
            }
            char[] manipulated = buffer;
            int cipherPos = bufIdx;
            int xorByte;

            while (true) {
                char c = manipulated[cipherPos];
                switch (bufIdx % 5) {
                    case 0:
                        xorByte = 66;
                        break;
                    case 1:
                        xorByte = 20;
                        break;
                    case 2:
                        xorByte = 108;
                        break;
                    case 3:
                        xorByte = 4;
                        break;
                    default:
                        xorByte = 123;
                        break;
                }
                manipulated[cipherPos] = (char) (c ^ xorByte);
                bufIdx += 1;
                if (bufCount == 0) {
                    manipulated = buffer;
                    cipherPos = bufCount;
                    continue;
                }
                xorFlag = 1;
                break;
            }
        }
    }
}
