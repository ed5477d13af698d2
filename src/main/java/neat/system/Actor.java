/*
 * Base for pooled actors that share a ReusableMap through which they find each other by key. bind
 * starts a new map and bindTo joins a parent's map, each recording this actor with its payload.
 * Each actor owns a ConnectedPort, taken in reuse: send queues events on it, step drains them, and
 * attachTo subscribes this actor to another actor's port. activate runs the onActivate hook on its
 * first call and then process on every call. recycle undoes the binding and returns the port to
 * its pool.
 */
package neat.system;

import neat.system.dispatch.CallbackPort;
import neat.system.dispatch.ConnectedPort;
import neat.system.dispatch.EventReceiver;
import neat.system.dispatch.RefCounted;
import neat.system.message.Message;

public abstract class Actor implements Recyclable, EventReceiver {

    /**
     * Null until bind or bindTo runs and again after recycle; actors bound through bindTo hold the
     * same map object, so entries one adds are visible to all.
     */
    private ReusableMap binding = null;

    private Object payload = null;

    private ConnectedPort port = null;

    private boolean active = true;

    /**
     * Starts a fresh shared map for this actor; calling it again before recycle throws, so an
     * actor is bound once per pool cycle.
     */
    protected void bind(Object value) {
        if (this.binding != null) {
            throw new RuntimeException(decryptString("") +
                this + decryptString("") + value + "");
        } else {
            this.payload = value;
            this.binding = ReusableMap.obtain();
            this.binding.put(this, value);
        }
    }

    /**
     * Joins the parent's map instead of making a new one; getBinding throws if the parent itself
     * is not bound yet.
     */
    protected void bindTo(Actor parent, Object value) {
        if (this.binding != null) {
            throw new RuntimeException(decryptString("") +
                this + decryptString("") + value + "");
        } else {
            this.payload = value;
            this.binding = parent.getBinding();
            this.binding.put(this, value);
        }
    }

    /**
     * Throws rather than return null, so callers can rely on a non-null payload.
     */
    public Object getPayload() {
        if (this.payload == null) {
            throw new RuntimeException(decryptString("") +
                this + decryptString(""));
        } else {
            return this.payload;
        }
    }

    private ReusableMap getBinding() {
        if (this.binding == null) {
            throw new RuntimeException(decryptString("") +
                this + decryptString("") + this.payload + "");
        } else {
            return this.binding;
        }
    }

    /**
     * Looks the key up in the shared map, so any actor bound to the same map resolves the same
     * keys to the same actor.
     */
    public Actor resolve(Object key) {
        if (this.binding == null) {
            throw new RuntimeException(decryptString("") +
                this + decryptString("") + this.payload + "");
        } else {
            return this.binding.getEntry(key);
        }
    }

    /**
     * Prunes the shared map, which affects every actor bound to it, not just this one.
     */
    protected void release() {
        this.binding.prune();
    }

    protected int getPriority() {
        return 0;
    }

    /**
     * Final so subclasses cannot change it; same bound check as resolve, then calls releaseAll on
     * the shared map.
     */
    protected final void acquire() {
        if (this.binding == null) {
            throw new RuntimeException(decryptString("") +
                this + decryptString("") + this.payload + "");
        } else {
            this.binding.releaseAll();
        }
    }

    /**
     * The active flag starts true and is set false here after the first onActivate, so the hook
     * runs once per pool cycle while process runs on every call.
     */
    final void activate() {
        if (this.active) {
            this.onActivate();
            this.active = false;
        }

        this.process();
    }

    /**
     * Runs onDeactivate only if activate has already run onActivate, then restores the flag so a
     * later activate runs the hook again.
     */
    final void deactivate() {
        if (!this.active) {
            this.onDeactivate();
            this.active = true;
        }

    }

    protected void onActivate() {
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Default work is one drained event per activate call.
     */
    protected void process() {
        this.step();
    }

    protected void onDeactivate() {
    }

    /**
     * Queues the event on this actor's own port; it reaches listeners only when step or stepTimes
     * drains it.
     */
    protected void send(RefCounted event) {
        this.port.dispatch(event);
    }

    protected void step() {
        this.port.drainOne();
    }

    /**
     * Drains count events; for example count 3 calls drainOne three times, and zero or a negative
     * count calls it none.
     */
    protected void stepTimes(int count) {
        for(int i = count; i-- > 0; this.port.drainOne()) {
            ;
        }

    }

    /**
     * Subscribes this actor to the port of the actor found under key, so events drained there
     * arrive in this actor's receiveEvent.
     */
    protected void attachTo(Object key) {
        Actor parent = this.resolve(key);
        parent.port.attach(this);
    }

    protected void detachFrom(Object key) {
        Actor parent = this.resolve(key);
        parent.port.detach(this);
    }

    /**
     * Links are copied into the new port before the old one is deleted, since deleting it recycles
     * its dispatcher; the Message found in the shared map is then handed the new port.
     */
    protected void renewPort() {
        CallbackPort cb = CallbackPort.obtainCallback();
        if (this.port != null) {
            this.port.copyLinksFrom(cb);
            this.port.delete();
            this.port = null;
        }

        this.port = cb;
        Message message = (Message)this.resolve(Message.typeKey);
        message.sendTo(cb);
    }

    public void receiveEvent(RefCounted event) {
    }

    /**
     * The base version throws, so pooled subclasses override it to return themselves to their
     * pool, as Worker does.
     */
    public void delete() {
        throw new RuntimeException(decryptString("") +
            this + decryptString(""));
    }

    /**
     * Called when taken from a pool: gives the actor a fresh port and resets the flag so
     * onActivate runs again.
     */
    public void reuse() {
        this.port = ConnectedPort.obtain();
        this.active = true;
    }

    /**
     * Deactivates first so onDeactivate still sees the binding and port, then removes the payload
     * entry and returns the port to its pool.
     */
    public void recycle() {
        this.deactivate();
        this.binding.remove(this.payload);
        this.binding = null;
        this.payload = null;
        this.port.delete();
        this.port = null;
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

            // With a non-empty array each pass XORs one char, advances i and breaks back to the
            // end check.
            while(true) {
                char ch = ca[xc];

                int mask;
                switch(i % 5) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    default:
                        mask = 18;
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
