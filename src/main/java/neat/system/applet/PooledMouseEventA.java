/*
 * Pools mouse events of this kind. obtain fills a pooled instance from an AWT or DirectX mouse
 * event, copy fills one from another instance, and delete returns it. An instance must not be used
 * after delete, because a later obtain or copy may hand out the same object.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.PooledInstanceFactory;
import neat.system.wrapper.directx.DxInputEvent;

public
class PooledMouseEventA
  extends MouseInputEvent

{
  /**
   * poolClass is declared below and has no initializer, so it is null when this runs; the value
   * loadClass returns is stored and kept.
   */
  private static PooledInstanceFactory pool = new PooledInstanceFactory(PooledMouseEventA.poolClass != null ? PooledMouseEventA.poolClass : (PooledMouseEventA.poolClass = loadClass(decode(""))));

  public static PooledMouseEventA obtain(MouseEvent e)
  {
    PooledMouseEventA result = (PooledMouseEventA)pool.acquire();
    result.setFromMouseEvent(e);
    return result;
  }

  public static PooledMouseEventA obtain(DxInputEvent d)
  {
    PooledMouseEventA result = (PooledMouseEventA)pool.acquire();
    result.setFromDxEvent(d);
    return result;
  }

  /**
   * Takes a separate pooled instance and copies orig's fields into it, so orig and the result can
   * be deleted independently.
   */
  public static PooledMouseEventA copy(PooledMouseEventA orig)
  {
    PooledMouseEventA result = (PooledMouseEventA)pool.acquire();
    result.copyFrom(orig);
    return result;
  }

  public void delete() { pool.release(this); }

  static
  Class loadClass(String n)
  {
    // A missing class becomes NoClassDefFoundError, which needs no throws clause inside a static
    // field initializer.
    try { return Class.forName(n); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }
  private static Class poolClass;

  // Decodes an obfuscated string literal.
  private static String decode(String s)
  {
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; ++i)
      {
        int key;
        switch (i % 5)
          {
          case 0: key = 53; break;
          case 1: key = 34; break;
          case 2: key = 74; break;
          case 3: key = 89; break;
          default: key = 58; break;
          }
        cs[i] = (char)(cs[i] ^ key);
      }
    return new String(cs);
  }
}
