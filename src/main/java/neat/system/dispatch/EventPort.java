/*
 * Reference-counted event queue that feeds one receiver. dispatch retains each event and enqueues
 * it, drainOne polls one, and deliver hands it to the receiver and then releases it. When
 * threadSafe is set, a private lock guards the queue and receiver. A port is itself an
 * EventReceiver, so receiving an event just dispatches it into this queue, which lets ports be
 * chained. Instances come from a pool, with reuse and recycle making and freeing the queue.
 */
package neat.system.dispatch;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import neat.pool.ElementQueue;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class EventPort implements EventReceiver, Recyclable {

    private static PooledInstanceFactory pool = new PooledInstanceFactory(EventPort.classRef != null ? EventPort.classRef : (EventPort.classRef = loadClassNamed(decryptString(""))));

    private ElementQueue queue = null;

    private EventReceiver receiver = null;

    /**
     * When true, dispatch drops events instead of queuing them.
     */
    private boolean bypass = false;

    /**
     * Cleared by reuse; the static factories and subclasses set it after acquiring.
     */
    private boolean threadSafe = false;

    /**
     * Transient, so readObject makes a new one.
     */
    private transient Object lock = new Object();

    private static Class classRef;

    public void setBypass(boolean value) {
        this.bypass = value;
    }

    protected void setThreadSafe(boolean value) {
        this.threadSafe = value;
    }

    /**
     * The queue keeps the reference taken by retain. In bypass the event is retained then
     * released, so an event with count 0 goes to 1 and back to 0 and is deleted; in the
     * thread-safe branch that release runs after the lock is left.
     */
    public void dispatch(RefCounted event) {
        boolean probablyCrashed;
        if (!this.threadSafe) {
            event.retain();
            if (this.bypass) {
                event.release();
            } else {
                this.queue.enqueue(event);
            }
        } else {

            event.retain();
            probablyCrashed = false;
            synchronized(this.lock) {
                if (this.bypass) {
                    probablyCrashed = true;
                } else {
                    this.queue.enqueue(event);
                }
            }

            if (probablyCrashed) {
                event.release();
            }
        }

    }

    /**
     * Counts only non-null queue entries.
     */
    public int size() {
        if (!this.threadSafe) {
            return this.queue.getNonNullCount();
        } else {
            synchronized(this.lock) {
                return this.queue.getNonNullCount();
            }
        }
    }

    /**
     * Returns false when poll finds no event, so callers such as stepTimes can drain past the end
     * without error.
     */
    public boolean drainOne() {
        RefCounted event = this.poll();
        if (event == null) {
            return false;
        } else {
            this.deliver(event);
            return true;
        }
    }

    protected RefCounted poll() {
        if (!this.threadSafe) {
            return (RefCounted)this.queue.dequeue();
        } else {
            synchronized(this.lock) {
                return (RefCounted)this.queue.dequeue();
            }
        }
    }

    /**
     * Releases after receiveEvent returns, which ends the reference taken in dispatch and deletes
     * the event if that was the last one.
     */
    protected void deliver(RefCounted event) {
        this.receiver.receiveEvent(event);
        event.release();
    }

    public void setReceiver(EventReceiver value) {
        if (!this.threadSafe) {
            this.receiver = value;
        } else {
            synchronized(this.lock) {
                this.receiver = value;
            }
        }

    }

    public void receiveEvent(RefCounted event) {
        this.dispatch(event);
    }

    public static EventPort obtainInstance() {
        return (EventPort)pool.acquire();
    }

    /**
     * reuse clears threadSafe, so the flag is set here after acquiring.
     */
    public static EventPort obtainThreadSafe(boolean threadSafe) {
        EventPort port = (EventPort)pool.acquire();
        port.setThreadSafe(threadSafe);
        return port;
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Gives a fresh queue and clears both flags; the receiver is left for subclasses or callers to
     * set.
     */
    public void reuse() {
        this.queue = ElementQueue.obtain();
        this.bypass = false;
        this.threadSafe = false;
    }

    /**
     * Frees the queue and drops the receiver so the pooled instance holds no references.
     */
    public void recycle() {
        this.queue.delete();
        this.queue = null;
        this.receiver = null;
    }

    /**
     * In thread-safe mode the default write runs under the lock, so the queue cannot change while
     * it is written.
     */
    private void writeObject(ObjectOutputStream output) throws IOException {
        if (!this.threadSafe) {
            output.defaultWriteObject();
        } else {
            synchronized(this.lock) {
                output.defaultWriteObject();
            }
        }

    }

    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
        input.defaultReadObject();
        this.lock = new Object();
    }

    /**
     * Turns the checked ClassNotFoundException into an error so it can run in the pool's static
     * initializer.
     */
    static Class loadClassNamed(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException cfe) {
            throw new NoClassDefFoundError(cfe.getMessage());
        }
    }

    // XOR-decodes an obfuscated literal with a repeating five-value key.
    private static String decryptString(String strval) {
        char[] chars = strval.toCharArray();
        int len = chars.length;
        int i = 0;
        boolean checkEnd = len > 1;
        while(true) {
            if (checkEnd) {
                if (i >= len) {
                    return new String(chars);
                }
                checkEnd = false;
                continue;
            }

            char[] ca = chars;
            int xc = i;

            while(true) {
                char ch = ca[xc];

                int mask;
                switch(i % 5) {
                    case 0:
                        mask = 113;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 63;
                        break;
                    default:
                        mask = 100;
                }

                ca[xc] = (char)(ch ^ mask);
                ++i;
                if (len != 0) {
                    checkEnd = true;
                    break;
                }

                ca = chars;
                xc = len;
            }
        }
    }
}
