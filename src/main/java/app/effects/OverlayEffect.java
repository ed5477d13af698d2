/*
 * Runs a script of overlay commands for a TriggerAnimator owner and plays the effects those
 * commands start: waits, scrolls, fades, a shown target, a font and a help bubble with interaction
 * rules. The busy flag links the two sides. A command that starts an effect sets it; update
 * advances the effect by the elapsed ticks and clears it when done. While busy is clear, update
 * keeps stepping the script until a command sets busy again or the script has no step left, and
 * then it stops the owner. create sets the owner, and most methods call back into it, so it must
 * be present first.
 */
package app.effects;

import app.model.Names;
import app.model.ToggleState;
import app.config.ScriptRunner;
import app.config.dialog.DialogConfig;
import neat.pool.Errors;
import neat.pool.PooledHashMap;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class OverlayEffect extends ScriptRunner {
    /**
     * Created once during class initialization from the class returned by loadClass; create and
     * delete go through it.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(OverlayEffect.cachedClass != null ? OverlayEffect.cachedClass : (OverlayEffect.cachedClass = loadClass(decodeString(""))));

    /**
     * Set only by create and cleared by recycle.
     */
    private TriggerAnimator owner = null;
    /**
     * Scratch builder passed to step; reuse creates it, reset empties it and recycle frees it.
     */
    private PooledStringBuilder commandBuffer = null;
    private TextBuffer showTarget = null;
    private boolean visible;
    /**
     * True while a wait, scroll or fade runs; while it is set, update does not step the script and
     * SHOW, WAIT, SCROLL and FADE are refused.
     */
    private boolean busy;
    private TextBuffer fontTarget = null;
    private boolean timed;
    /**
     * Set by finish and cleared only by reuse; once it is set, waits no longer hold the script.
     */
    private boolean ended;
    /**
     * Ticks left in the current wait; a negative value means the wait never times out, so only an
     * interaction or finish can end it.
     */
    private int timeRemaining;
    private boolean scrolling;
    private boolean scrollIn;
    /**
     * Grows from 0 by scrollStep per tick; it can end slightly above 1 because the last update is
     * not clamped.
     */
    private float scrollProgress;
    private float scrollStep;
    private boolean fading;
    private boolean fadeIn;
    private int fadeDuration;
    private int fadeElapsed;
    private boolean hasBubble;
    private TextBuffer bubbleTarget = null;
    private TextBuffer bubbleReserved = null;
    private int bubbleSize;
    private int bubbleX;
    private int bubbleY;
    /**
     * interactAllowed enables interaction, interactInside limits it to interactions reported as
     * inside, and interactConsumed remembers an accepted interaction that arrived while no wait
     * was running.
     */
    private boolean interactAllowed;
    private boolean interactInside;
    private boolean interactConsumed;
    private boolean forceHelp;
    private static Class cachedClass;

    private void setOwner(TriggerAnimator instanceT) {
        this.owner = instanceT;
    }

    /**
     * Stops every effect and clears busy without resetting remaining time or progress, then
     * removes the bubble and asks the owner to redraw.
     */
    void clearEffects() {
        this.busy = false;
        this.timed = false;
        this.scrolling = false;
        this.fading = false;
        this.clearBubble();
        this.owner.updateFrame();
    }

    /**
     * Only an actual change triggers a redraw.
     */
    void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            this.owner.updateFrame();
        }
    }

    boolean isVisible() {
        return this.visible;
    }

    /**
     * Order matters here. A remembered interaction is retried first, so it can end a wait before
     * any time is counted. Next the wait, scroll and fade advance, each clearing busy when it is
     * done, and last the script is stepped. Example: a wait of 30 with updates of 16 ticks goes
     * 30, 14, -2, ends on the second update, and the script resumes within that same call.
     */
    void update(int ticks) {
        if (this.busy && this.interactAllowed && this.interactConsumed) {
            // Passing interactInside as insideOnly means the inside check in consumeInteract
            // always passes here.
            this.consumeInteract(this.interactInside);
        }
        if (this.timed) {
            // Once finish has run, a pending wait is dropped at once.
            if (this.ended) {
                this.timed = false;
                this.busy = false;
            } else if (this.timeRemaining >= 0) {
                this.timeRemaining -= ticks;
                if (this.timeRemaining <= 0) {
                    this.timed = false;
                    this.busy = false;
                }
            }
        }
        if (this.scrolling) {
            // Example: SCROLL with speed 20 gives scrollStep 0.05, so updates of 5 ticks add 0.25
            // each and the scroll ends on the fourth update.
            this.scrollProgress += this.scrollStep * (float) ticks;
            if (this.scrollProgress >= 1.0F) {
                this.scrolling = false;
                this.busy = false;
            }
            this.owner.applyProgress();
        }
        if (this.fading) {
            this.fadeElapsed += ticks;
            if (this.fadeElapsed >= this.fadeDuration) {
                this.fading = false;
                this.busy = false;
            }
            this.owner.applyProgress();
        }
        // A command that starts an effect sets busy and ends this loop; a step that returns false
        // stops the owner and leaves busy clear.
        while (!this.busy) {
            if (!this.step(this.commandBuffer)) {
                this.owner.stop();
                break;
            }
        }
    }

    boolean isBusy() {
        return this.busy;
    }

    /**
     * Keeps its own copy, but the owner receives the caller's buffer, which is null when the font
     * is cleared.
     */
    private void setFont(TextBuffer fontValue) {
        if (this.fontTarget != null) {
            this.fontTarget.delete();
            this.fontTarget = null;
        }
        if (fontValue != null) {
            this.fontTarget = fontValue.duplicate();
        }
        this.owner.applyState(fontValue);
    }

    TextBuffer getFont() {
        return this.fontTarget;
    }

    /**
     * Calling while busy throws a RuntimeException. After finish the request is ignored and busy
     * stays clear, so the script carries on at once.
     */
    private void startTimer(int ticks) {
        if (this.busy) {
            throw new RuntimeException(decodeString(""));
        }
        if (!this.ended) {
            this.busy = true;
            this.timed = true;
            this.timeRemaining = ticks;
        }
    }

    /**
     * durationTicks is the number of ticks needed to reach progress 1; the owner is updated
     * straight away, so it sees progress 0 before any ticks pass.
     */
    private void startScroll(boolean isIn, float durationTicks) {
        if (this.busy) {
            throw new RuntimeException(decodeString(""));
        }
        this.busy = true;
        this.scrolling = true;
        this.scrollIn = isIn;
        this.scrollStep = 1.0F / durationTicks;
        this.scrollProgress = 0.0F;
        this.owner.applyProgress();
    }

    boolean isScrolling() {
        return this.scrolling;
    }

    boolean isScrollIn() {
        return this.scrollIn;
    }

    float getScrollProgress() {
        return this.scrollProgress;
    }

    /**
     * When the owner's controller has no toggle state, or that state is not enabled, nothing
     * starts and busy stays clear, so FADE completes at once and the script continues.
     */
    private void startFade(boolean isIn, int durationTicks) {
        if (this.busy) {
            throw new RuntimeException(decodeString(""));
        }
        ToggleState settings = this.owner.getController().getToggleState();
        if (settings == null || !settings.enabled) {
            return;
        }
        this.busy = true;
        this.fading = true;
        this.fadeIn = isIn;
        this.fadeDuration = durationTicks;
        this.fadeElapsed = 0;
        this.owner.applyProgress();
    }

    boolean isFading() {
        return this.fading;
    }

    boolean isFadeIn() {
        return this.fadeIn;
    }

    /**
     * Ratio of elapsed fade ticks to total fade ticks; like scroll progress, it can exceed 1 after
     * the last update.
     */
    float getFadeProgress() {
        return (float) this.fadeElapsed / (float) this.fadeDuration;
    }

    /**
     * Throws when busy. A null value also removes the help bubble; otherwise a copy is kept. The
     * owner redraws either way.
     */
    private void setShowTarget(TextBuffer value) {
        if (this.busy) {
            throw new RuntimeException(decodeString(""));
        }
        if (this.showTarget != null) {
            this.showTarget.delete();
            this.showTarget = null;
        }
        if (value != null) {
            this.showTarget = value.duplicate();
        } else {
            this.clearBubble();
        }
        this.owner.updateFrame();
    }

    TextBuffer getShowTarget() {
        return this.showTarget;
    }

    /**
     * The bubble counts as set even when target is null; both buffers are copied, and any older
     * copies are freed first.
     */
    private void setBubble(TextBuffer target, TextBuffer reserved, int size, int x, int y) {
        this.hasBubble = true;
        if (this.bubbleTarget != null) {
            this.bubbleTarget.delete();
            this.bubbleTarget = null;
        }
        if (target != null) {
            this.bubbleTarget = target.duplicate();
        }
        if (this.bubbleReserved != null) {
            this.bubbleReserved.delete();
            this.bubbleReserved = null;
        }
        if (reserved != null) {
            this.bubbleReserved = reserved.duplicate();
        }
        this.bubbleSize = size;
        this.bubbleX = x;
        this.bubbleY = y;
    }

    /**
     * Moves the bubble without changing whether it is set, so a later HELP without X or Y keeps
     * this position.
     */
    public void setBubblePosition(int x, int y) {
        this.bubbleX = x;
        this.bubbleY = y;
    }

    private void clearBubble() {
        this.hasBubble = false;
        if (this.bubbleTarget != null) {
            this.bubbleTarget.delete();
            this.bubbleTarget = null;
        }
        if (this.bubbleReserved != null) {
            this.bubbleReserved.delete();
            this.bubbleReserved = null;
        }
    }

    boolean hasBubbleSet() {
        return this.hasBubble;
    }

    TextBuffer getBubbleTarget() {
        return this.bubbleTarget;
    }

    TextBuffer getBubbleReserved() {
        return this.bubbleReserved;
    }

    int getBubbleSize() {
        return this.bubbleSize;
    }

    int getBubbleX() {
        return this.bubbleX;
    }

    int getBubbleY() {
        return this.bubbleY;
    }

    /**
     * Interactions count wherever they are reported.
     */
    private void setInteract(boolean enabled) {
        this.interactAllowed = enabled;
        this.interactInside = false;
    }

    /**
     * With true, only interactions reported as inside count; with false, interaction is switched
     * off entirely because interactAllowed is false as well.
     */
    private void setInteractInside(boolean enabled) {
        this.interactAllowed = enabled;
        this.interactInside = enabled;
    }

    // Ends a running wait when interaction is allowed, or remembers the interaction for the next wait.
    boolean consumeInteract(boolean insideOnly) {
        // Only a timed wait can be cut short. During a scroll or fade the interaction is
        // remembered, and update retries it until a wait is running or interaction is switched
        // off.
        if (!this.interactAllowed) {
            this.interactConsumed = false;
            return false;
        } else if (this.interactInside && !insideOnly) {
            this.interactConsumed = false;
            return false;
        } else if (this.timed) {
            this.timed = false;
            this.busy = false;
            this.interactConsumed = false;
            return true;
        } else {
            this.interactConsumed = true;
            return true;
        }
    }

    /**
     * Ends any running wait and marks the script ended, so later waits do not hold it; scrolls and
     * fades keep running.
     */
    void finish() {
        if (this.timed) {
            this.timed = false;
            this.busy = false;
            this.interactConsumed = false;
        }
        this.ended = true;
    }

    /**
     * Nothing but reuse clears this flag.
     */
    private void requestForceHelp() {
        this.forceHelp = true;
        this.owner.updateFrame();
    }

    boolean isForceHelp() {
        return this.forceHelp;
    }

    public void load(DialogConfig configT) {
        super.load(configT);
    }

    /**
     * Clears effects, the bubble, the scratch builder, the show target and the font. ended,
     * visible, the interaction settings and forceHelp are left as they are.
     */
    public void reset() {
        super.reset();
        this.clearEffects();
        this.commandBuffer.setLength(0);
        if (this.showTarget != null) {
            this.showTarget.delete();
            this.showTarget = null;
        }
        if (this.fontTarget != null) {
            this.fontTarget.delete();
            this.fontTarget = null;
        }
    }

    /**
     * Returns false without acting when SHOW or WAIT arrives while busy. FONT and FORCE_HELP are
     * accepted at any time, and an unknown SHOW argument changes nothing but still returns true.
     * Anything unrecognised goes to the superclass.
     */
    protected boolean executeSimple(TextBuffer command, TextBuffer argument, PooledStringBuilder messageScratch) {
        if (command.equals(Names.COMMAND__FONT)) {
            this.setFont(argument);
        } else if (command.equals(Names.COMMAND__SHOW)) {
            if (this.isBusy()) {
                return false;
            }

            if (argument.equals(Names.COMMAND__SHOW__ON)) {
                // An empty message clears the show target; otherwise the message text becomes the
                // target and the scratch builder is emptied for the next message.
                if (messageScratch.size() == 0) {
                    this.setShowTarget(null);
                } else {
                    TextBuffer showValueT = messageScratch.view();
                    messageScratch.setLength(0);
                    this.setShowTarget(showValueT);
                    // setShowTarget keeps its own copy, so the view is freed here.
                    showValueT.delete();
                }
                // Showing a target switches interaction off; INTERACT or INTERACT_INSIDE must
                // follow to enable it again.
                this.setInteract(false);
            } else if (argument.equals(Names.COMMAND__SHOW__INTERACT)) {
                this.setInteract(true);
            } else if (argument.equals(Names.COMMAND__SHOW__INTERACT_INSIDE)) {
                this.setInteractInside(true);
            } else if (argument.equals(Names.COMMAND__SHOW__OFF)) {
                this.setShowTarget(null);
            }
        } else if (command.equals(Names.COMMAND__WAIT)) {
            if (this.isBusy()) {
                return false;
            }
            // The argument is a tick count; a negative count makes a wait that only an interaction
            // or finish can end.
            int frames = Errors.parseInt(argument);
            this.startTimer(frames);
        } else if (command.equals(Names.COMMAND__FORCE_HELP)) {
            this.requestForceHelp();
        } else {
            return super.executeSimple(command, argument, messageScratch);
        }
        return true;
    }

    /**
     * HELP is accepted even while busy; SCROLL and FADE are refused while busy and return false.
     * Unrecognised commands go to the superclass.
     */
    protected boolean executeCommand(TextBuffer command, PooledHashMap parameters, PooledStringBuilder messageScratch) {
        TextBuffer value;
        TextBuffer reserved;
        int intValue;
        if (command.equals(Names.COMMAND__HELP)) {
            value = (TextBuffer) parameters.get(Names.COMMAND__HELP__BUBBLE);
            // HELP without a bubble parameter removes the bubble.
            if (value == null) {
                this.clearBubble();
            } else {
                reserved = (TextBuffer) parameters.get(Names.COMMAND__HELP__BUBBLE_RESERVED);
                // Size defaults to 0, and X and Y default to the current bubble position, so HELP
                // can change the bubble text without moving the bubble.
                intValue = 0;

                TextBuffer valueT;
                valueT = (TextBuffer) parameters.get(Names.COMMAND__HELP__BUBBLE_SIZE);
                if (valueT != null) {
                    intValue = Errors.parseInt(valueT);
                }

                int intValue1;
                valueT = (TextBuffer) parameters.get(Names.COMMAND__HELP__X);
                if (valueT != null) {
                    intValue1 = Errors.parseInt(valueT);
                } else {
                    intValue1 = this.bubbleX;
                }

                int intValue2;
                valueT = (TextBuffer) parameters.get(Names.COMMAND__HELP__Y);
                if (valueT != null) {
                    intValue2 = Errors.parseInt(valueT);
                } else {
                    intValue2 = this.bubbleY;
                }

                this.setBubble(value, reserved, intValue, intValue1, intValue2);
            }
        } else if (command.equals(Names.COMMAND__SCROLL)) {
            if (this.isBusy()) {
                return false;
            }

            boolean isIn = false;
            value = (TextBuffer) parameters.get(Names.COMMAND__SCROLL__TYPE);
            if (value != null) {
                // Only the IN type scrolls in; any other type, or no type, scrolls out.
                isIn = value.equals(Names.COMMAND__SCROLL__TYPE__IN);
            }

            // The default speed of 1 gives scrollStep 1, so the scroll finishes on the first
            // update with at least one tick.
            intValue = 1;
            value = (TextBuffer) parameters.get(Names.COMMAND__SCROLL__SPEED);
            if (value != null) {
                intValue = Errors.parseInt(value);
            }

            this.startScroll(isIn, (float) intValue);
        } else if (command.equals(Names.COMMAND__FADE)) {
            if (this.isBusy()) {
                return false;
            }

            boolean isIn = false;
            value = (TextBuffer) parameters.get(Names.COMMAND__FADE__TYPE);
            if (value != null) {
                isIn = value.equals(Names.COMMAND__FADE__TYPE__IN);
            }

            // The default duration is 1 tick.
            intValue = 1;
            value = (TextBuffer) parameters.get(Names.COMMAND__FADE__TIME);
            if (value != null) {
                intValue = Errors.parseInt(value);
            }

            this.startFade(isIn, intValue);
        } else {
            return super.executeCommand(command, parameters, messageScratch);
        }
        return true;
    }

    /**
     * Clears running effects and the bubble through clearEffects, which also redraws the owner.
     */
    protected void onStep() {
        this.clearEffects();
    }

    /**
     * The owner is attached right after acquiring the instance.
     */
    public static OverlayEffect create(TriggerAnimator instanceT) {
        OverlayEffect instanceT1 = (OverlayEffect) pool.acquire();
        instanceT1.setOwner(instanceT);
        return instanceT1;
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Creates the scratch builder and resets the run state, including ended and forceHelp, which
     * reset leaves alone.
     */
    public void reuse() {
        super.reuse();
        this.commandBuffer = PooledStringBuilder.obtain();
        this.visible = false;
        this.busy = false;
        this.timed = false;
        this.ended = false;
        this.fading = false;
        this.hasBubble = false;
        this.bubbleX = 0;
        this.bubbleY = 0;
        this.interactAllowed = false;
        this.interactInside = false;
        this.interactConsumed = false;
        this.forceHelp = false;
    }

    /**
     * The superclass recycles first; then the builder is freed and the owner link is dropped.
     */
    public void recycle() {
        super.recycle();
        this.commandBuffer.delete();
        this.commandBuffer = null;
        this.owner = null;
    }

    /**
     * A missing class becomes NoClassDefFoundError, which escapes the static initializer unwrapped
     * because it is an Error.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex1) {
            throw new NoClassDefFoundError(ex1.getMessage());
        }
    }

    // XOR-decodes a string with a repeating five-value key.
    private static String decodeString(String obfuscated) {
        char[] encoded = obfuscated.toCharArray();
        int itemsLen = encoded.length;
        boolean breakpointLine;
        if (itemsLen <= 1) {
            breakpointLine = false;
        } else {
            breakpointLine = true;
        }

        boolean condition = breakpointLine;
        int j = 0;

        label29:
        while (true) {
            if (condition) {
                if (j >= itemsLen) {
                    return new String(encoded);
                }

                condition = false;
            } else {
                char[] buffer = encoded;
                int index = j;

                while (true) {
                    char character = buffer[index];
                    int secretKey;
                    // The key for a character depends only on j modulo 5, so applying this routine
                    // twice restores the input.
                    switch (j % 5) {
                        case 0:
                            secretKey = 52;
                            break;
                        case 1:
                            secretKey = 84;
                            break;
                        case 2:
                            secretKey = 53;
                            break;
                        case 3:
                            secretKey = 7;
                            break;
                        default:
                            secretKey = 101;
                    }

                    buffer[index] = (char)(character ^ secretKey);
                    ++j;
                    if (itemsLen != 0) {
                        condition = true;
                        continue label29;
                    }

                    buffer = encoded;
                    index = itemsLen;
                }
            }
        }
    }
}
