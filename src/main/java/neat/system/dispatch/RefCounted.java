/*
 * Base for pooled events that carry a manual reference count. EventPort calls retain when it
 * queues an event and release after delivery. When the count reaches zero release calls delete,
 * which subclasses override to return the object to its pool; the base delete throws. recycle
 * refuses objects that are still referenced.
 */
package neat.system.dispatch;

import neat.system.Copyable;
import neat.system.Recyclable;

public abstract class RefCounted implements Recyclable, Copyable {

    private int refCount;

    public static int liveCount;

    /**
     * Package-private, so only classes in the dispatch package change the count; synchronized
     * because ports on different threads may share an event.
     */
    synchronized void retain() {
        ++this.refCount;
    }

    /**
     * With a count of 1, release takes it to 0 and calls delete; with a count of 0 it goes to -1
     * and throws. The check comes after delete.
     */
    synchronized void release() {
        if (--this.refCount == 0) {
            this.delete();
        }

        if (this.refCount < 0) {
            throw new RuntimeException(decryptString("") +
                this + decryptString(""));
        }
    }

    public boolean isInUse() {
        return this.refCount != 0;
    }

    public void delete() {
        throw new RuntimeException(decryptString("") +
            this + decryptString(""));
    }

    /**
     * A reused event starts unreferenced, so the first dispatch brings it to 1.
     */
    public void reuse() {
        this.refCount = 0;
    }

    /**
     * Throws unless the count is 0, so an object still held by a queue cannot go back to its pool.
     */
    public void recycle() {
        if (this.refCount != 0) {
            throw new RuntimeException(decryptString("") +
                this + decryptString(""));
        }
    }

    /**
     * Object.clone copies fields, so a clone starts with the source's reference count.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // XOR-decodes an obfuscated literal with a repeating five-value key.
    private static String decryptString(String s) {
        char[] chars = s.toCharArray();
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
                        mask = 46;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    default:
                        mask = 111;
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
