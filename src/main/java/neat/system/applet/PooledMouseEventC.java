/*
 * Pools mouse events of this kind. obtain fills a pooled instance from an AWT or DirectX event,
 * copy clones another instance's fields into a second pooled instance, and delete releases it.
 * Once released, an instance must not be used, because a later obtain or copy may return the same
 * object.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.PooledInstanceFactory;
import neat.system.wrapper.directx.DxInputEvent;

public
class PooledMouseEventC
  extends MouseInputEvent

{
  /**
   * poolClass is still null when this initializer runs because its declaration comes later, so
   * loadClass is called and the loaded class is stored there.
   */
  private static PooledInstanceFactory pool = new PooledInstanceFactory(PooledMouseEventC.poolClass != null ? PooledMouseEventC.poolClass : (PooledMouseEventC.poolClass = loadClass(decode(""))));

  public static PooledMouseEventC obtain(MouseEvent e)
  {
    PooledMouseEventC result = (PooledMouseEventC)pool.acquire();
    result.setFromMouseEvent(e);
    return result;
  }

  public static PooledMouseEventC obtain(DxInputEvent d)
  {
    PooledMouseEventC result = (PooledMouseEventC)pool.acquire();
    result.setFromDxEvent(d);
    return result;
  }

  /**
   * Gives the copy its own pooled object, so later changes to orig, or its release, do not affect
   * the result.
   */
  public static PooledMouseEventC copy(PooledMouseEventC orig)
  {
    PooledMouseEventC result = (PooledMouseEventC)pool.acquire();
    result.copyFrom(orig);
    return result;
  }

  public void delete() { pool.release(this); }

  static
  Class loadClass(String n)
  {
    // Converts the checked ClassNotFoundException into an unchecked error so this can run in a
    // static initializer.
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
          case 0: key = 92; break;
          case 1: key = 74; break;
          case 2: key = 66; break;
          case 3: key = 116; break;
          default: key = 105; break;
          }
        cs[i] = (char)(cs[i] ^ key);
      }
    return new String(cs);
  }
}
