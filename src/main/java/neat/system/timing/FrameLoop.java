/*
 * Produces timing events frame by frame. While running is true, each process pass measures the
 * time since lastTime and clamps it between interval and MAX_STEP. It folds that span into
 * averageInterval and sleeps interval ms. It then sends a ClockEvent, IntervalEvents that split
 * the averaged span into sliceSize pieces counted in MIN_STEP steps, an ElapsedEvent and a
 * TickEvent. running is cleared as the ClockEvent goes out and is set again only by
 * receiveEvent(TickEvent), so no frame starts until a tick arrives.
 */
package neat.system.timing;

import neat.system.Actor;
import neat.system.PooledInstanceFactory;

/**
 *
 * A system timing facility that provides basic frame timing functions.
 */
public class FrameLoop extends Actor {

    /*
     * Constants
     */

    /* Reusable local object */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(FrameLoop.poolClass != null ? FrameLoop.poolClass : (FrameLoop.poolClass = FrameLoop.classFor(unscramble(""))));

    public static final Object label = unscramble("");

    /**
     * Step of the emission loop and the smallest slice setSliceSize accepts.
     */
    public static final long MIN_STEP = 10;

    public static final long DEFAULT_STEP = 20;

    /**
     * Upper bound for a measured span and for setInterval; time beyond it is dropped.
     */
    public static final long MAX_STEP = 100;

    /*
     * Fields
     */

    public boolean running;

    public long interval;

    public volatile long lastTime;

    public long averageInterval;

    /**
     * Stamped into every event sent and increased once per IntervalEvent.
     */
    public long frameIndex;

    public long sliceSize;

    private static Class poolClass;

    /*
     * Methods
     */

    public void setSliceSize(long slice) {

        if (slice < MIN_STEP) {
            throw new RuntimeException(unscramble(""));
        }
        sliceSize = slice;
    }

    public void setInterval(long period) {

        // Accepts 1 to MAX_STEP inclusive; a rejected value is appended to the exception message.
        if (period <= 0 || period > MAX_STEP) {
            throw new RuntimeException(new StringBuffer(
                    unscramble(""))
                                    .append(period).toString());
        }
        interval = period;
    }

    /*
     * Actor.onActivate()
     */
    protected void onActivate() {

        attachTo(label);
        renewPort();
        running = true;
        // Timing starts at activation, so the first span runs until the first process pass, raised
        // to interval if shorter.
        lastTime = System.currentTimeMillis();
        averageInterval = 0;
        frameIndex = 0;
    }

    /*
     * Actor.process()
     */
    protected void process() {

        if (running) {

            /* Get timestamp and period covered in this slice */
            long timestamp = System.currentTimeMillis();
            // With interval 20: lastTime 1000 and now 1005 gives 5, raised to 20 with lastTime
            // moved back to 985. Now 1250 gives 250, cut to 100 with lastTime moved to 1150, so
            // the skipped 150 ms produce no events.
            long intervalTime = timestamp - lastTime;
            if (intervalTime < interval) {
                intervalTime = interval;
                lastTime = timestamp - intervalTime;
            } else if (intervalTime > MAX_STEP) {
                lastTime += intervalTime - MAX_STEP;
                intervalTime = MAX_STEP;
            }

            /* Smooth the average interval */
            averageInterval += (intervalTime - averageInterval) / 3;
            // Long division truncates toward zero: average 20 and span 50 gives 30, then span 20
            // gives 30 plus -10/3, which is 27. Starting from 0 with span 20 yields 6, which is
            // raised to 20.
            if (averageInterval < interval) {
                averageInterval = interval;
            }

            long targetTime = lastTime + averageInterval;

            /* Sleep for the frame interval */
            Thread.yield();
            try {
                // The sleep comes before any event is sent; an interrupt only ends it early.
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
            }

            /* Inject the clock event */
            running = false;
            send(ClockEvent.create(frameIndex));

            /* Emit interval events for the remaining time in 10 ms steps */
            long intervalSum = 0;
            // With lastTime 985, target 1005 and sliceSize 10, steps at 995 and 1005 send two
            // events of 10. With sliceSize 15, sums of 10, then 20 (send 15, keep 5), then 15
            // (send 15, keep 0) follow the same rule.
            for (; lastTime + MIN_STEP <= targetTime; lastTime += MIN_STEP) {

                if ( (intervalSum += MIN_STEP) >= sliceSize) {
                    send(IntervalEvent.create(frameIndex, sliceSize));
                    frameIndex++;
                    intervalSum -= sliceSize;
                }
            }

            /* Send remaining slice */
            if (intervalSum != 0) {
                // A leftover shorter than a slice, such as 20 when sliceSize is 30, goes out as
                // one shorter event.
                send(IntervalEvent.create(frameIndex, intervalSum));
                frameIndex++;
            }

            /* Send frame elapsed notification */
            send(ElapsedEvent.create(frameIndex));

            /* Inject the tick event */
            send(TickEvent.create(frameIndex));
        }

        // Runs on every pass, including those where running is false and nothing is sent.
        step();
    }

    public void receiveEvent(TickEvent tickEvent) {

        // A tick may re-arm the loop only after a frame has cleared running; a second tick throws,
        // and the event is included in the message.
        if (running) {
            throw new RuntimeException(
                             new StringBuffer().append(unscramble(""))
                            .append(tickEvent).append(unscramble("")).toString());
        }

        running = true;
    }

    /*
     * Factory and Recyclable Methods
     */

    public static FrameLoop create(Actor actor) {
        FrameLoop instance = (FrameLoop) pool.acquire();
        instance.bindTo(actor, label);
        return instance;
    }

    /*
     * neat.system.Recyclable.delete()
     */
    public void delete() {
        pool.release(this);
    }

    /*
     * neat.system.Recyclable.reuse()
     */
    public void reuse() {

        super.reuse();
        // A reused loop stays idle until onActivate, with interval 20 and sliceSize 10 as
        // defaults.
        running = false;
        interval = DEFAULT_STEP;
        sliceSize = MIN_STEP;
    }

    /*
     * neat.system.Recyclable.recycle()
     */
    public void recycle() {

        super.recycle();
    }

    /*
     * Helper method(s) for retrieving pool class
     */
    static Class classFor(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /* Decodes an encoded string constant */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd = length > 1;
        while (true) {
            if (checkEnd) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = false;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char c = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 109;
                        break;
                    case 1:
                        key = 6;
                        break;
                    case 2:
                        key = 125;
                        break;
                    case 3:
                        key = 126;
                        break;
                    default:
                        key = 64;
                        break;
                }
                // In-place XOR with a key chosen by index modulo 5.
                target[position] = (char) (c ^ key);
                index++;
                if (length != 0) {
                    checkEnd = true;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }
}// end of class FrameLoop
