/*
 * Unchecked exception that Worker.checkSuspended throws to unwind its own task thread.
 */
package neat.system;

public class SuspendException extends RuntimeException {

    public SuspendException() {
    }

    public SuspendException(String e) {
        super(e);
    }
}
