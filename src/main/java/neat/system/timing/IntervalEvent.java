/*
 * Pooled TimedEvent that carries one slice of a frame, sent by FrameLoop between the ClockEvent
 * and the ElapsedEvent. create takes an instance from the class-wide pool and sets both the
 * counter stamp and the duration, and delete returns it. The pool's class is resolved once, at
 * class initialization.
 */
package neat.system.timing;

import neat.system.PooledInstanceFactory;

/**
 *
 * Event delivering timing information.
 */
public class IntervalEvent extends TimedEvent {

    /*
     * Constants
     */

    /* Reusable local object */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(IntervalEvent.poolClass != null ? IntervalEvent.poolClass : (IntervalEvent.poolClass = IntervalEvent.classFor(unscramble(""))));

    /*
     * Fields
     */

    public long duration;

    /**
     * No initializer, so the Class assigned during pool's initialization is kept.
     */
    private static Class poolClass;

    /*
     * Methods
     */

    public static IntervalEvent create(long timestamp, long duration) {

        IntervalEvent interval;

        // Both fields are overwritten because a pooled instance keeps its previous values.
        interval = (IntervalEvent) pool.acquire();
        interval.timestamp = timestamp;
        // In FrameLoop this is sliceSize for a full slice, or a shorter multiple of 10 for the
        // remainder; slice 30 with 20 ms left gives 20.
        interval.duration = duration;
        return interval;
    }

    /*
     * neat.system.Recyclable.delete()
     */
    public void delete() {
        pool.release(this);
    }

    /*
     * Helper method(s) for retrieving pool class
     */
    static Class classFor(String s) {
        try {
            // A lookup failure becomes NoClassDefFoundError, which a static initializer may throw.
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
                        key = 90;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 48;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 83;
                        break;
                }
                // XOR with one of five keys by index modulo 5; index 8 uses the case 3 key.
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
}// end of class IntervalEvent
