/*
 * Collects usage statistics for named actions on top of PerfStats and writes them into a text
 * payload. start makes a copy of an action name current, addEvents adds frame counts to that
 * action while it is current, and recordStep, recordCancel or recordAbort close out a step or the
 * whole action. recordStep also updates per-key tables of completions and ticks. onBuildPayload
 * reads all of this state back. reuse creates the two per-key maps and recycle frees them, so the
 * other methods may only run between those two calls.
 */
package app.effects;

import app.model.ToggleState;
import app.engine.PerfStats;
import neat.pool.Errors;
import neat.pool.PooledHashMap;
import neat.pool.PooledInteger;
import neat.pool.PooledStringBuilder;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class ActionTracker extends PerfStats {
    /**
     * Built once during class initialization from the Class object returned by loadClass and
     * cached in cachedClass; create and delete go through this factory.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ActionTracker.cachedClass != null ? ActionTracker.cachedClass : (ActionTracker.cachedClass = loadClass(decodeString(""))));
    /**
     * Lifetime counters since the last reuse. averageTicks is totalTicks divided by completeCount
     * using integer division. maxValue is the largest value passed to recordValue and is never
     * below 0, because it starts at 0.
     */
    private int startCount;
    private int completeCount;
    private int cancelCount;
    private int abortCount;
    private int averageTicks;
    private int totalTicks;
    private int maxValue;
    /**
     * The tracker's own copy of the current action's name, or null when no action is running; it
     * is deleted whenever the action ends, is replaced or the instance is recycled.
     */
    private TextBuffer currentKey = null;

    /**
     * When true, starting another action while this one is current first records a step for it.
     */
    private boolean keepAlive;
    /**
     * sessionTicks counts ticks since start and pendingTicks counts ticks since the last step or
     * resetTicks; addEvents grows both, but only while an action is current.
     */
    private int sessionTicks;
    private int stepTicks;
    private int pendingTicks;
    private int stepCount;
    private int lastValue;
    /**
     * Keyed by copies of action names: recordStep adds 1 per step to the totalsByKey entry and
     * adds the step's pending ticks to the countsByKey entry.
     */
    private PooledHashMap totalsByKey = null;
    private PooledHashMap countsByKey = null;
    /**
     * Set by applyOptions; until it is set the option fields are not written to the payload, so
     * reuse only needs to clear this flag.
     */
    private boolean hasOptions;
    private boolean optionLoop;
    private boolean optionHold;
    private boolean optionFlag;
    private boolean optionReverse;
    private static Class cachedClass;

    /**
     * A null name is ignored and leaves any current action untouched. Otherwise the current action
     * is ended first, with a recorded step if it was started with persist set, and the per-action
     * counters restart at zero. The name is duplicated, so the caller keeps ownership of the
     * buffer it passed.
     */
    public void start(TextBuffer actionName, boolean persist) {
        if (actionName == null) {
            return;
        }

        if (this.currentKey != null) {
            if (this.keepAlive) {
                // Runs before the key is deleted, so the outgoing action's pending ticks are
                // credited to its own entries in the per-key maps.
                this.recordStep();
            }
            this.currentKey.delete();
            this.currentKey = null;
        }
        this.sessionTicks = 0;
        this.stepTicks = 0;
        this.pendingTicks = 0;
        this.stepCount = 0;
        this.lastValue = 0;
        ++this.startCount;
        this.currentKey = actionName.duplicate();
        this.keepAlive = persist;
        this.notifyChange(3);
    }

    /**
     * Discards the ticks gathered since the last step without counting them anywhere; sessionTicks
     * keeps them.
     */
    public void resetTicks() {
        this.pendingTicks = 0;
    }

    /**
     * Counts one completed step: pendingTicks is added to the lifetime total and, if an action is
     * current, to that action's entries, and is then cleared. Example: steps of 30 and 45 pending
     * ticks give totalTicks 75 and averageTicks 75 / 2 = 37. With no current action only the
     * lifetime figures change.
     */
    public void recordStep() {
        ++this.completeCount;
        this.totalTicks += this.pendingTicks;
        this.averageTicks = this.totalTicks / this.completeCount;
        if (this.currentKey != null) {
            // The get calls below dereference their results without a null check, so this branch
            // must leave an entry for the key in both maps; each map gets its own copy of the key
            // and its own zero counter.
            if (!this.totalsByKey.hasKey(this.currentKey)) {
                this.totalsByKey.remove(this.currentKey.duplicate(), PooledInteger.obtain(0));
                this.countsByKey.remove(this.currentKey.duplicate(), PooledInteger.obtain(0));
            }

            PooledInteger consumedBuffer = (PooledInteger) this.totalsByKey.get(this.currentKey);
            consumedBuffer.setValue(consumedBuffer.getValue() + 1);
            PooledInteger totalBuffer = (PooledInteger) this.countsByKey.get(this.currentKey);
            totalBuffer.setValue(totalBuffer.getValue() + this.pendingTicks);
        }

        this.stepTicks = 0;
        this.pendingTicks = 0;
        ++this.stepCount;
        this.notifyChange(1);
    }

    /**
     * Counts an abort and drops the current action without recording a step, so its pending ticks
     * are lost; unlike start and recordStep, it sends no change notification.
     */
    public void recordAbort() {
        ++this.abortCount;
        if (this.currentKey != null) {
            this.currentKey.delete();
            this.currentKey = null;
        }

        this.sessionTicks = 0;
        this.stepTicks = 0;
        this.pendingTicks = 0;
        this.stepCount = 0;
        this.lastValue = 0;
    }

    /**
     * Same reset as recordAbort, but counted as a cancel.
     */
    public void recordCancel() {
        ++this.cancelCount;
        if (this.currentKey != null) {
            this.currentKey.delete();
            this.currentKey = null;
        }

        this.sessionTicks = 0;
        this.stepTicks = 0;
        this.pendingTicks = 0;
        this.stepCount = 0;
        this.lastValue = 0;
    }

    /**
     * Keeps both the latest and the highest value seen; because maxValue starts at 0, negative
     * values only change lastValue.
     */
    public void recordValue(int i) {
        if (this.maxValue < i) {
            this.maxValue = i;
        }
        this.lastValue = i;
        this.notifyChange(2);
    }

    /**
     * options must not be null; the four flags are copied, so later changes to options are not
     * seen here.
     */
    public void applyOptions(ToggleState options) {
        this.hasOptions = true;
        this.optionLoop = options.loop;
        this.optionHold = options.hold;
        this.optionFlag = options.flag;
        this.optionReverse = options.reverse;
    }

    /**
     * The base class and the change notification see every call, but frames count toward an action
     * only while one is current; frames reported between actions are not added to any action.
     */
    public void addEvents(int frames) {
        super.addEvents(frames);
        this.notifyChange(0);
        if (this.currentKey != null) {
            this.pendingTicks += frames;
            this.sessionTicks += frames;
        }
    }

    public void recordFrame() {
        super.recordFrame();
    }

    /**
     * After the base payload this appends the lifetime counters, with averageTicks formatted as
     * time. The current-action section follows only while an action runs, then one line per key,
     * then the option flags if applyOptions ran since reuse. Each buffer from Errors.formatTime is
     * deleted right after it is appended.
     */
    protected void onBuildPayload(PooledStringBuilder buffer) {
        super.onBuildPayload(buffer);
        buffer.append(decodeString(""));
        buffer.append(this.startCount);
        buffer.append(decodeString(""));
        buffer.append(this.completeCount);
        buffer.append(decodeString(""));
        TextBuffer durationBuffer = Errors.formatTime(this.averageTicks, true);
        buffer.append(durationBuffer);
        durationBuffer.delete();
        buffer.append(decodeString(""));
        buffer.append(this.cancelCount);
        buffer.append(decodeString(""));
        buffer.append(this.abortCount);
        buffer.append(decodeString(""));
        buffer.append(this.maxValue);
        buffer.append(decodeString(""));
        if (this.currentKey != null) {
            buffer.append(decodeString(""));
            buffer.append(this.currentKey);
            buffer.append(decodeString(""));
            TextBuffer sessionBuffer = Errors.formatTime(this.sessionTicks, true);
            buffer.append(sessionBuffer);
            sessionBuffer.delete();
            buffer.append(decodeString(""));
            buffer.append(this.stepCount);
            buffer.append(decodeString(""));
            TextBuffer pendingBuffer = Errors.formatTime(this.pendingTicks, true);
            buffer.append(pendingBuffer);
            pendingBuffer.delete();
            buffer.append(decodeString(""));
            buffer.append(this.lastValue);
            buffer.append(decodeString(""));
        }

        // Keys come from totalsByKey, so a name is listed only once it has completed a step; the
        // iterator is deleted after the loop.
        Poolable iterator = this.totalsByKey.iterator();
        while (iterator.isInUse()) {
            TextBuffer keyValue = (TextBuffer) iterator.getValue();
            PooledInteger totalValue = (PooledInteger) this.totalsByKey.get(keyValue);
            if (totalValue != null) {
                buffer.append(decodeString(""));
                buffer.append(keyValue);
                buffer.append(decodeString(""));
                buffer.append(totalValue.getValue());
                buffer.append("");
            }

            PooledInteger countValue = (PooledInteger) this.countsByKey.get(keyValue);
            if (countValue != null) {
                buffer.append(decodeString(""));
                buffer.append(keyValue);
                buffer.append(decodeString(""));
                TextBuffer ticksBuffer = Errors.formatTime(countValue.getValue(), true);
                buffer.append(ticksBuffer);
                ticksBuffer.delete();
                buffer.append("");
            }

            buffer.append("\n");
        }

        iterator.delete();
        if (this.hasOptions) {
            buffer.append(decodeString(""));
            buffer.append(this.optionLoop);
            buffer.append(decodeString(""));
            buffer.append(this.optionHold);
            buffer.append(decodeString(""));
            buffer.append(this.optionFlag);
            buffer.append(decodeString(""));
            buffer.append(this.optionReverse);
            buffer.append(decodeString(""));
        }
    }

    public static ActionTracker create() {
        return (ActionTracker) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Zeroes the counters and obtains fresh per-key maps. currentKey is already null after
     * recycle. keepAlive matters only while an action is current, and the option flags stay hidden
     * until applyOptions sets hasOptions.
     */
    public void reuse() {
        super.reuse();
        this.startCount = 0;
        this.completeCount = 0;
        this.cancelCount = 0;
        this.abortCount = 0;
        this.averageTicks = 0;
        this.totalTicks = 0;
        this.maxValue = 0;
        this.sessionTicks = 0;
        this.stepTicks = 0;
        this.pendingTicks = 0;
        this.stepCount = 0;
        this.lastValue = 0;
        this.totalsByKey = PooledHashMap.obtain();
        this.countsByKey = PooledHashMap.obtain();
        this.hasOptions = false;
    }

    /**
     * Frees both maps with their values and the current key before the base class recycles. The
     * maps are null afterwards, so recordStep and onBuildPayload must not run again until reuse.
     */
    public void recycle() {
        this.totalsByKey.deleteAllValues();
        this.totalsByKey.delete();
        this.totalsByKey = null;
        this.countsByKey.deleteAllValues();
        this.countsByKey.delete();
        this.countsByKey = null;
        if (this.currentKey != null) {
            this.currentKey.delete();
            this.currentKey = null;
        }
        super.recycle();
    }

    /**
     * A missing class becomes NoClassDefFoundError; because that is an Error, it leaves the static
     * initializer unwrapped.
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

        label32:
        while (true) {
            // A one-character string goes straight to the inner loop, while longer strings pass
            // the j check first. After each character the inner loop sets condition and jumps
            // back, so the outer loop returns once j reaches the length.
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
                    // The key for a character depends only on j modulo 5, so running the result
                    // through this routine again restores the input.
                    switch (j % 5) {
                        case 0:
                            secretKey = 75;
                            break;
                        case 1:
                            secretKey = 38;
                            break;
                        case 2:
                            secretKey = 83;
                            break;
                        case 3:
                            secretKey = 44;
                            break;
                        default:
                            secretKey = 76;
                    }

                    buffer[index] = (char)(character ^ secretKey);
                    ++j;
                    if (itemsLen != 0) {
                        condition = true;
                        continue label32;
                    }

                    buffer = encoded;
                    index = itemsLen;
                }
            }
        }
    }
}
