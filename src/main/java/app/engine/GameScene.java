/*
 * Wraps a logic object supplied by the subclass through createLogic and makes it a pooled actor.
 * onActivate attaches to the applet host and the frame loop, builds the logic, hands it the stored
 * blobs and the next LevelSpec from the host context, and onDeactivate deletes it again. Every
 * call into the logic is bracketed by attach(this) and detach(this), and each event handler does
 * nothing while logic is null. The active flag sets the frame loop interval and the host queue
 * limit. Seed blobs are kept only while SceneBase.flag42 is set and are handed out only after an
 * MD5 check against an expected digest, while counters and an optional PerfStats produce
 * diagnostic text for the worker's listener.
 */
package app.engine;

import app.config.SceneBase;
import app.engine.level.LevelSpec;
import app.engine.level.SceneHost;
import neat.pool.Errors;
import neat.pool.Md5Digest;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.system.Actor;
import neat.system.PooledInstanceFactory;
import neat.system.Worker;
import neat.system.WorkerListener;
import neat.system.applet.AppletHost2;
import neat.system.applet.PooledKeyPress;
import neat.system.applet.PooledKeyRelease;
import neat.system.applet.PooledMouseEventA;
import neat.system.applet.PooledMouseEventB;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.applet.ResourceProvider;
import neat.system.applet.Source;
import neat.system.graphics.renderer.Scene;
import neat.system.timing.ElapsedEvent;
import neat.system.timing.FrameLoop;
import neat.system.timing.IntervalEvent;

// Base scene: owns a logic object created by subclasses, forwards lifecycle and input events to it, optionally verifies seed blobs against an expected digest and keeps performance counters.
public abstract class GameScene extends Actor implements Source {

    /**
     * Created in initialize and deleted in disposeLogic; it is null before activation and after
     * disposal, and every forwarding method checks for that.
     */
    private app.engine.Scene logic = null;
    private SceneHost context = null;
    /**
     * Owned duplicate: a replaced value is deleted before the new duplicate is stored, and the
     * last one is deleted in recycle.
     */
    private TextBuffer stateBlob = null;
    /**
     * Last values given to setActive; applyState pushes them to the host, the frame loop and the
     * logic, and initialize reapplies them to each new logic.
     */
    private boolean active;
    private long delay;
    private TextBuffer primaryBlob = null;
    private TextBuffer secondaryBlob = null;
    private TextBuffer seedA = null;
    private TextBuffer seedB = null;
    private TextBuffer seedC = null;
    private TextBuffer seedD = null;
    private TextBuffer seedE = null;
    private TextBuffer seedF = null;
    private TextBuffer expectedDigest = null;
    /**
     * Reused across verifySeeds calls and reallocated only when the length of the combined text
     * changes.
     */
    private byte[] scratchBuffer = new byte[0];
    private int tickCount;
    /**
     * Counts sampleStats calls; a multiple of 20 emits the timing summary and a multiple of 10
     * emits the memory summary, so call 20 emits both.
     */
    private int sampleTicks;
    private long startTimeMillis;
    /**
     * A value of -1 means no timing summary has been taken since resetCounters.
     */
    private long lastSampleMillis;
    /**
     * Free memory, in thousands of bytes, at the previous memory summary; it is 0 after
     * resetCounters.
     */
    private long lastFreeMemory;
    private PerfStats perfStats = null;
    private static Class cachedClass;

    /**
     * Static, so every scene adds to and clears the same two accumulators.
     */
    public static int accumulatedTicks;
    public static int accumulatedEvents;
    public static int totalScenes = 0;
    /**
     * Divisor for the milliseconds between two timing summaries.
     */
    private static final long sampleInterval = 20L;
    private static final long memSampleInterval = 10L;
    public static final Object classLookupKey;

    static {
        // The class is loaded once and cached in cachedClass; a missing class surfaces as
        // NoClassDefFoundError from loadClass.
        Object obj = cachedClass != null ? cachedClass : (cachedClass = loadClass(xorString("")));
        classLookupKey = obj;
    }

    public void setContext(SceneHost context) {
        this.context = context;
    }

    private void releaseContext() {
        if (this.context != null) {
            context.delete();
            this.context = null;
        }
    }

    public void setStateBlob(TextBuffer blob) {
        if (stateBlob != null) {
            stateBlob.delete();
            stateBlob = null;
        }
        if (blob != null) {
            stateBlob = blob.duplicate();
        }
    }

