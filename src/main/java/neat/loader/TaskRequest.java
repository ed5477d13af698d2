/*
 * Acts as a Member that produces further Members on demand, loading them through ObjectLoader from
 * the ResourceProvider it is attached to. A condition string selects a listener-based load;
 * otherwise two selector names with an optional base scope are used. Loaded members are kept in
 * results while this listens to them: a member that starts is dropped, and a member that ends is
 * queued for reuse when deferred is set, or released otherwise. pollNext hands out queued members
 * before loading new ones, and fill and refill pull members through it.
 */
package neat.loader;

import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.applet.ResourceProvider;
import neat.system.applet.Source;

public class TaskRequest extends Member implements Source, MemberListener {

    /**
     * When set, pollNext loads with this condition through loadWithListener, and setSelectors
     * leaves the selectors unchanged.
     */
    public TextBuffer condition;
    public TextBuffer fallbackName;
    /**
     * Set to true by reuse, so ended members are queued for pollNext instead of released.
     */
    public boolean deferred;

    private static PooledInstanceFactory pool;
    private TextBuffer firstName;
    private TextBuffer secondName;
    /**
     * Loaded members that this still listens to; a member leaves on onMemberStart or clearPending.
     */
    private PooledArrayList2 results;
    private TextBuffer baseName;
    /**
     * Members that ended while deferred was set; removeLast makes pollNext hand them out most
     * recent first.
     */
    private PooledArrayList2 queue;
    private ResourceProvider owner;

    public TaskRequest() {
        condition = null;
        fallbackName = null;
        firstName = null;
        secondName = null;
        results = null;
        baseName = null;
        queue = null;
        owner = null;
    }

    /**
     * Pending state is cleared first, even in condition mode, where the selectors are then left
     * alone; the stored names are duplicates, so the caller keeps its own buffers.
     */
    void setSelectors(TextBuffer first, TextBuffer second) {
        clearPending();
        if(condition != null) {
            return;
        }
        if(firstName != null) {
            firstName.delete();
            firstName = null;
        }
        if(secondName != null) {
            secondName.delete();
            secondName = null;
        }
        secondName = second.duplicate();
        firstName = first.duplicate();
    }

    void setBase(TextBuffer base) {
        if(baseName != null) {
            baseName.delete();
        }
        baseName = base.duplicate();
    }

    public TextBuffer getBaseName() {
        return baseName;
    }

    /**
     * Pulls up to limit members through pollNext, stopping early when none is available, and
     * refills each one. The collected members are then deleted through the list's iterator, and
     * the iterator and temporary list are deleted too.
     */
    public void fill(int limit) {
        PooledArrayList2 list = PooledArrayList2.obtain();
        for(int count = 0; count < limit; count++) {
            Member m = pollNext();
            if(m == null) {
                break;
            }
            m.refill();
            list.add(m);
        }

        Poolable it;
        for(it = list.iterator(); it.isInUse(); ((Member)it.getValue()).delete());
        it.delete();
        list.delete();
    }

    /**
     * Returns null when nothing is queued and no provider is attached, or when the loader yields
     * nothing; the provider from open() serves as the loader's listener in both modes.
     */
    public Member pollNext() {
        if(!queue.isEmpty()) {
            return (Member)queue.removeLast();
        }
        if(open() == null) {
            return null;
        }
        Object m = null;
        if(condition != null) {
            ObjectLoader loader = ObjectLoader.obtain();
            m = loader.loadWithListener(open(), baseName, condition, fallbackName);
            loader.delete();
        } else {
            ObjectLoader loader = ObjectLoader.obtain();
            if(baseName != null) {
                loader.setScope(baseName);
            }
            loader.setListener(open());
            m = loader.loadRoot(firstName, secondName, fallbackName);
            loader.delete();
        }
        if(m == null) {
            return null;
        } else {
            // Tracked and listened to, so this member reports back through onMemberStart and
            // onMemberEnd.
            results.add(m);
            ((Member)m).addListener(this);
            return (Member)m;
        }
    }

