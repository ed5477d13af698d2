package neat.system.dispatch;

import neat.pool.TextBuffer;

/**
 *
 * Interface for classes capable of receiving events.
 */
public interface EventReceiver {

    /*
     * Constants
     */

    public static TextBuffer receiveEventKey = TextBuffer
            .obtainFrom("receiveEvent");

    /*
     * Methods
     */

    /**
     * @param thisEvent
     */
    public void receiveEvent(RefCounted thisEvent);
}// end of interface EventReceiver
