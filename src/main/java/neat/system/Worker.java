/*
 * Pooled actor that runs a loop on a ThreadedTask and reports to a WorkerListener. obtain takes an
 * instance from the pool, sets the listener and binds it under contextKey. Its first activate
 * builds the frame loop, Message and AppletHost2, then renews its port. run calls execute until
 * the task stops, and execute asks the listener whether to step, backing off if not. suspend,
 * resume and checkSuspended share a lock, and a SuspendException thrown on the task's own thread
 * ends run with onFail. Serialization writes the suspended flag by hand and rebuilds the task and
 * listener on read.
 */
package neat.system;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import neat.pool.TextBuffer;
import neat.pool.ThreadedTask;
import neat.system.applet.AppletHost2;
import neat.system.message.Message;
import neat.system.message.MessageHandler;
import neat.system.timing.FrameLoop;

public class Worker extends Actor implements Runnable, MessageHandler, InputValidatable {

    /**
     * The pooled class is loaded by name through loadClassNamed and cached in workerClass, so pool
     * and contextKey share one Class object.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(Worker.workerClass != null ? Worker.workerClass : (Worker.workerClass = loadClassNamed(decryptString(""))));

    /**
     * Key under which obtain binds the worker and onActivate stores the listener in the Message.
     */
    public static final Object contextKey = Worker.workerClass != null ? Worker.workerClass : (Worker.workerClass = loadClassNamed(decryptString("")));

    private static final long timeoutMillis = 1000L;

    /**
     * Transient fields are rebuilt on deserialization: readObject makes a new lock and state,
     * suspended is written by hand, and validateObject restores the listener.
     */
    private transient WorkerListener listener = null;

    private transient Object lock = new Object();

    private transient boolean suspended;

    private transient ThreadedTask state = null;

    /**
     * 0 after reuse; any nonzero mode checks the Message's closed state in execute, and mode 3
     * yields instead of acquiring in advance and backoff.
     */
    private int mode;

    private static Class workerClass;

    /**
     * When the message is closed, an exception from advance, SuspendException included, goes to
     * message.fail rather than out of run; the message is stopped after every pass.
     */
    public void execute() throws SuspendException {
        if (this.mode == 0) {
            this.advance();
        } else {
            Message message = (Message)this.resolve(Message.typeKey);
            if (message.isClosed()) {
                try {
                    this.advance();
                } catch (Exception e) {
                    message.fail(e);
                }
            } else {
                this.advance();
            }
        }

        Message message = (Message)this.resolve(Message.typeKey);
        if (message != null) {
            message.stop();
        }

    }

    /**
     * Same back-off as backoff, taken only when the listener refuses the step.
     */
    private void advance() {
        if (!this.listener.canStep(this)) {
            if (this.mode != 3) {
                this.acquire();
            } else {
                Thread.yield();
            }
        }

    }

    public void backoff() {
        if (this.mode != 3) {
            this.acquire();
        } else {
            Thread.yield();
        }

    }

    /**
     * Calls resume first so a pending suspension is cancelled and reported, then marks suspended
     * and schedules this worker on the task under the lock.
     */
    public void suspend() {
        this.resume();
        synchronized(this.lock) {
            this.suspended = true;
            this.state.schedule(this);
        }

    }

    /**
     * The listener is copied before release prunes the shared map, and onSuspend runs outside the
     * lock.
     */
    public void resume() {
        synchronized(this.lock) {
            if (!this.suspended) {
                return;
            }

            this.state.cancel();
            this.suspended = false;
        }

        WorkerListener cb = this.listener;
        this.release();
        cb.onSuspend();
    }

    /**
     * On the task's own thread this throws SuspendException, which run catches; any other thread
     * gets a RuntimeException instead.
     */
    public void checkSuspended() {
        synchronized(this.lock) {
            if (this.suspended) {
                if (this.state.isRunningOnCurrentThread()) {
                    throw new SuspendException();
                } else {
                    throw new RuntimeException(decryptString(""));
                }
            }
        }
    }

    public AppletHost2 getClock() {
        return (AppletHost2)this.resolve(AppletHost2.contextKey);
    }

    public WorkerListener getListener() {
        return this.listener;
    }

    /**
     * The Message must exist before renewPort, which resolves it to hand over the new port, and
     * combine stores the listener so validateObject can recover it.
     */
    protected void onActivate() {
        FrameLoop.create(this);
        Message message = Message.create((Actor)this);
        message.sendTo(this);
        AppletHost2.create(this, this.listener.getTask());
        this.renewPort();
        message.combine(contextKey, this.listener);
        this.listener.onBegin(this);
    }

    protected void process() {
        super.process();
    }

    /**
     * The running check is taken under the lock on each pass, so a stopped task ends the loop
     * before the next execute.
     */
    public void run() {
        while(true) {
            synchronized(this.lock) {
                if (!this.state.isRunning()) {
                    return;
                }
            }

            try {
                this.execute();
            } catch (SuspendException se) {
                WorkerListener wh = this.listener;
                this.resume();
                wh.onFail();
                return;
            }
        }
    }

    public void setState(int mode) {
        this.mode = mode;
    }

    public void attach(Message m, int id) {
    }

    public void reset() {
    }

    /**
     * suspended is transient, so it is written after the default fields, in the order readObject
     * reads it.
     */
    private void writeObject(ObjectOutputStream output) throws IOException {
        output.defaultWriteObject();
        synchronized(this.lock) {
            output.writeBoolean(this.suspended);
        }
    }

    /**
     * The listener stays null here until validateObject restores it from the Message.
     */
    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
        input.defaultReadObject();
        this.lock = new Object();
        this.suspended = input.readBoolean();
        TextBuffer tb = TextBuffer.obtainFrom(decryptString(""));
        this.state = ThreadedTask.createNamed(tb);
        tb.delete();
    }

    /**
     * Restores the listener from the Message and, if the worker was suspended when written,
     * schedules it again on the new task.
     */
    public void validateObject() throws InvalidObjectException {
        Message m = (Message)this.resolve(Message.typeKey);
        this.listener = (WorkerListener)m.transform(contextKey);
        if (this.suspended) {
            this.suspend();
        }

    }

    /**
     * bind throws if the pooled instance is still bound, so the pool must return recycled workers.
     */
    public static Worker obtain(WorkerListener listener) {
        Worker worker = (Worker)pool.acquire();
        worker.listener = listener;
        worker.bind(contextKey);
        return worker;
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Each reuse gets a new named task and resets mode to 0; the TextBuffer is deleted once the
     * task is created.
     */
    public void reuse() {
        super.reuse();
        this.suspended = false;
        TextBuffer tb = TextBuffer.obtainFrom(decryptString(""));
        this.state = ThreadedTask.createNamed(tb);
        tb.delete();
        this.mode = 0;
        Logger.show();
    }

    /**
     * Deletes the task before super.recycle deactivates the worker and returns its port.
     */
    public void recycle() {
        this.state.delete();
        this.state = null;
        this.listener = null;
        super.recycle();
    }

    /**
     * Turns the checked ClassNotFoundException into an error so it can be called from static field
     * initializers.
     */
    static Class loadClassNamed(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ce) {
            throw new NoClassDefFoundError(ce.getMessage());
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
                        mask = 94;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 40;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    default:
                        mask = 93;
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
