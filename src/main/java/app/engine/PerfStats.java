/*
 * Collects frame-rate and event statistics and publishes them as a text report through the
 * Reporter base. recordFrame turns frame counts into minimum, average and maximum FPS over 2000 ms
 * windows. addEvents adds up event counts and publishes when the total passes a threshold that
 * grows by 120000, then 600000, then 1800000 for each later report. Instances come from a shared
 * pool through getInstance and go back through delete; reuse resets the counters to their unset
 * sentinels, and recycle releases the extra text.
 */
package app.engine;

import neat.pool.Errors;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.reporting.Reporter;
import neat.system.PooledInstanceFactory;

public class PerfStats extends Reporter {

    private static int windowMillis = 2000;
    private static int[] noIntervals = {};
    private static int[] defaultIntervals = {2, 10, 30};
    /**
     * Static, so setAutoFlush on any instance changes the schedule for all instances.
     */
    private static int[] activeIntervals = defaultIntervals;
    private static PooledInstanceFactory pool;

    static {
        pool = new PooledInstanceFactory(PerfStats.cachedClass != null ? PerfStats.cachedClass
                : (PerfStats.cachedClass = PerfStats.loadClass(xorString(""))));
    }

    protected long startMillis;
    protected int totalEvents;
    private long windowStart;
    private int framesInWindow;
    private int totalFrames;
    private int totalElapsed;
    private int minFps;
    private int avgFps;
    private int maxFps;
    private int intervalIndex;
    private int nextThreshold;
    private TextBuffer extraData = null;
    private static Class cachedClass;

    public void setExtraData(TextBuffer text) {
        if (this.extraData != null) {
            this.extraData.delete();
            this.extraData = null;
        }
        if (text != null)
            this.extraData = text.duplicate();
    }

    public void addEvents(int count) {
        // The first call fixes the start time that onBuildPayload measures elapsed time from.
        if (this.startMillis < 0L)
            this.startMillis = System.currentTimeMillis();
        this.totalEvents += count;
        // Nothing happens until the running total is greater than nextThreshold.
        if (this.totalEvents <= this.nextThreshold)
            return;
        // reuse sets nextThreshold to -1, so the first call only schedules. Reports then follow
        // once the total passes 120000, 720000 and 2520000, and every 1800000 after that. A single
        // large count publishes only once, so the next call may publish again.
        if (this.nextThreshold < 0) {
            this.intervalIndex = 0;
            this.nextThreshold = 0;
        } else {
            this.intervalIndex++;
            if (this.intervalIndex >= activeIntervals.length)
                this.intervalIndex = activeIntervals.length - 1;
            // Report the stats gathered so far.
            publish();
        }
        // And schedule the next report.
        int interval = activeIntervals[this.intervalIndex] * 1000;
        // Positive entries are scaled by 60000, so 2 becomes 120000; a negative entry is used as
        // its absolute value without the factor of 60.
        if (interval >= 0)
            interval *= 60;
        else
            interval = -interval;
        this.nextThreshold += interval;
    }

    public void publish() {
        // If building the payload fails, the partial text is discarded and replaced by a fixed
        // prefix and the error description, so a report is still sent.
        PooledStringBuilder builder = PooledStringBuilder.obtain();
        try {
            onBuildPayload(builder);
        } catch (Throwable t) {
            builder.setLength(0);
            builder.append(xorString(""));
            builder.append(Errors.describe(t));
        }
        TextBuffer message = builder.snapshot();
        TextBuffer routingHeader = TextBuffer.obtainFrom(xorString(""));
        sendPayload(routingHeader, message);
        // Both pooled buffers are deleted once the payload has been handed to sendPayload.
        routingHeader.delete();
        message.delete();
    }

