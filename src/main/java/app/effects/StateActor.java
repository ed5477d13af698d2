/*
 * Runs a timed animation state machine for a pooled scene actor. step(i) forwards to tick(i),
 * which adds i to stateTicks, checks the current state's exit conditions and picks the frame to
 * show. setState resets the per-state counters, applies an overlay from the SceneNode returned by
 * getFrameData and sets a starting frame. onVisibility and onPresence set the hit-timer and
 * stunned flags that tick reads to push many states into STATE_HURT or STATE_DEAD, and subclasses
 * change overlay choices through isRepeating, getRepeatCount and decrementRepeat. reuse must run
 * before use because it allocates effectBuffer, which recycle releases.
 */
package app.effects;

import app.core.Node;
import app.core.event.BaseTile;
import app.model.EffectData;
import app.model.SceneNode;
import app.model.StateData;
import neat.geometry.ReadableVector2;
import neat.geometry.Vector2;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class StateActor extends PageHolder implements InputHandler, PlayerState {

    /**
     * Frame indices handed to setFrame; setState and tick fall back to FRAME_0 when a chosen index
     * is above getFrameCount.
     */
    public static final int FRAME_NONE = -1;
    public static final int FRAME_0 = 0;
    public static final int FRAME_1 = 1;
    public static final int FRAME_2 = 2;
    public static final int FRAME_3 = 3;
    public static final int FRAME_4 = 4;
    public static final int FRAME_5 = 5;
    public static final int FRAME_6 = 6;
    public static final int FRAME_7 = 7;
    public static final int FRAME_8 = 8;
    public static final int FRAME_9 = 9;
    public static final int FRAME_10 = 10;
    public static final int FRAME_11 = 11;
    public static final int FRAME_12 = 12;
    
    /**
     * State codes kept in state; STATE_NONE is the value after reuse, so the first setState with a
     * real state is never skipped as unchanged.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_TURN = 10;
    public static final int STATE_HURT = 20;
    public static final int STATE_HURT_BACK = 21;
    public static final int STATE_FALL_START = 22;
    public static final int STATE_FALL = 23;
    public static final int STATE_RUN = 24;
    public static final int STATE_RUN_END = 25;
    public static final int STATE_DEAD = 30;
    public static final int STATE_JUMP = 40;
    public static final int STATE_JUMP_RISE = 41;
    public static final int STATE_JUMP_FALL = 42;
    public static final int STATE_JUMP_LAND = 43;
    public static final int STATE_SPIN = 50;
    public static final int STATE_SPIN_BACK = 51;
    public static final int STATE_EXIT = 60;
    public static final int STATE_EXITED = 70;
    public static final int STATE_CHANGE = 80;

    /**
     * Pool behind obtain and delete; its class comes from loadClass on the xorDecode result and is
     * stored in stateActorClass.
     */
    private static PooledInstanceFactory stateActorPool = new PooledInstanceFactory(StateActor.stateActorClass != null ? StateActor.stateActorClass : (StateActor.stateActorClass = loadClass(xorDecode(""))));

    /**
     * Index of the controller entry used as frame data when the skin is not a SceneNode; -1 means
     * none, and setPageIndex never writes -1 over a set value.
     */
    private int pageIndex;
    private int state;
    /**
     * Sum of the step amounts since the last state change; setState zeroes it, and most timeouts
     * and frame positions divide it by 100.
     */
    private int stateTicks;
    private int cycleCount;
    /**
     * Per-state counter zeroed by setState: STATE_JUMP_FALL loads it with the extra passes over
     * FRAME_5 before landing, and the hurt and run branch tests it against zero.
     */
    private int loopCount;
    /**
     * Frame offset picked on entering STATE_JUMP_FALL, STATE_SPIN or STATE_SPIN_BACK; in
     * STATE_JUMP_FALL a negative value also reverses the frame order.
     */
    private int direction;
    /**
     * Movement total for STATE_CHANGE; allocated in reuse, seeded by onEffectDone and released in
     * recycle.
     */
    private Vector2 effectBuffer = null;
    /**
     * Set by onVisibility; while true, tick adds each step to hitTimer and treats 500 or more as
     * expired.
     */
    private boolean hitTimerActive;
    private int hitTimer;
    /**
     * Set by onPresence; while true most states switch to STATE_DEAD, and STATE_DEAD ends once it
     * is false.
     */
    private boolean stunned;
    /**
     * getKind() value recorded on entering STATE_JUMP; tick compares later getKind() values with
     * it to move on to STATE_JUMP_RISE and STATE_JUMP_FALL.
     */
    private int jumpStartTick;
    /**
     * One-shot request from queueRecover, consumed on the next STATE_IDLE tick.
     */
    private boolean pendingRecover;

    private static Class stateActorClass;

    /**
     * Takes the page index from the node, then shows its idle look: a state other than idle or
     * unset is switched to STATE_IDLE, which applies the overlay, while an idle or unset actor
     * gets childA directly, since setState does nothing when the state is unchanged.
     */
    public void setOwnerListener(SceneNode sceneNode) {
        this.setPageIndex(sceneNode.stateIndex);
        if (this.getState() != STATE_IDLE && this.getState() != STATE_NONE) {
            this.setState(STATE_IDLE);
        } else if (sceneNode.childA != null) {
            this.setAnimation(sceneNode.childA);
        }
    }

    /**
     * Prefers the skin when it is a SceneNode, then the controller entry at pageIndex, else null;
     * setState skips all overlay work on null.
     */
    protected SceneNode getFrameData() {
        EffectData effectData = this.getSkin();

        if (effectData instanceof SceneNode) {
            return (SceneNode) effectData;
        } else if (this.pageIndex != -1) {
            return this.getController().getEntryAt(this.pageIndex);
        } else {
            return null;
        }
    }

    public void setPageIndex(int i) {
        if (i != -1) {
            this.pageIndex = i;
        }
    }

    /**
     * Returns to STATE_IDLE and clears both input flags; hitTimer is then zeroed on the next tick
     * because hitTimerActive is false.
     */
    private void resetFlags() {
        this.setState(0);
        this.hitTimerActive = false;
        this.stunned = false;
    }

    public void setState(int i) {
        // Re-entering the current state is ignored, so repeated calls do not restart the timers or
        // the overlay.
        if (this.state == i) {
            return;
        }
        this.state = i;
        // Counters are reset before the null checks below, so the state still changes when no
        // overlay can be applied.
        this.stateTicks = 0;
        this.loopCount = 0;
        SceneNode sceneNode = this.getFrameData();
        RenderLayer renderLayer = this.getRenderable();
        if (renderLayer == null || sceneNode == null) {
            return;
        }

        // Starting frame for the new state; cases that do not set it start on FRAME_0.
        int frameIndex = 0;
        switch (i) {
            case STATE_IDLE:
                // Repeating actors use childB on their last repeat (count 1) and childC otherwise,
                // here and in STATE_WALK and STATE_TURN.
                if (this.isRepeating()) {
                    if (this.getRepeatCount() == 1) {
                        ownerScene.applyOverlayRequest(renderLayer, sceneNode.childB);
                    } else {
                        ownerScene.applyOverlayRequest(renderLayer, sceneNode.childC);
                    }
                } else {
                    ownerScene.applyOverlayRequest(renderLayer, sceneNode.childA);
                }
                break;
            case STATE_WALK:
                // Ready checks like this one redirect to STATE_IDLE through a nested setState; the
                // outer call has to return so its own overlay and frame do not overwrite the idle
                // setup.
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                if (this.isRepeating()) {
                    if (this.getRepeatCount() == 1) {
                        ownerScene.applyOverlayRequest(renderLayer, sceneNode.childB);
                    } else {
                        ownerScene.applyOverlayRequest(renderLayer, sceneNode.childC);
                    }
                } else {
                    ownerScene.applyOverlayRequest(renderLayer, sceneNode.childD);
                    frameIndex = FRAME_2;
                }
                break;
            case STATE_TURN:
                if (this.isRepeating()) {
                    if (this.getRepeatCount() == 1) {
                        ownerScene.applyOverlayRequest(renderLayer, sceneNode.childB);
                    } else {
                        ownerScene.applyOverlayRequest(renderLayer, sceneNode.childC);
                    }
                } else {
                    ownerScene.applyOverlayRequest(renderLayer, sceneNode.childA);
                }
                frameIndex = FRAME_1;
                break;
            case STATE_HURT:
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                // Repeating actors and FlyingActor never show the hurt animation and fall back to
                // idle.
                if (this.isRepeating() || (this instanceof FlyingActor)) {
                    this.setState(STATE_IDLE);
                    return;
                }
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childA);
                break;
            case STATE_HURT_BACK:
            case STATE_FALL_START:
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childD);
                frameIndex = FRAME_2;
                break;
            case STATE_FALL:
            case STATE_RUN_END:
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childE);
                break;
            case STATE_RUN:
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childF);
                frameIndex = FRAME_3;
                break;
            case STATE_DEAD:
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                if (this.isRepeating() || (this instanceof FlyingActor)) {
                    this.setState(STATE_IDLE);
                    return;
                }
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childG);
                frameIndex = FRAME_0;
                break;
            case STATE_JUMP:
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                if (!this.isRepeating() && !(this instanceof FlyingActor)) {
                    // Recording getKind() here lets tick measure how far it has advanced since the
                    // jump began.
                    ownerScene.applyOverlayRequest(renderLayer, sceneNode.childA);
                    this.jumpStartTick = this.getKind();
                    break;
                } else {
                    this.setState(STATE_IDLE);
                    return;
                }
            case STATE_JUMP_RISE:
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childG);
                break;
            case STATE_JUMP_FALL:
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childH);
                // loopCount is one more than getTimeOf(2); direction is getTimeOf(frameCount * 2)
                // minus frameCount, so with 6 frames and a result of 4 it is -2, which tick plays
                // backwards.
                this.loopCount = ownerScene.getTimeOf(2) + 1;

                int frameCount = renderLayer.getFrameCount();
                this.direction = ownerScene.getTimeOf(frameCount * 2) - frameCount;
                break;
            case STATE_JUMP_LAND:
                if (getController().isReady() == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childH);
                frameIndex = FRAME_5;
                break;
            case STATE_SPIN:
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childI);
                // frameCount is the variable declared in the STATE_JUMP_FALL case; all switch
                // cases share one scope, so it is reassigned here.
                frameCount = renderLayer.getFrameCount();
                this.direction = ownerScene.getTimeOf(frameCount);
                break;
            case STATE_SPIN_BACK:
                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childJ);

                frameCount = renderLayer.getFrameCount();
                this.direction = ownerScene.getTimeOf(frameCount);
                break;
            case STATE_EXIT:
                // Repeating actors skip the exit sequence and go straight to STATE_EXITED.
                if (this.isRepeating()) {
                    this.setState(STATE_EXITED);
                    return;
                }

                this.stopAnimation();

                ownerScene.applyOverlayRequest(renderLayer, sceneNode.childE);

                // The controller pause started here is renewed on every STATE_EXIT tick and ended
                // through tickPause when the exit completes.
                this.getController().startPause();
                break;
            case STATE_EXITED:
                // The overlay depends on the count before decrementRepeat lowers it.
                if (this.getRepeatCount() == 1) {
                    ownerScene.applyOverlayRequest(renderLayer, sceneNode.childK);
                } else {
                    ownerScene.applyOverlayRequest(renderLayer, sceneNode.childL);
                }
                this.decrementRepeat();
                break;
            case STATE_CHANGE:
                if (this.isRepeating() == false) {
                    ownerScene.applyOverlayRequest(renderLayer, sceneNode.childE);
                    frameIndex = FRAME_1;
                }
                // While it moves to its new place the actor is disabled, not interactive and drawn
                // at level -3.
                this.setEnabled(false);
                this.setInteractive(false);
                this.setLevel(-3);
                break;
        }

        if (this.hasFrames()) {
            if (frameIndex > this.getFrameCount()) {
                frameIndex = FRAME_0;
            }
            this.setFrame(frameIndex);
        }
    }

    public int getState() {
        return this.state;
    }

    public void tick(int i) {
        // i is the elapsed amount for this step; the timeouts below compare stateTicks with
        // thresholds such as 100, 200, 800 and 1000.
        this.stateTicks += i;
        int frameIndex = 0;
        // Frame showing before this tick, compared below to spot the moment a new frame is
        // reached.
        if (this.hasFrames()) {
            frameIndex = this.getFrame();
        }

        int newFrame = FRAME_0;
        boolean hitExpired = false;
        // The hit timer expires at 500 accumulated units, but a present board controller that is
        // not active suppresses the expiry without resetting the timer.
        if (this.hitTimerActive) {
            this.hitTimer += i;
            if (this.hitTimer >= 500) {
                hitExpired = true;
            }

            BoardController boardController = this.getController().getBoard();
            if (boardController != null && boardController.isActive() == false) {
                hitExpired = false;
            }
        } else {
            this.hitTimer = 0;
        }

        // Movement counts only when not blocked; it drives the jump states and cancels spins.
        boolean walkMoving = this.isMoving() && this.isBlocked() == false;
        switch (this.state) {
            case STATE_IDLE:
                // Hit and stun reactions apply only while the controller is neither paused nor
                // halted and is ready; otherwise these checks are skipped.
                if (this.getController().isPaused() != true && this.getController().isHalted() != true && getController().isReady()) {
                    if (hitExpired) {
                        this.setState(STATE_HURT);
                        return;
                    }
                    if (this.stunned) {
                        this.setState(STATE_DEAD);
                        return;
                    }
                }
                // Actors whose owner listener is an ExtendedListener skip the jump and spin
                // starts.
                if (this.getOwnerListener() instanceof ExtendedListener == false) {
                    // Movement ends the idle tick here in either case, entering STATE_JUMP only
                    // when the controller is ready.
                    if (walkMoving) {
                        if (getController().isReady()) {
                            this.setState(STATE_JUMP);
                        }
                        return;
                    }
                    // Spins start only with a target, an unfinished controller and a non-flying,
                    // non-repeating actor; getKind() 1 selects STATE_SPIN and 2 STATE_SPIN_BACK.
                    if (this.hasTarget() && this.getController().isFinishing() == false && (this instanceof FlyingActor) == false && this.isRepeating() == false) {
                        int kind = this.getKind();
                        if (kind == 1) {
                            this.setState(STATE_SPIN);
                            return;
                        }
                        if (kind == 2) {
                            this.setState(STATE_SPIN_BACK);
                            return;
                        }
                    }
                }
                // The flag is cleared even when the controller is not ready, so the request is
                // dropped rather than retried.
                if (this.pendingRecover) {
                    this.pendingRecover = false;
                    if (getController().isReady()) {
                        this.setState(STATE_WALK);
                    }
                    return;
                }
                break;
            case STATE_WALK:
                // STATE_WALK keeps whatever frame is showing for 1000 units, then returns to idle.
                if (this.stateTicks >= 1000) {
                    this.setState(STATE_IDLE);
                    return;
                }
                newFrame = frameIndex;
                break;
            case STATE_TURN:
                if (this.getController().isPaused() != true && this.getController().isHalted() != true && getController().isReady()) {
                    if (hitExpired) {
                        this.setState(STATE_HURT);
                        return;
                    }
                    if (this.stunned) {
                        this.setState(STATE_DEAD);
                        return;
                    }
                }
                // STATE_TURN, entered through onNoop, shows FRAME_1 for 200 units.
                if (this.stateTicks >= 200) {
                    this.setState(STATE_IDLE);
                    return;
                }
                newFrame = FRAME_1;
                break;
            case STATE_HURT:
                // STATE_HURT ends once the hit timer is no longer expired; while it is expired it
                // falls through and is redirected below to STATE_FALL or STATE_FALL_START.
                if (!hitExpired) {
                    this.setState(STATE_IDLE);
                    return;
                }
                // falls through
            case STATE_HURT_BACK:
            case STATE_RUN:
                if (this.stunned) {
                    this.setState(STATE_DEAD);
                    return;
                }
                int frameStart;
                int frameHold;
                int frameOffset;
                // Flipped actors animate here only in STATE_RUN and other states go to STATE_FALL;
                // unflipped actors animate only in STATE_HURT_BACK and others go to
                // STATE_FALL_START.
                if (this.isFlipped()) {
                    if (this.state != STATE_RUN) {
                        this.setState(STATE_FALL);
                        return;
                    }

                    frameStart = FRAME_3;
                    frameHold = FRAME_3;
                    frameOffset = 5;
                } else {
                    if (this.state != STATE_HURT_BACK) {
                        this.setState(STATE_FALL_START);
                        return;
                    }

                    frameStart = FRAME_1;
                    frameHold = FRAME_2;
                    frameOffset = 2;
                }

                // Ping-pong over frames 0 to frameMax - 1, 100 units per position and span
                // positions per cycle; with 6 frames, frameMax is 5 and span 8, so positions 0 to
                // 7 show 0,1,2,3,4,3,2,1.
                int frameTotal = this.getFrameCount();
                int frameMax = frameTotal - 1;
                int span = frameMax + (frameMax - 2);

                newFrame = this.stateTicks / 100 + frameOffset;
                newFrame %= span;
                if (newFrame >= frameMax) {
                    newFrame = frameMax - 2 - (newFrame - frameMax);
                }

                // On reaching frameStart the last frame, which the cycle never shows, may appear
                // instead: it is kept if already showing and otherwise chosen when getTimeOf(10)
                // is below 2.
                if (newFrame == frameStart) {
                    if (frameIndex == frameMax) {
                        newFrame = frameMax;
                    } else if (frameIndex != newFrame) {
                        if (ownerScene.getTimeOf(10) < 2) {
                            newFrame = frameMax;
                        }
                    }
                }

                // While the hit timer is expired the loop counter stays at 0; otherwise leaving
                // frameHold with a non-negative loopCount ends the state, STATE_RUN going to
                // STATE_RUN_END and STATE_HURT_BACK to idle.
                if (hitExpired) {
                    this.loopCount = 0;
                } else if (frameIndex == frameHold && newFrame != frameHold) {
                    if (this.loopCount >= 0) {
                        if (this.state == STATE_RUN) {
                            this.setState(STATE_RUN_END);
                        } else {
                            this.setState(STATE_IDLE);
                        }
                        return;
                    }

                    ++this.loopCount;
                }
                break;
            case STATE_FALL_START:
                if (this.stunned) {
                    this.setState(STATE_DEAD);
                    return;
                }

                // STATE_FALL_START waits 100 units on FRAME_2 before STATE_HURT_BACK, unless the
                // actor is flipped first.
                if (this.isFlipped()) {
                    this.setState(STATE_FALL);
                } else if (this.stateTicks >= 100) {
                    this.setState(STATE_HURT_BACK);
                    return;
                } else {
                    newFrame = FRAME_2;
                }
                break;
            case STATE_FALL:
            case STATE_RUN_END:
                if (this.stunned) {
                    this.setState(STATE_DEAD);
                    return;
                }

                // Both states go back to STATE_FALL_START if unflipped; after 100 units STATE_FALL
                // moves on to STATE_RUN and STATE_RUN_END to idle.
                if (this.isFlipped() == false) {
                    this.setState(STATE_FALL_START);
                } else if (this.stateTicks >= 100) {
                    if (this.state == STATE_FALL) {
                        this.setState(STATE_RUN);
                    } else {
                        this.setState(STATE_IDLE);
                    }
                    return;
                }
                break;
            case STATE_DEAD:
                // Ping-pong over all frames with a cycle of 2 * count - 2 positions; with 4
                // frames, positions 0 to 5 show 0,1,2,3,2,1.
                span = this.getFrameCount();
                newFrame = span + (span - 2);
                newFrame = this.stateTicks / 100 % newFrame;
                if (newFrame >= span) {
                    newFrame = span - 2 - (newFrame - span);
                }

                // The frame is computed first, but the state ends as soon as the stun clears.
                if (this.stunned == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                break;
            case STATE_JUMP:
                if (walkMoving == false) {
                    this.setState(STATE_IDLE);
                    return;
                }
                // The jump rises once getKind() has grown by 3 since it started; stopping earlier
                // returns to idle.
                if (this.getKind() - this.jumpStartTick >= 3) {
                    this.setState(STATE_JUMP_RISE);
                    return;
                }
                break;
            case STATE_JUMP_RISE:
                if (walkMoving == false) {
                    // Stopping after at least 8 getKind() steps since the jump started leads to
                    // the fall; stopping sooner returns to idle.
                    if (this.getKind() - this.jumpStartTick >= 8) {
                        this.setState(STATE_JUMP_FALL);
                    } else {
                        this.setState(STATE_IDLE);
                    }
                    return;
                }
                // While still moving, frames cycle forward one per 100 units.
                newFrame = this.stateTicks / 100 % this.getFrameCount();
                break;
            case STATE_JUMP_FALL:
                if (hitExpired) {
                    this.setState(STATE_HURT);
                    return;
                }
                if (this.stunned) {
                    this.setState(STATE_DEAD);
                    return;
                }
                if (walkMoving) {
                    this.setState(STATE_JUMP);
                    return;
                }
                span = this.getFrameCount();
                // Adding span keeps the sum non-negative for direction down to -span, and a
                // negative direction mirrors the index; with 6 frames, direction -2 and stateTicks
                // 300, (3 - 2 + 6) % 6 = 1, mirrored to 4.
                newFrame = this.stateTicks / 100 + this.direction + span;
                newFrame %= span;
                if (this.direction < 0) {
                    newFrame = span - 1 - newFrame;
                }

                // Each new arrival on FRAME_5 uses up one pass; with loopCount 2 the third arrival
                // lands.
                if (newFrame == FRAME_5) {
                    if (frameIndex != FRAME_5 && --this.loopCount < 0) {
                        this.setState(STATE_JUMP_LAND);
                        return;
                    }
                }
                break;
            case STATE_JUMP_LAND:
                if (hitExpired) {
                    this.setState(STATE_HURT);
                    return;
                }
                // STATE_JUMP_LAND keeps its frame for 1000 units unless a hit expires first.
                if (this.stateTicks >= 1000) {
                    this.setState(STATE_IDLE);
                    return;
                }
                newFrame = frameIndex;
                break;
            case STATE_SPIN:
                if (this.getController().isPaused() != true && this.getController().isHalted() != true && getController().isReady()) {
                    if (hitExpired) {
                        this.setState(STATE_HURT);
                        return;
                    }
                    if (this.stunned) {
                        this.setState(STATE_DEAD);
                        return;
                    }
                }
                // Moving cancels the spin, into STATE_JUMP when ready and to idle otherwise.
                if (walkMoving) {
                    if (getController().isReady()) {
                        this.setState(STATE_JUMP);
                    } else {
                        this.setState(STATE_IDLE);
                    }
                    return;
                }
                span = this.getFrameCount();
                // Frames loop forward from the offset chosen in setState, one per 100 units.
                newFrame = this.stateTicks / 100 + this.direction;
                newFrame %= span;
                break;
            case STATE_SPIN_BACK:
                if (this.getController().isPaused() != true && this.getController().isHalted() != true && getController().isReady()) {
                    if (hitExpired) {
                        this.setState(STATE_HURT);
                        return;
                    }
                    if (this.stunned) {
                        this.setState(STATE_DEAD);
                        return;
                    }
                }
                if (walkMoving) {
                    if (getController().isReady()) {
                        this.setState(STATE_JUMP);
                    } else {
                        this.setState(STATE_IDLE);
                    }
                    return;
                }
                span = this.getFrameCount();
                int lastFrame = span - 1;
                // With fewer than three frames FRAME_0 is held; otherwise it ping-pongs like the
                // hurt branch, with the last frame used in place of FRAME_2 when getTimeOf(10) is
                // below 1.
                if (lastFrame < 2) {
                    newFrame = FRAME_0;
                } else {
                    span = lastFrame + (lastFrame - 2);
                    newFrame = this.stateTicks / 100 + this.direction;
                    newFrame %= span;
                    if (newFrame >= lastFrame) {
                        newFrame = lastFrame - 2 - (newFrame - lastFrame);
                    }

                    if (newFrame == FRAME_2) {
                        if (frameIndex == lastFrame) {
                            newFrame = lastFrame;
                        } else if (frameIndex != newFrame) {
                            if (ownerScene.getTimeOf(10) < 1) {
                                newFrame = lastFrame;
                            }
                        }
                    }
                }
                break;
            case STATE_EXIT:
                // The pause is requested again on every tick while exiting.
                this.getController().startPause();

                // After 800 units the actor frees its cell in the scene, ends the pause for its
                // page, clears the status and removes itself, returning before the frame update.
                if (this.stateTicks > 800) {
                    PuzzleScene scorePanel = this.getController().getScene();
                    if (scorePanel != null) {
                        scorePanel.excludeCell(this.getPosX(), this.getKind());
                    }
                    this.getController().tickPause(this.pageIndex);
                    this.getController().clearStatus();
                    ownerScene.removeNode((Node) this);
                    return;
                } else {
                    // Timeline: FRAME_0 below 150, FRAME_1 from 150, FRAME_2 from 600, then
                    // FRAME_1 past 700 while alpha falls linearly to 0 at 800; 750 gives 0.5.
                    if (this.stateTicks > 700) {
                        newFrame = FRAME_1;
                        this.setAlpha(1.0F - (float) (this.stateTicks - 700) / 100.0F);
                    } else if (this.stateTicks >= 600) {
                        newFrame = FRAME_2;
                    } else if (this.stateTicks >= 150) {
                        newFrame = FRAME_1;
                    } else {
                        newFrame = FRAME_0;
                    }
                }
                break;
            case STATE_EXITED:
                // Plays each frame for 100 units once, then becomes non-interactive and idle.
                newFrame = this.stateTicks / 100;
                if (newFrame >= this.getFrameCount()) {
                    this.setInteractive(false);
                    this.setState(STATE_IDLE);
                    return;
                }
                break;
            case STATE_CHANGE:
                // STATE_CHANGE lasts until getElapsed reaches 600, then removes the actor.
                span = this.getElapsed();
                if (span >= 600) {
                    ownerScene.removeNode((Node) this);
                    return;
                }

                // Each tick adds endPoint minus startPoint, scaled by i, to effectBuffer and
                // applies the total; the temporary vector is returned to its pool right away.
                Vector2 vector2 = Vector2.obtainVector();
                vector2.copyFrom(this.endPoint);
                vector2.subtract(this.startPoint);
                vector2.scale(i);
                this.effectBuffer.add(vector2);
                vector2.delete();

                this.applyVector(this.effectBuffer);
                if (this.isRepeating() == false) {
                    newFrame = FRAME_1;
                }
        }

        // Frame update shared by every state that breaks out of the switch.
        if (this.hasFrames()) {
            if (newFrame > this.getFrameCount()) {
                newFrame = FRAME_0;
            }
            this.setFrame(newFrame);
        }
    }

    /**
     * Takes effect on the next idle tick, which moves the actor to STATE_WALK if the controller is
     * ready.
     */
    public void queueRecover() {
        this.pendingRecover = true;
    }

    /**
     * Base actors never repeat; JumpingActor overrides these three hooks to pick other overlays
     * and count repeats down.
     */
    protected boolean isRepeating() {
        return false;
    }

    protected int getRepeatCount() {
        return 0;
    }

    protected void decrementRepeat() {
    }

    protected void loadFrom(BaseTile tile) {
        super.loadFrom(tile);

        // Tiles that are not StateData raise a RuntimeException whose message ends with the tile.
        if ((tile instanceof StateData) == false) {
            throw new RuntimeException(new StringBuffer(xorDecode("")).append(tile).toString());
        }

        StateData stateData = (StateData) tile;
    }

    public void setSkin(EffectData effectData) {
        super.setSkin(effectData);
        // SceneNode skins also set the page index and idle look through setOwnerListener.
        if (effectData != null && effectData instanceof SceneNode) {
            this.setOwnerListener((SceneNode) effectData);
        }
    }

    protected boolean hasExtra() {
        return true;
    }

    public boolean isFixed() {
        // Only STATE_IDLE counts as fixed.
        return this.getState() == 0;
    }

    public void onNoop() {
        // A no-op input plays the short STATE_TURN animation.
        this.setState(STATE_TURN);
    }

    protected boolean canStart(boolean value) {
        if (super.canStart(value) == false) {
            return false;
        } else {
            // Nothing can start while the actor is exiting or changing place.
            return this.state == STATE_EXIT || this.state == STATE_CHANGE ? false : true;
        }
    }

    public void onEffectDone(ReadableVector2 readableVector2) {
        // The vector is stored before STATE_CHANGE so that its ticks add to it.
        this.effectBuffer.copyFrom(readableVector2);
        this.setState(STATE_CHANGE);
    }

    public void onEffectEnd() {
    }

    protected void onVisibility(boolean active) {
        // Turns on or off the 500-unit hit timer read in tick.
        this.hitTimerActive = active;
    }

    protected void onPresence(boolean present) {
        // Sets the stunned flag; true sends most states to STATE_DEAD.
        this.stunned = present;
    }

    public int getMaxLevel() {
        return this.pageIndex;
    }

    public boolean isLocked() {
        if (super.isLocked() == false) {
            return false;
        } else {
            // Same rule as canStart: the actor is never reported locked during STATE_EXIT or
            // STATE_CHANGE.
            return this.state == STATE_EXIT || this.state == STATE_CHANGE ? false : true;
        }
    }

    public boolean isOpen() {
        return false;
    }

    public boolean isSelected() {
        if (super.isSelected()) {
            return true;
        } else {
            // Exiting, exited and changing actors count as selected even when the parent says they
            // are not.
            return this.state == STATE_EXIT || this.state == STATE_EXITED || this.state == STATE_CHANGE;
        }
    }

    public void prepare() {
        super.prepare();
        // The reset runs after the parent's setup, so the actor starts idle with both flags
        // cleared.
        this.resetFlags();
    }

    public void step(int i) {
        super.step(i);
        // The parent updates first, then the state machine advances by the same amount.
        this.tick(i);
    }

    public void lateUpdate() {
        super.lateUpdate();
    }

    /**
     * @return recycled instance or new instance of this class.
     */
    public static StateActor obtain() {
        return (StateActor) stateActorPool.acquire();
    }

    public void delete() {
        stateActorPool.release(this);
    }

    public void reuse() {
        super.reuse();
        // STATE_NONE keeps the first setState from being skipped as unchanged; pageIndex -1 makes
        // getFrameData return null until a page or SceneNode skin is set.
        this.pageIndex = -1;
        this.state = STATE_NONE;
        // Each use gets a fresh buffer, which recycle hands back.
        this.effectBuffer = Vector2.obtainVector();
        this.hitTimerActive = false;
        this.stunned = false;
        this.pendingRecover = false;
    }

    public void recycle() {
        // The buffer is released before the parent recycles the actor, and the field is cleared so
        // a pooled instance holds no vector.
        this.effectBuffer.delete();
        this.effectBuffer = null;
        super.recycle();
    }

    static Class loadClass(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException cnfe) {
            // A missing class surfaces as NoClassDefFoundError, so the static pool setup fails as
            // an error.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    private static String xorDecode(String encoded) {
        // XORs each character in place with one of five keys picked by its index modulo 5;
        // checkEnd alternates so the index is tested against the length after each character.
        char[] chars = encoded.toCharArray();
        int count = chars.length;
        boolean checkEnd = count > 1;
        int i = 0;

        while (true) {
            if (checkEnd) {
                if (i >= count) {
                    return new String(chars);
                }
                checkEnd = false;
                continue;
            }

            int keyIndex = i;
            char currentChar = chars[i];
            int xorKey;
            switch (keyIndex % 5) {
                case 0:
                    xorKey = 108;
                    break;
                case 1:
                    xorKey = 117;
                    break;
                case 2:
                    xorKey = 62;
                    break;
                case 3:
                    xorKey = 116;
                    break;
                default:
                    xorKey = 11;
                    break;
            }
            currentChar = (char) (currentChar ^ xorKey);
            chars[i] = currentChar;
            i++;
            if (count != 0) {
                checkEnd = true;
            }
        }
    }
}
