package neat.system.timing;

import neat.system.dispatch.RefCounted;

/**
 *
 * Abstract base class for events that are valid for a point in time.
 */
public abstract class TimedEvent extends RefCounted {

    /* Event Properties */
    public long timestamp;

    public static int count = 0;
}// end of class TimedEvent