    public void recordFrame() {
        this.framesInWindow++;
        long now = System.currentTimeMillis();
        // A value of -1 means no window has started yet, so the first frame opens one.
        if (this.windowStart < 0L)
            this.windowStart = now;
        int elapsed = (int) (now - this.windowStart);
        if (elapsed >= windowMillis) {
            // For example, 120 frames over 2000 ms give 60.
            int currentFps = this.framesInWindow * 1000 / elapsed;
            // The first reading, or any reading below the minimum, sets the minimum; other
            // readings may raise the maximum. Readings of 60, 55 and 58 give a minimum of 55 and a
            // maximum of 58, and the maximum stays -1 until a reading at or above the minimum
            // comes in.
            if (currentFps >= this.minFps && this.minFps >= 0) {
                if (currentFps > this.maxFps || this.maxFps < 0)
                    this.maxFps = currentFps;
            } else {
                this.minFps = currentFps;
            }
            this.totalFrames += this.framesInWindow;
            this.totalElapsed += elapsed;
            // The average covers every window since resetWindow, not only the latest one.
            this.avgFps = this.totalFrames * 1000 / this.totalElapsed;
            this.framesInWindow = 0;
            this.windowStart = now;
        }
    }

    /**
     * A value of -1 marks min, max and average as having no reading yet, and it is printed as -1.
     */
    public void resetWindow() {
        this.windowStart = -1L;
        this.framesInWindow = 0;
        this.totalFrames = 0;
        this.totalElapsed = 0;
        this.minFps = -1;
        this.maxFps = -1;
        this.avgFps = -1;
    }

    public static PerfStats getInstance() {
        return (PerfStats) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    @Override
    public void setAutoFlush(boolean flush) {
        super.setAutoFlush(flush);
        if (flush)
            activeIntervals = PerfStats.noIntervals;
        else
            activeIntervals = PerfStats.defaultIntervals;
    }

    @Override
    protected void onBuildPayload(PooledStringBuilder builder) {
        super.onBuildPayload(builder);
        // Elapsed time is measured from the first addEvents call since reuse.
        int elapsedMs = (int) (System.currentTimeMillis() - this.startMillis);
        TextBuffer elapsedText = Errors.toText(elapsedMs, true);
        builder.append(xorString(""));
        builder.append(elapsedText);
        elapsedText.delete();
        TextBuffer eventsText = Errors.toText(this.totalEvents, true);
        builder.append(xorString(""));
        builder.append(eventsText);
        eventsText.delete();
        builder.append(xorString(""));
        builder.append(this.avgFps);
        builder.append(xorString(""));
        builder.append(this.minFps);
        builder.append(xorString(""));
        builder.append(this.maxFps);
        builder.append(xorString(""));
        builder.append(xorString(""));
        // Memory values here are raw bytes, unlike the thousands used in the scene summary.
        builder.append(Runtime.getRuntime().freeMemory());
        builder.append(xorString(""));
        builder.append(Runtime.getRuntime().totalMemory());
        builder.append(xorString(""));
        builder.append(PooledInstanceFactory.countInUse());
        builder.append("");
        // Text from setExtraData is added only when present; the payload always ends with a
        // newline.
        if (this.extraData != null) {
            builder.append(xorString(""));
            builder.append(this.extraData);
            builder.append("");
        }
        builder.append("\n");
    }

    @Override
    public void reuse() {
        super.reuse();
        // The -1 start time and threshold make the next addEvents restart both the clock and the
        // report schedule.
        this.startMillis = -1L;
        this.totalEvents = 0;
        resetWindow();
        this.intervalIndex = 0;
        this.nextThreshold = -1;
    }

    @Override
    public void recycle() {
        if (this.extraData != null) {
            this.extraData.delete();
            this.extraData = null;
        }
        super.recycle();
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Encrypt/decrypt string for string obfuscation.
     *
     * @param s Input string (plain or encrypted)
     * @return for crypted string - decrypted, for plain - encrypted
     */
    private static String xorString(final String s) {
        final int KEY_SIZE = 5;            // Key size, chars
        final char[] key = {
                0x4D,         // Encryption key
                0x29,
                0x78,
                0x70,
                0x73
        };

        final char[] chars = s.toCharArray();
        final int len = chars.length;
        int i = 0, k = len <= 1 ? 0 : 1;
        // k is 0 for inputs of at most one char, so the first pass skips the bounds test; after
        // that k is 1 and i < len ends the loop.
        for (; k != 0 ? i < len : true; i++, k = len != 0 ? 1 : 0) {
            chars[i] = (char) (chars[i] ^ key[i % KEY_SIZE]);
        }
        return new String(chars);
    }
}
