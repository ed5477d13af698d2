/*
 * A growable last-in, first-out array whose backing arrays are taken from and returned to a pooled
 * factory. The count field marks the top, and slots at or above it are kept null. Instances come
 * from obtain and go back through delete, and recycling clears them for reuse. deleteAll pops
 * every item and deletes the ones that are Releasable.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.Releasable;

/**
 * Provides a simple dynamic array of object instances, which can grow automatically.
 */
public class ObjectStack implements Recyclable
{
  private static PooledInstanceFactory POOL = new PooledInstanceFactory(ObjectStack.class);
  public static final int INITIAL_CAPACITY = 5;
  public static final int GROW_SIZE = 5;
  protected Object[] items;
  protected int count;

  public ObjectStack()
  {
    this.items = POOL.newObjectArray(INITIAL_CAPACITY);
    this.count = 0;
  }

  public void push(Object o)
  {
    this.ensureCapacity(1);
    // The post-increment stores at the old top and then raises the count.
    this.items[this.count++] = o;
  }

  public Object pop()
  {
    if(this.count == 0)
      return null;

    Object found = this.items[--this.count];
    this.items[this.count] = null;   // don't leave any objects laying around
    return found;
  }

  public void clear()
  {
    for(int n=0; n<this.count; n++)
    {
      this.items[n] = null;
    }
    this.count = 0;
  }

  public boolean equals(Object v)
  {
    if(!(v instanceof ObjectStack))
      return false;

    ObjectStack stack = (ObjectStack) v;
    // Two stacks are equal when they hold the same count and their items are pairwise equal in
    // order; spare capacity is ignored.
    if(stack.count != this.count)
      return false;

    for(int n=0; n<this.count; n++)
    {
      if(!this.items[n].equals(stack.items[n]))
        return false;
    }
    return true;
  }

  public boolean isEmpty()
  {
    return this.count == 0;
  }

  public int size()
  {
    return this.count;
  }

  public void deleteAll()
  {
    Object o;
    // The loop stops at the first null popped, whether that comes from an empty stack or from a
    // stored null.
    while((o = this.pop()) != null)
    {
      if(o instanceof Releasable)
      {
        ((Releasable)o).delete();
      }
    }
  }

  private void ensureCapacity(int count)
  {
    if(this.count+count <= this.items.length)
      return;

    // Grows past the need plus a margin; e.g. count 5 in a 5-slot array, pushing one gives 5+1+5 =
    // 11 slots.
    Object[] grown = POOL.newObjectArray(this.count+count+GROW_SIZE);
    System.arraycopy(this.items, 0, grown, 0, this.count);
    POOL.releaseObjectArray(this.items);
    this.items = grown;
  }

  public static ObjectStack obtain()
  {
    return (ObjectStack) POOL.acquire();
  }

  public void delete()
  {
    POOL.release(this);
  }

  public void reuse()
  {
  }

  public void recycle()
  {
    // Clearing drops references but keeps the grown array for the next user.
    this.clear();
  }

}
