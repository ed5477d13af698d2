/*
 * Pools mouse events of this kind: each obtain overload overwrites every field of a pooled
 * instance, copy fills a second pooled instance from an existing one, and delete gives it back.
 * Callers must drop their reference after delete, since the same object may be handed out again.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.PooledInstanceFactory;
import neat.system.wrapper.directx.DxInputEvent;

public
class PooledMouseEventD
  extends MouseInputEvent

{
  /**
   * poolClass is declared after this field, so it is null during this initializer and loadClass
   * always runs once, with its result kept.
   */
  private static PooledInstanceFactory pool = new PooledInstanceFactory(PooledMouseEventD.poolClass != null ? PooledMouseEventD.poolClass : (PooledMouseEventD.poolClass = loadClass(decode(""))));

  public static PooledMouseEventD obtain(MouseEvent e)
  {
    PooledMouseEventD result = (PooledMouseEventD)pool.acquire();
    result.setFromMouseEvent(e);
    return result;
  }

  public static PooledMouseEventD obtain(DxInputEvent d)
  {
    PooledMouseEventD result = (PooledMouseEventD)pool.acquire();
    result.setFromDxEvent(d);
    return result;
  }

  /**
   * Takes its own instance from the pool and copies each field, so orig and the result can be
   * released separately.
   */
  public static PooledMouseEventD copy(PooledMouseEventD orig)
  {
    PooledMouseEventD result = (PooledMouseEventD)pool.acquire();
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
    // Each character is XORed with a key chosen by index mod 5, for example index 9 uses key 51,
    // so a second decode restores the original.
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; ++i)
      {
        int key;
        switch (i % 5)
          {
          case 0: key = 54; break;
          case 1: key = 112; break;
          case 2: key = 118; break;
          case 3: key = 83; break;
          default: key = 51; break;
          }
        cs[i] = (char)(cs[i] ^ key);
      }
    return new String(cs);
  }
}