    public TextBuffer getStateBlob() {
        return this.stateBlob;
    }

    /**
     * Stores both values and applies them at once, so a live logic, the frame loop and the host
     * all change together.
     */
    public void setActive(boolean active, long delay) {
        this.active = active;
        this.delay = delay;
        applyState();
    }

    private void applyState() {
        AppletHost2 host;
        // Active gives a frame loop interval of 1 and a host queue limit of 0; inactive gives 10
        // and 100. Each collaborator is updated only when resolve finds it.
        FrameLoop frameLoop = (FrameLoop) resolve(FrameLoop.label);
        if (frameLoop != null) {
            if (active) {
                frameLoop.setInterval(1L);
            } else {
                frameLoop.setInterval(10L);
            }
        }
        host = (AppletHost2) resolve(AppletHost2.contextKey);
        if (host != null) {
            if (active) {
                host.setQueueLimit(0);
            } else {
                host.setQueueLimit(100);
            }
        }
        // The logic receives the flag only inside an attached span, as with every other logic call
        // in this class.
        if (logic != null) {
            logic.attach(this);
            logic.setFlag(active, delay);
            logic.detach(this);
        }
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Keeps its own duplicates for a later initialize, while a live logic is given the caller's
     * buffers directly; a null argument clears the stored slot.
     */
    public void setInputs(TextBuffer blob1, TextBuffer blob2) {
        if (primaryBlob != null) {
            primaryBlob.delete();
            primaryBlob = null;
        }
        if (blob1 != null) {
            primaryBlob = blob1.duplicate();
        }
        if (secondaryBlob != null) {
            secondaryBlob.delete();
            secondaryBlob = null;
        }
        if (blob2 != null) {
            secondaryBlob = blob2.duplicate();
        }
        if (logic != null) {
            logic.setKeyBC(blob1, blob2);
        }
    }

    // Stores copies of the six seeds and the expected digest; ignored while the feature is disabled.
    public final void setSeeds(TextBuffer seedA, TextBuffer seedB, TextBuffer seedC, TextBuffer seedD, TextBuffer seedE, TextBuffer seedF, TextBuffer expected) {
        if (!SceneBase.flag42) {
            return;
        }
        // Each slot follows the same rule: delete the held duplicate, then store a duplicate of
        // the argument, so a null argument leaves the slot empty.
        if (this.seedA != null) {
            this.seedA.delete();
            this.seedA = null;
        }
        if (seedA != null) {
            this.seedA = seedA.duplicate();
        }
        if (this.seedB != null) {
            this.seedB.delete();
            this.seedB = null;
        }
        if (seedB != null) {
            this.seedB = seedB.duplicate();
        }
        if (this.seedC != null) {
            this.seedC.delete();
            this.seedC = null;
        }
        if (seedC != null) {
            this.seedC = seedC.duplicate();
        }
        if (this.seedD != null) {
            this.seedD.delete();
            this.seedD = null;
        }
        if (seedD != null) {
            this.seedD = seedD.duplicate();
        }
        if (this.seedE != null) {
            this.seedE.delete();
            this.seedE = null;
        }
        if (seedE != null) {
            this.seedE = seedE.duplicate();
        }
        if (this.seedF != null) {
            this.seedF.delete();
            this.seedF = null;
        }
        if (seedF != null) {
            this.seedF = seedF.duplicate();
        }
        if (expectedDigest != null) {
            expectedDigest.delete();
            expectedDigest = null;
        }
        if (expected != null) {
            expectedDigest = expected.duplicate();
        }
    }

    // Hashes the shared key and the seeds and compares the result with the expected digest.
    protected final boolean verifySeeds() {
        // When the feature is off this returns false and leaves any stored seeds alone; when no
        // expected digest is held it also returns false, but then clears every seed.
        if (!SceneBase.flag42) {
            return false;
        }
        boolean ok = false;
        if (expectedDigest != null) {
            // The hashed text is a separator, the shared SceneBase.text29, then seeds A, B and C,
            // the shared text again, seeds D, E and F and the shared text a third time, with a
            // separator before each piece and one at the end; a null seed or null shared text adds
            // only its separators.
            PooledStringBuilder builder = PooledStringBuilder.obtain();
            builder.append(xorString(""));
            if (SceneBase.text29 != null) {
                builder.append(SceneBase.text29);
            }
            builder.append(xorString(""));
            if (seedA != null) {
                builder.append(seedA);
            }
            builder.append(xorString(""));
            if (seedB != null) {
                builder.append(seedB);
            }
            builder.append(xorString(""));
            if (seedC != null) {
                builder.append(seedC);
            }
            builder.append(xorString(""));
            if (SceneBase.text29 != null) {
                builder.append(SceneBase.text29);
            }
            builder.append(xorString(""));
            if (seedD != null) {
                builder.append(seedD);
            }
            builder.append(xorString(""));
            if (seedE != null) {
                builder.append(seedE);
            }
            builder.append(xorString(""));
            if (seedF != null) {
                builder.append(seedF);
            }
            builder.append(xorString(""));
            if (SceneBase.text29 != null) {
                builder.append(SceneBase.text29);
            }
            builder.append(xorString(""));
            TextBuffer combined = builder.snapshot();
            int len = combined.getLength();
            // If getBytes writes fewer bytes than the length, for example 10 of 12, bytes 10 and
            // 11 are set to zero so leftovers from an earlier call never reach the hash.
            if (len != scratchBuffer.length) {
                scratchBuffer = new byte[len];
            }
            len = combined.getBytes(0, len, scratchBuffer, 0);
            for (int i = len; i < scratchBuffer.length; i++) {
                scratchBuffer[i] = 0;
            }
            combined.delete();
            Md5Digest hasher = Md5Digest.obtain();
            // The whole buffer is hashed, not just len bytes, so any zero padding is part of the
            // input.
            byte[] digest = hasher.digest(scratchBuffer);
            TextBuffer textDigest = Errors.fromBytes(digest, digest.length);
            // Both sides are lowercased, so an expected digest in upper or mixed case still
            // matches.
            TextBuffer normalizedDigest = textDigest.toLowerCase();
            TextBuffer normalizedExpected = expectedDigest.toLowerCase();
            ok = normalizedDigest.equals(normalizedExpected);
            // Each pooled buffer and the hasher are released once the comparison is done.
            normalizedExpected.delete();
            normalizedDigest.delete();
            textDigest.delete();
            hasher.delete();
        }
        // A mismatch discards the whole seed set.
        if (!ok) {
            // This path also runs when no expected digest was held. Afterwards every getter
            // returns null until setSeeds stores a new set.
            if (this.expectedDigest != null) {
                this.expectedDigest.delete();
                this.expectedDigest = null;
            }
            if (this.seedA != null) {
                this.seedA.delete();
                this.seedA = null;
            }
            if (this.seedB != null) {
                this.seedB.delete();
                this.seedB = null;
            }
            if (this.seedC != null) {
                this.seedC.delete();
                this.seedC = null;
            }
            if (this.seedD != null) {
                this.seedD.delete();
                this.seedD = null;
            }
            if (this.seedE != null) {
                this.seedE.delete();
                this.seedE = null;
            }
            if (this.seedF != null) {
                this.seedF.delete();
                this.seedF = null;
            }
        }
        return ok;
    }

    /**
     * Runs the full digest check again on every call. A failed check clears all six seeds, so
     * every other seed getter returns null afterwards too.
     */
    final TextBuffer getSeedA() {
        if (!SceneBase.flag42) {
            return null;
        }
        if (!verifySeeds()) {
            return null;
        }
        return this.seedA;
    }

    final TextBuffer getSeedB() {
        if (!SceneBase.flag42) {
            return null;
        }
        if (!verifySeeds()) {
            return null;
        }
        return this.seedB;
    }

    final TextBuffer getSeedC() {
        if (!SceneBase.flag42) {
            return null;
        }
        if (!verifySeeds()) {
            return null;
        }
        return this.seedC;
    }

    final TextBuffer getSeedD() {
        if (!SceneBase.flag42) {
            return null;
        }
        if (!verifySeeds()) {
            return null;
        }
        return this.seedD;
    }

    final TextBuffer getSeedE() {
        if (!SceneBase.flag42) {
            return null;
        }
        if (!verifySeeds()) {
            return null;
        }
        return this.seedE;
    }

    final TextBuffer getSeedF() {
        if (!SceneBase.flag42) {
            return null;
        }
        if (!verifySeeds()) {
            return null;
        }
        return this.seedF;
    }

    /**
     * Throws RuntimeException when the worker's listener is not a ValueCallback; sampleStats calls
     * this on every invocation, even when it emits nothing.
     */
    public ValueCallback getStatsSink() {
        Worker worker = (Worker) resolve(Worker.contextKey);
        WorkerListener listener = worker.getListener();
        if (!(listener instanceof ValueCallback)) {
            throw new RuntimeException(xorString(""));
        }
        return (ValueCallback) listener;
    }

    /**
     * Also clears the static accumulators, which affects every scene that shares them.
     */
    protected void resetCounters() {
        this.tickCount = 0;
        this.sampleTicks = 0;
        this.startTimeMillis = System.currentTimeMillis();
        // The -1 sentinel makes the first timing summary use its own time as the base, so the rate
        // it reports is 0.
        this.lastSampleMillis = -1L;
        this.lastFreeMemory = 0L;
        accumulatedTicks = 0;
        accumulatedEvents = 0;
    }

    private void countTick(int delta) {
        this.tickCount++;
    }

    // Every 20 calls emits an uptime and timing summary on channel 0; every 10 calls a memory summary on channel 1.
    private void sampleStats() {
        long elapsed;
        long rem;

        this.sampleTicks++;
        ValueCallback cb = getStatsSink();

        if (this.sampleTicks % 20L == 0L) {
            long now = System.currentTimeMillis();
            if (this.lastSampleMillis < 0L) {
                this.lastSampleMillis = now;
            }
            // Time since the previous summary divided by 20: 1000 ms gives 50, and the later delta
            // - 20L then gives 30.
            long delta = (now - this.lastSampleMillis) / this.sampleInterval;
            this.lastSampleMillis = now;
            // Uptime in whole seconds is split into days, hours, minutes and seconds: 90061 s
            // gives 1 day, 1 hour, 1 minute and 1 second.
            long diff = (now - this.startTimeMillis) / 1000L;
            long seconds = diff % 60L;
            long minutes = (diff /= 60L) % 60L;
            long hours = (diff /= 60L) % 24L;
            diff /= 24L;
            PooledStringBuilder builder = PooledStringBuilder.obtain();
            builder.append(xorString(""));
            
            // Days, hours and minutes are printed only when they are non-zero; seconds are always
            // printed.
            if (diff > 0L) {
                builder.append(diff);
                builder.append("");
            }
            if (hours > 0L) {
                builder.append(hours);
                builder.append("");
            }
            if (minutes > 0L) {
                builder.append(minutes);
                builder.append("");
            }
            builder.append((int) seconds);
            builder.append(xorString(""));
            builder.append(delta);
            builder.append(xorString(""));
            builder.append(delta - 20L);
            builder.append(xorString(""));
            // accumulatedTicks is averaged over the 20 calls, and both accumulators restart after
            // the summary is sent.
            builder.append(accumulatedTicks / 20L);
            builder.append(xorString(""));
            builder.append(accumulatedEvents);
            builder.append(xorString(""));
            cb.onData(0, builder.snapshot());
            accumulatedTicks = 0;
            accumulatedEvents = 0;
        }

        if (this.sampleTicks % 10L == 0L) {
            Runtime runtime = Runtime.getRuntime();
            PooledStringBuilder memory = PooledStringBuilder.obtain();
            memory.append(xorString(""));
            // rem is the drop in free memory, in thousands of bytes, since the previous summary,
            // so a negative value means free memory grew. The first summary after a reset is
            // negative unless free memory is under 1000 bytes.
            elapsed = runtime.freeMemory() / 1000L;
            rem = this.lastFreeMemory - elapsed;
            this.lastFreeMemory = elapsed;
            if (rem < 0L) {
                memory.append(xorString(""));
            } else if (rem == 0L) {
                memory.append("");
            } else {
                memory.append(rem);
            }
            memory.append(xorString(""));
            memory.append(runtime.totalMemory() / 1000L);
            memory.append(xorString(""));
            memory.append(PooledInstanceFactory.countInUse());
            cb.onData(1, memory.snapshot());
        }
    }

    /**
     * The scene owns the stats it is given: the previous object is deleted first, and null simply
     * leaves no stats attached.
     */
    public void setPerfStats(PerfStats stats) {
        if (this.perfStats != null) {
            this.perfStats.delete();
        }
        this.perfStats = stats;
    }

    public PerfStats getPerfStats() {
        return this.perfStats;
    }

    // Instrumentation hooks; they only act when debugging is enabled and stats are attached.
    private void recordEvent(int n) {
        if (SceneBase.debugEnabled && this.perfStats != null) {
            this.perfStats.addEvents(n);
        }
    }

    private void recordFrame() {
        if (SceneBase.debugEnabled && this.perfStats != null) {
            this.perfStats.recordFrame();
        }
    }

    public void resetPerfStats() {
        if (SceneBase.debugEnabled && this.perfStats != null) {
            this.perfStats.resetWindow();
        }
    }

    /**
     * Called from onActivate. setContext must already have been called, because the level is taken
     * from the context's holder.
     */
    private void initialize() {
        attachTo(AppletHost2.contextKey);
        attachTo(FrameLoop.label);
        // Blobs set before activation are handed over here; the input pair is passed only when at
        // least one of the two exists.
        this.logic = createLogic();
        this.logic.setKeyA(this.stateBlob);
        if (this.primaryBlob != null || this.secondaryBlob != null) {
            this.logic.setKeyBC(this.primaryBlob, this.secondaryBlob);
        }

        Scene scene = (Scene) resolve(Scene.poolKey);
        // Runs after the logic exists, so the new logic receives the current active flag and
        // delay.
        applyState();
        // Takes the next member from the context holder. Anything but a LevelSpec aborts
        // activation with a RuntimeException whose message ends with the context.
        Member member = this.context.holder.pollNext();
        if (!(member instanceof LevelSpec)) {
            throw new RuntimeException(new StringBuffer(xorString("")).append(this.context).toString());
        }

        // The level model is installed and the pending work applied within one attached span.
        this.logic.attach(this);
        this.logic.setModel((LevelSpec) member);
        this.logic.applyPending();
        this.logic.detach(this);
    }

    /**
     * process() routes here, so each process call runs only the Actor's own processing.
     */
    private void stopBase() {
        super.process();
    }

    private void disposeLogic() {
        if (this.logic != null) {
            // delete() runs while the logic is attached to this scene; the guard avoids a second
            // attach when it already is.
            if (!this.logic.isAttached()) {
                this.logic.attach(this);
            }
            this.logic.delete();
            this.logic = null;
            // The context is released here only when a logic existed; recycle releases it in the
            // other cases.
            releaseContext();
        }
    }

    protected abstract app.engine.Scene createLogic();

    protected void onActivate() {
        initialize();
    }

    protected void process() {
        stopBase();
    }

    protected void onDeactivate() {
        // Disposal errors are not rethrown. In debug mode they are recorded on perfStats, then
        // reported through the worker listener's onFail, and any failure while reporting is
        // swallowed.
        try {
            disposeLogic();
        } catch (Throwable t) {
            if (SceneBase.debugEnabled) {
                if (this.perfStats != null) {
                    this.perfStats.recordError(xorString(""), t);
                }
            }
            try {
                Worker worker = (Worker) resolve(Worker.contextKey);
                worker.getListener().onFail();
            } catch (Throwable t2) {
                // Ignored.
            }
        }
    }

    protected int getPriority() {
        return 1;
    }

    public void receiveEvent(IntervalEvent e1) {
        // The duration is counted before the logic check, so perfStats sees events even when no
        // logic exists.
        recordEvent((int) e1.duration);
        PooledInstanceFactory.countInUse();
        if (this.logic != null) {
            this.logic.attach(this);
        } else {
            return;
        }
        this.logic.tick((int) e1.duration);
        // The tick may end with logic cleared, so detach is called only if it still exists.
        if (this.logic != null) {
            this.logic.detach(this);
        } else {
            return;
        }
        System.currentTimeMillis();
    }

    public void receiveEvent(ElapsedEvent d) {
        // The frame is counted and the scene rendered every time, even when no logic exists; when
        // a logic exists its update runs before the render.
        recordFrame();
        if (this.logic != null) {
            this.logic.attach(this);
            this.logic.updateAll();
            this.logic.detach(this);
        }
        Scene scene = (Scene) resolve(Scene.poolKey);
        scene.render();
    }

    /**
     * Each input handler passes its event to one dispatch method of the logic inside an attached
     * span, and drops the event when there is no logic.
     */
    public void receiveEvent(PooledMouseEventC e1) {
        if (this.logic != null) {
            this.logic.attach(this);
            this.logic.dispatchTouchStart(e1);
            this.logic.detach(this);
        }
    }

    public void receiveEvent(PooledMouseEventD e1) {
        if (this.logic != null) {
            this.logic.attach(this);
            this.logic.dispatchTouchMove(e1);
            this.logic.detach(this);
        }
    }

    public void receiveEvent(PooledMouseEventA e1) {
        if (this.logic != null) {
            this.logic.attach(this);
            this.logic.dispatchKeyUp(e1);
            this.logic.detach(this);
        }
    }

    public void receiveEvent(PooledMouseEventB e1) {
        if (this.logic != null) {
            this.logic.attach(this);
            this.logic.dispatchKeyDown(e1);
            this.logic.detach(this);
        }
    }

    public void receiveEvent(PooledKeyPress e1) {
        if (this.logic != null) {
            this.logic.attach(this);
            this.logic.dispatchClick(e1);
            this.logic.detach(this);
        }
    }

    public void receiveEvent(PooledKeyRelease e1) {
        if (this.logic != null) {
            this.logic.attach(this);
            this.logic.dispatchRelease(e1);
            this.logic.detach(this);
        }
    }

    // Resources come from the applet host.
    public ResourceProvider open() {
        return (ResourceProvider) resolve(AppletHost2.contextKey);
    }

    public void close() {
        // Nothing to drop when the applet host lets this source go.
    }

    /**
     * Runs when the scene is reused from the pool: it clears the active state and delay and
     * restarts the counters, but does not push the new state to the frame loop or host.
     */
    public void reuse() {
        super.reuse();
        this.active = false;
        this.delay = 0L;
        resetCounters();
    }

    /**
     * Releases what the scene owns. The context and every held buffer are deleted, while logic and
     * perfStats lose only their references here.
     */
    public void recycle() {
        super.recycle();
        this.perfStats = null;
        this.logic = null;
        releaseContext();
        if (this.stateBlob != null) {
            this.stateBlob.delete();
            this.stateBlob = null;
        }
        if (this.primaryBlob != null) {
            this.primaryBlob.delete();
            this.primaryBlob = null;
        }
        if (this.secondaryBlob != null) {
            this.secondaryBlob.delete();
            this.secondaryBlob = null;
        }
        if (this.seedA != null) {
            this.seedA.delete();
            this.seedA = null;
        }
        if (this.seedB != null) {
            this.seedB.delete();
            this.seedB = null;
        }
        if (this.seedC != null) {
            this.seedC.delete();
            this.seedC = null;
        }
        if (this.seedD != null) {
            this.seedD.delete();
            this.seedD = null;
        }
        if (this.seedE != null) {
            this.seedE.delete();
            this.seedE = null;
        }
        if (this.seedF != null) {
            this.seedF.delete();
            this.seedF = null;
        }
        if (this.expectedDigest != null) {
            this.expectedDigest.delete();
            this.expectedDigest = null;
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked and can be thrown from a
     * static initialiser.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e1) {
            throw new NoClassDefFoundError(e1.getMessage());
        }
    }

    // Decodes an obfuscated string with a repeating five-character XOR key.
    private static String xorString(String str) {
        // Each char is XORed in place with 34, 19, 97, 13 or 40, chosen by its index mod 5.
        // Because XOR undoes itself, a second call on the result gives back the input.
        char[] chars = str.toCharArray();
        int len = chars.length;
        int keyIdx = 0;
        int k = (len <= 1 ? 0 : 1);
        // k is a state flag: non-zero means test for the end, zero means transform chars[keyIdx].
        // It is set again after each char, so indices are visited in order from 0 until keyIdx
        // reaches len.
        while (true) {
            if (k != 0) {
                if (keyIdx >= len) {
                    return new String(chars);
                }
                k = 0;
                continue;
            }
            int key = switch (keyIdx % 5) {
                case 0  -> 34;
                case 1  -> 19;
                case 2  -> 97;
                case 3  -> 13;
                default -> 40;
            };
            char ch = chars[keyIdx];
            ch = (char) (ch ^ key);
            chars[keyIdx] = ch;
            keyIdx++;
            k = (len != 0 ? 1 : 0);
            if (k != 0) {
                k = 1;
                continue;
            }
            chars = chars;
            keyIdx = len;
        }
    }
}