    /**
     * Must run before results and queue are deleted, as recycle does. Tracked members only lose
     * this listener, while queued members are deleted.
     */
    public void clearPending() {
        Poolable it;
        for(it = results.iterator(); it.isInUse(); ((Member)it.getValue()).removeListener(this));
        it.delete();
        results.clear();
        for(it = queue.iterator(); it.isInUse(); ((Member)it.getValue()).delete());
        it.delete();
        queue.clear();
    }

    public void onMemberEnd(Member m) {
        if(deferred) {
            queue.add(m);
        } else {
            m.release();
        }
    }

    /**
     * A member that starts is no longer pending, so this stops listening to it and drops it from
     * results; a member not tracked here throws.
     */
    public void onMemberStart(Member m) {
        m.removeListener(this);
        if(!results.remove(m)) {
            throw new RuntimeException(decodeText("") + m);
        } else {
            return;
        }
    }

    public void release() {
        pool.release(this);
    }

    /**
     * After the base refill, preloads one member.
     */
    public void refill() {
        super.refill();
        fill(1);
    }

    public static Member newShadow() {
        return (Member)pool.acquire();
    }

    /**
     * Detaches first, so this is a listener on at most one provider.
     */
    public void attachTo(ResourceProvider m) {
        detach();
        owner = m;
        owner.addListener(this);
    }

    public void detach() {
        if(owner != null) {
            owner.removeListener(this);
            owner = null;
        }
    }

    public ResourceProvider open() {
        return owner;
    }

    /**
     * Unlike detach, this only forgets the owner and calls no removeListener.
     */
    public void close() {
        owner = null;
    }

    public String toString() {
        return super.toString() + decodeText("") + condition + decodeText("") + fallbackName + "";
    }

    public static TaskRequest obtain() {
        return (TaskRequest)pool.acquire();
    }

    /**
     * Pooled instances start with deferred on and fresh lists; recycle deletes the lists, so
     * results and queue are valid only between the two calls.
     */
    public void reuse() {
        super.reuse();
        deferred = true;
        results = PooledArrayList2.obtain();
        queue = PooledArrayList2.obtain();
    }

    public void recycle() {
        clearPending();
        if(condition != null) {
            condition.delete();
            condition = null;
        }
        if(fallbackName != null) {
            fallbackName.delete();
            fallbackName = null;
        }
        if(firstName != null) {
            firstName.delete();
            firstName = null;
        }
        if(secondName != null) {
            secondName.delete();
            secondName = null;
        }
        results.delete();
        results = null;
        queue.delete();
        queue = null;
        if(baseName != null) {
            baseName.delete();
            baseName = null;
        }
        detach();
        super.recycle();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static {
        // holderClass is declared below this block, and the qualified name lets the initializer
        // read it while it is still null, so the class is loaded by name.
        pool = new PooledInstanceFactory(TaskRequest.holderClass != null ? TaskRequest.holderClass : (TaskRequest.holderClass = loadClass(decodeText(""))));
    }
    private static Class holderClass;

    // XOR-decodes an obfuscated string literal with a five-step key
    private static String decodeText(String v) {
        char chars[] = v.toCharArray();
        int len = chars.length;
        int index = 0;
        boolean looping = len > 1;
        while(true) {
            if(looping) {
                if(index >= len) {
                    return new String(chars);
                }
                looping = false;
                continue;
            }
            char value[] = chars;
            int position = index;
            while(true) {
                char c = value[position];
                int key;
                // The key repeats every five characters; for example, index 6 takes the index % 5
                // == 1 case.
                switch(index % 5) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 12;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 40;
                        break;
                }
                value[position] = (char)(c ^ key);
                index++;
                if(len != 0) {
                    looping = true;
                    break;
                }
                value = chars;
                position = len;
            }
        }
    }
}
