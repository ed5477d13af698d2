package neat.system.message;

/**
 *
 * Interface describing methods needed by most any handler at any level.
 */
public interface MessageHandler {

    /*
     * Constants
     */

    int IDLE = 0;

    int RUNNING = 1;

    int PAUSED = 2;

    int DONE = 3;

    /**
     * Set the current state of this handler.
     * 
     * @param state
     */
    public void setState(int state);

    /**
     * Attach a Message to this handler.
     * 
     * @param message
     * @param state
     */
    public void attach(Message message, int state);

    /**
     * Reset the current handler.
     */
    public void reset();
}// end of interface MessageHandler
