/*
 * Wraps a pooled Poolable so that reading calls (isInUse, getValue, isClosed, getKey) go straight
 * to the source, while reset removes the source's current key from the parent ObjectGrid. Wrappers
 * are acquired through wrap, which sets the grid and source, and go back to the shared factory
 * through delete. When recycled, a wrapper also deletes its source.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * Provides a variant of iterator that calls its parent's particular
 * item remove function, instead of whichever Poolable's functionality.
 * An automated callback wrapper, if you like.
 */
public class CallbackIterator implements Poolable, Recyclable
{
  /**
   * Shared factory: wrap acquires instances from it and delete releases them to it, so the fields
   * stay null until wrap sets them.
   */
  private static PooledInstanceFactory POOL = new PooledInstanceFactory(CallbackIterator.class);
  private ObjectGrid callback;
  private Poolable source;

  public CallbackIterator()
  {
    this.callback = null;
    this.source = null;
  }

  private void setCallback(ObjectGrid source)
  {
    this.callback = source;
  }

  private void setSource(Poolable source)
  {
    this.source = source;
  }

  public boolean isInUse()
  {
    return this.source.isInUse();
  }

  public Object getValue()
  {
    return this.source.getValue();
  }

  public boolean isClosed()
  {
    return this.source.isClosed();
  }

  public Object getKey()
  {
    return this.source.getKey();
  }

  public int getSize()
  {
    throw new IllegalStateException(decode(""));
  }

  public void reset()
  {
    // Resetting removes the entry under the source's current key from the parent grid; it does not
    // reset the source, and it needs wrap to have set both fields first.
    this.callback.removeValue(this.source.getKey());
  }

  public static CallbackIterator wrap(ObjectGrid parent, Poolable source)
  {
    CallbackIterator cb = (CallbackIterator) POOL.acquire();
    cb.setCallback(parent);
    cb.setSource(source);
    return cb;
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
    this.callback = null;
    // The wrapper owns the source it was given, deleting it together with itself once recycled.
    this.source.delete();
    this.source = null;
  }

  /**
   * Unscrambles an obfuscated string literal.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    int n = 0;
    do
    {
      int key;
      switch(n % 5)
      {
        case 0: key = 106; break;
        case 1: key = 15; break;
        case 2: key = 17; break;
        case 3: key = 71; break;
        default: key = 22; break;
      }
      chars[n] = (char)(chars[n] ^ key);
      n++;
    }
    while(n < chars.length);
    return new String(chars);
  }

}
