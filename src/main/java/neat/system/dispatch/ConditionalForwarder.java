package neat.system.dispatch;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 *
 * Implements a basic conditional forwarding strategy for ev3nts.  When an event is received,
 * it will forward it on to another event receiver if the event meets the criteria implemented
 * by the accept() method. 
 */
public abstract class ConditionalForwarder implements EventReceiver,
        Recyclable {

    /*
     * Constants
     */

    /* Reusable local object */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ConditionalForwarder.poolClass != null ? ConditionalForwarder.poolClass : (ConditionalForwarder.poolClass = ConditionalForwarder.classFor(unscramble(""))));

    /*
     * Fields
     */

    private EventReceiver next = null;

    private static Class poolClass;

    /*
     * Methods
     */

    public final boolean process(RefCounted event) {

        event.retain();

        boolean valid = accept(event);

        if (valid) { /* pass along */
            next.receiveEvent(event);
        }

        event.release();

        return valid;
    }

    protected abstract boolean accept(RefCounted event2);

    public void setNext(EventReceiver receiver) {
        next = receiver;
    }

    /*
     * Methods implementing: neat.system.dispatch.EventReceiver
     */

    public void receiveEvent(RefCounted event) {
        process(event);
    }

    /*
     * Factory and Release Semantics
     */

    public static ConditionalForwarder obtain() {
        return (ConditionalForwarder) pool.acquire();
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

    }

    /*
     * neat.system.Recyclable.recycle()
     */
    public void recycle() {

        next = null;
    }

    /*
     * Helper method(s) for retrieving pool class
     */
    static Class classFor(String s) {
        try {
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
                        key = 110;
                        break;
                    case 1:
                        key = 117;
                        break;
                    case 2:
                        key = 86;
                        break;
                    case 3:
                        key = 51;
                        break;
                    default:
                        key = 5;
                        break;
                }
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
}// end of class ConditionalForwarder
