/*
 * Pooled TimedEvent that FrameLoop sends last in each frame; FrameLoop.receiveEvent(TickEvent) is
 * where its running flag is set again for the next frame. create takes an instance from the
 * class-wide pool and stamps it, and delete returns it. The pool's class is resolved once, at
 * class initialization.
 */
package neat.system.timing;

import neat.system.PooledInstanceFactory;

/**
 *
 * Marker event signaling the end of frame processing.
 */
public class TickEvent extends TimedEvent {

    /*
     * Constants
     */

    /* Reusable local object */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(TickEvent.poolClass != null ? TickEvent.poolClass : (TickEvent.poolClass = TickEvent.classFor(unscramble(""))));

    /**
     * No initializer, so the value set while pool initialized survives.
     */
    private static Class poolClass;

    /*
     * Methods
     */

    public static TickEvent create(long timestamp) {

        TickEvent tickEvent;

        tickEvent = (TickEvent) pool.acquire();
        // Carries the same counter value as the frame's ElapsedEvent, since FrameLoop sends
        // nothing that changes it between the two.
        tickEvent.timestamp = timestamp;
        return tickEvent;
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
            // Wraps the checked lookup failure so static field initialization can use it.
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
                        key = 92;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 124;
                        break;
                    case 3:
                        key = 62;
                        break;
                    default:
                        key = 67;
                        break;
                }
                // In-place XOR with a key chosen by index modulo 5; index 9 takes the default key.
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
}// end of class TickEvent
