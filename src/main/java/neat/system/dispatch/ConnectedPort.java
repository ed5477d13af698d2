/*
 * EventPort whose receiver is a pooled EventDispatcher, so each drained event fans out to every
 * receiver attached to it. attach and detach change that listener set, and copyLinksFrom moves it
 * onto another port. The dispatcher is created in reuse and deleted in recycle, following the port
 * through its pool cycle.
 */
package neat.system.dispatch;

import neat.system.PooledInstanceFactory;

public class ConnectedPort extends EventPort {

    private static PooledInstanceFactory pool = new PooledInstanceFactory(ConnectedPort.classRef != null ? ConnectedPort.classRef : (ConnectedPort.classRef = lookupClass(decryptString(""))));

    /**
     * Non-null only between reuse and recycle; it is also this port's receiver.
     */
    private EventDispatcher links;

    private static Class classRef;

    public void attach(EventReceiver received) {
        this.links.addListener(received);
    }

    public void detach(EventReceiver received) {
        this.links.removeListener(received);
    }

    /**
     * Calls forwardTo on this port's dispatcher with the other port's dispatcher; Actor.renewPort
     * uses it before deleting the old port.
     */
    public void copyLinksFrom(ConnectedPort other) {
        this.links.forwardTo(other.links);
    }

    public static ConnectedPort obtain() {
        return (ConnectedPort)pool.acquire();
    }

    /**
     * Sets the flag after acquiring, since EventPort.reuse resets it to false.
     */
    public static ConnectedPort obtainLinked(boolean threadSafe) {
        ConnectedPort port = obtain();
        port.setThreadSafe(threadSafe);
        return port;
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * super.reuse runs first so the queue exists, then the new dispatcher becomes the receiver
     * that deliver calls.
     */
    public void reuse() {
        super.reuse();
        this.links = EventDispatcher.obtain();
        this.setReceiver(this.links);
    }

    /**
     * The dispatcher is deleted before super.recycle clears the receiver field that points to it.
     */
    public void recycle() {
        this.links.delete();
        this.links = null;
        super.recycle();
    }

    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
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
                        mask = 25;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 3;
                        break;
                    case 3:
                        mask = 31;
                        break;
                    default:
                        mask = 96;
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
