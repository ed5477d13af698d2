/*
 * Delivers each event to a list of EventReceiver listeners. addListener and removeListener only
 * queue requests, and the queues are drained into the list at the start of dispatch and forwardTo.
 * A listener that adds or removes receivers inside receiveEvent therefore changes the list for the
 * next dispatch, not the current one. The list, both queues and the MethodCall binding are set
 * only in reuse and are deleted and cleared in recycle.
 */
package neat.system.dispatch;

import neat.pool.ElementQueue;
import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.cache.MethodCall;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 *
 * Facilitates event dispatching.
 */
public class EventDispatcher implements
        EventReceiver, Recyclable {

    /*
     * Constants
     */

    /* Reusable local object */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(EventDispatcher.poolClass != null ? EventDispatcher.poolClass : (EventDispatcher.poolClass = EventDispatcher.classFor(unscramble(""))));

    /*
     * Fields
     */

    private MethodCall bindings;

    private PooledArrayList2 listeners;

    private ElementQueue addQueue;

    private ElementQueue removeQueue;

    /* Local variables (not considered part of object state)
     * Not reset in factory */

    private Class[] argTypes = new Class[1];

    private static Class poolClass;

    /*
     * Methods
     */

    public void dispatch(RefCounted thisEvent) {

        Poolable listening;

        // Holds a reference to the event while listeners get it; paired with the release after the
        // loop.
        thisEvent.retain();

        // Queued requests are applied before iteration starts, never during it.
        applyPendingChanges();

        for (listening = listeners.iterator(); listening.isInUse();) {
            EventReceiver target = (EventReceiver) listening.getValue();
            // One MethodCall is reconfigured for every listener with the listener as target, the
            // receiveEvent key from EventReceiver, and the event as argument.
            bindings.withTarget(target).setMethodName(EventReceiver.receiveEventKey)
                    .addArgument(thisEvent);
            // When the binding cannot make the call, the listener gets the same event through the
            // interface method.
            if ( !bindings.canInvoke()) {
                target.receiveEvent(thisEvent); // process directly
            } else {
                bindings.invoke();
            }
        }

        // The iterator is a pooled object and goes back here.
        listening.delete(); // clean up iterator

        thisEvent.release();
    }

    private void applyPendingChanges() {

        EventReceiver receiver;

        while ((receiver = (EventReceiver) addQueue.dequeue()) != null) {
            listeners.add(receiver);
        }
        while ((receiver = (EventReceiver) removeQueue.dequeue()) != null) {
            listeners.remove(receiver);
        }
    }

    public void addListener(EventReceiver receiver) {
        // Adding a receiver whose removal is still queued only cancels that removal, because the
        // receiver is still listed. Example: removeListener(A) then addListener(A) before a
        // dispatch leaves A listed and neither queue holding A.
        if ( !removeQueue.remove(receiver)) { // may remove
                                              // previously queued
                                              // removal
            addQueue.enqueue(receiver);
        }
    }

    public void removeListener(EventReceiver receiver) {
        // Mirror case: removing a receiver whose addition is still queued drops that addition, so
        // add then remove before a dispatch leaves the list unchanged.
        if ( !addQueue.remove(receiver)) { // may remove
                                           // previously queued
                                           // addition
            removeQueue.enqueue(receiver);
        }
    }

    /**
     * Copies the listeners into the other dispatcher's add queue, so they join its list at its
     * next dispatch; this dispatcher keeps them too.
     */
    public void forwardTo(EventDispatcher dispatcher) {

        Poolable listening;

        applyPendingChanges();

        for (listening = listeners.iterator(); listening.isInUse(); listening
                .reset()) {
            dispatcher.addListener((EventReceiver) listening.getValue());
        }

        listening.delete(); // clean up iterator
    }

    /*
     * Methods implementing: neat.system.dispatch.EventReceiver
     */

    public void receiveEvent(RefCounted event) {
        // Lets a dispatcher be registered as another dispatcher's listener, so dispatchers can be
        // chained.
        dispatch(event);
    }

    /*
     * Factory and Recyclable Methods
     */

    public static EventDispatcher obtain() {
        return (EventDispatcher) pool.acquire();
    }

    /*
     * neat.system.Recyclable.delete()
     */
    public void delete() {
        pool.release(this);
    }

    /*
     * neat.system.Recyclable.reuse()
     */
    public void reuse() {

        // Until this runs the four fields are null, and dispatch or addListener would throw
        // NullPointerException.
        bindings = MethodCall.obtain();
        listeners = PooledArrayList2.obtain();
        addQueue = ElementQueue.obtain();
        removeQueue = ElementQueue.obtain();
    }

    /*
     * neat.system.Recyclable.recycle()
     */
    public void recycle() {

        // Each helper goes back to its own pool and the field is cleared, so a recycled dispatcher
        // keeps no listeners or queued requests.
        bindings.delete();
        bindings = null;
        listeners.delete();
        listeners = null;
        addQueue.delete();
        addQueue = null;
        removeQueue.delete();
        removeQueue = null;
    }

    /*
     * Helper method(s) for retrieving pool class
     */
    static Class classFor(String s) {
        try {
            // Turns the checked ClassNotFoundException into NoClassDefFoundError, which is
            // unchecked, so the helper can be used in a static field initializer; the message is
            // kept.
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
                        key = 98;
                        break;
                    case 1:
                        key = 18;
                        break;
                    case 2:
                        key = 57;
                        break;
                    case 3:
                        key = 35;
                        break;
                    default:
                        key = 42;
                        break;
                }
                // Each character is XORed in place with one of five keys chosen by index modulo 5;
                // index 7 uses the case 2 key. XOR with the same key undoes itself.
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
}// end of class EventDispatcher
