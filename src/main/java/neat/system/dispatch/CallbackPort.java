/*
 * ConnectedPort whose drainOne can record or replay events through a slot of an owning Message.
 * attach sets the owner and slot, and reset clears them to Message.defaultValue. Mode 1 stores
 * each polled event in the slot, mode 2 delivers the slot's stored event instead of the polled
 * one, and mode 0 or no owner behaves like a plain port. recycle gives the owner a chance to
 * handle this port before the queue and links are released.
 */
package neat.system.dispatch;

import neat.system.PooledInstanceFactory;
import neat.system.message.Message;
import neat.system.message.MessageHandler;

public class CallbackPort extends ConnectedPort implements MessageHandler {

    private static PooledInstanceFactory pool = new PooledInstanceFactory(CallbackPort.classRef != null ? CallbackPort.classRef : (CallbackPort.classRef = resolveClass(decryptString(""))));

    private Message owner = null;

    private int slot;

    private int mode;

    private static Class classRef;

    /**
     * In mode 1 a null poll is stored too, so an empty queue clears the slot and returns false; in
     * mode 2 the result depends only on the slot, so it can deliver even when the queue is empty.
     */
    public boolean drainOne() {
        RefCounted event = this.poll();
        if (this.mode != 0 && this.owner != null) {
            if (this.mode == 1) {
                this.owner.setSlot(this.slot, event);
            } else if (this.mode == 2) {
                event = (RefCounted)this.owner.getSlot(this.slot);
            }
        }

        if (event == null) {
            return false;
        } else {
            this.deliver(event);
            return true;
        }
    }

    /**
     * Only 0, 1 and 2 change drainOne; any other value behaves like 0.
     */
    public void setState(int state) {
        this.mode = state;
    }

    public void attach(Message node, int index) {
        this.owner = node;
        this.slot = index;
    }

    public void reset() {
        this.owner = null;
        this.slot = Message.defaultValue();
    }

    public static CallbackPort obtainCallback() {
        return (CallbackPort)pool.acquire();
    }

    /**
     * Sets the flag after acquiring, since EventPort.reuse resets it to false.
     */
    public static CallbackPort obtainWithFlag(boolean threadSafe) {
        CallbackPort port = obtainCallback();
        port.setThreadSafe(threadSafe);
        return port;
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Mode returns to 0 and the slot to its default, so a reused port starts in plain mode.
     */
    public void reuse() {
        super.reuse();
        this.slot = Message.defaultValue();
        this.mode = 0;
    }

    /**
     * The owner is notified before super.recycle frees the dispatcher and queue.
     */
    public void recycle() {
        if (this.owner != null) {
            this.owner.handleDeferred(this);
        }

        super.recycle();
    }

    /**
     * Turns the checked ClassNotFoundException into an error so it can run in the pool's static
     * initializer.
     */
    static Class resolveClass(String className) {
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
                        mask = 85;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    default:
                        mask = 79;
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
