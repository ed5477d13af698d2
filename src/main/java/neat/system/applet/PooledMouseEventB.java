/*
 * Pools mouse events of this kind: either obtain overload overwrites every field of a pooled
 * instance, copy duplicates another instance into a second pooled one, and delete returns it. An
 * instance must not be used after delete, since the pool may hand it out again.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.PooledInstanceFactory;
import neat.system.wrapper.directx.DxInputEvent;

public
class PooledMouseEventB
  extends MouseInputEvent

{
  /**
   * Runs before poolClass's declaration is reached during class initialization, so poolClass is
   * null and loadClass is always called here, with its result saved.
   */
  private static PooledInstanceFactory pool = new PooledInstanceFactory(PooledMouseEventB.poolClass != null ? PooledMouseEventB.poolClass : (PooledMouseEventB.poolClass = loadClass(decode(""))));

  public static PooledMouseEventB obtain(MouseEvent e)
  {
    PooledMouseEventB result = (PooledMouseEventB)pool.acquire();
    result.setFromMouseEvent(e);
    return result;
  }

  public static PooledMouseEventB obtain(DxInputEvent d)
  {
    PooledMouseEventB result = (PooledMouseEventB)pool.acquire();
    result.setFromDxEvent(d);
    return result;
  }

  /**
   * The result comes from the pool, not from orig, so deleting one leaves the other's fields
   * intact.
   */
  public static PooledMouseEventB copy(PooledMouseEventB orig)
  {
    PooledMouseEventB result = (PooledMouseEventB)pool.acquire();
    result.copyFrom(orig);
    return result;
  }

  public void delete() { pool.release(this); }

  static
  Class loadClass(String n)
  {
    try { return Class.forName(n); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }
  private static Class poolClass;

  // Decodes an obfuscated string literal.
  private static String decode(String s)
  {
    // XORs each character with one of five keys chosen by index mod 5; index 3 uses 25, and
    // decoding twice returns the input.
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; ++i)
      {
        int key;
        switch (i % 5)
          {
          case 0: key = 5; break;
          case 1: key = 34; break;
          case 2: key = 118; break;
          case 3: key = 25; break;
          default: key = 114; break;
          }
        cs[i] = (char)(cs[i] ^ key);
      }
    return new String(cs);
  }
}
