/*
 * Base for pooled objects that keep a lazily created list of cursors and push structural changes
 * to them: register adds one, and notifyInserted, notifyRemoved and notifyReset call onAdd,
 * onRemove and resetCursor on each. unregister drops a cursor and frees the list once count()
 * reaches 0, while recycle detaches every cursor through clearOwner and then frees the list.
 * Subclasses supply delete to return themselves to their pool.
 */
package neat.pool;

import neat.system.Recyclable;

public abstract class ReusableBase
implements Recyclable
{
    /**
     * Stays null until the first register, so an object that no cursor walks never obtains a
     * listener list.
     */
    private PooledArrayList2 listeners = null;
    
    protected void register(AbstractElementCursor listener) {
        if (listeners == null)
            listeners = PooledArrayList2.obtain();
        listeners.add(listener);
    }
    
    protected void notifyInserted(int index) {
        if (listeners == null) return;
        
        // Each notify method walks the listeners with its own pooled cursor and deletes it after
        // the loop, returning it to the pool.
        Poolable it;
        for (it = listeners.iterator();
             it.isInUse();
             )
        {
            AbstractElementCursor arl
                = (AbstractElementCursor)it.getValue();
            arl.onAdd(index);
        }
        it.delete();
    }
    
    protected void notifyRemoved(int index) {
        if (listeners == null) return;

        Poolable it;
        for (it = listeners.iterator();
             it.isInUse();
             )
        {
            AbstractElementCursor arl
                = (AbstractElementCursor)it.getValue();
            arl.onRemove(index);
        }
        it.delete();
    }

    protected void notifyReset() {
        if (listeners == null) return;

        Poolable it;
        for (it = listeners.iterator();
             it.isInUse();
             )
        {
            AbstractElementCursor arl
                = (AbstractElementCursor)it.getValue();
            arl.resetCursor();
        }
        it.delete();
    }

    void unregister(AbstractElementCursor listener) {
        // Removing a cursor that was never registered throws; the list is freed only when count()
        // finds no cursors left.
        if (!listeners.remove(listener))
            throw new IllegalArgumentException(
             decode("")
             +listener
             +decode("")
             +this
             +decode("")
            );
        if (listeners.count() == 0) {
            listeners.delete();
            listeners = null;
        }
    }
    
    /**
     * Each cursor gets clearOwner, so it stops referring to this object before the list is deleted
     * and the field is reset to null.
     */
    private void releaseListeners() {
        if (listeners == null) return;
        
        Poolable it;
        for (it = listeners.iterator();
             it.isInUse();
             )
        {
            AbstractElementCursor arl
                = (AbstractElementCursor)it.getValue();
            arl.clearOwner();
        }
        it.delete();
        
        listeners.delete();
        listeners = null;
    }

    /**
     * Nothing to reset at this level; subclasses add their own state.
     */
    public void reuse() {
    }

    public void recycle() {
        releaseListeners();
    }

    public abstract void delete();

    // Decodes an obfuscated string literal by XOR with a repeating five-value key.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 101; break;
                case 1: key = 100; break;
                case 2: key = 37; break;
                case 3: key = 54; break;
                default: key = 12; break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
    
}
