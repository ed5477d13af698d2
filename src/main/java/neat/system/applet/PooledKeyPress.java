/*
 * Pools key-press events: obtain takes an instance from the pool and overwrites every field from
 * an AWT or DirectX key event, and delete returns it. After delete the caller must not touch the
 * object, since a later obtain may hand it out again.
 */
package neat.system.applet;

import java.awt.event.KeyEvent;

import neat.system.PooledInstanceFactory;
import neat.system.wrapper.directx.DxInputEvent;

public
class PooledKeyPress
  extends KeyInputEvent

{
  /**
   * poolClass is declared further down, so it is still null when this initializer runs; loadClass
   * is therefore called and its result is stored there.
   */
  private static PooledInstanceFactory pool = new PooledInstanceFactory(PooledKeyPress.poolClass != null ? PooledKeyPress.poolClass : (PooledKeyPress.poolClass = loadClass(decode(""))));

  public static PooledKeyPress obtain(KeyEvent k)
  {
    PooledKeyPress result = (PooledKeyPress)pool.acquire();
    result.setFromKeyEvent(k);
    return result;
  }

  public static PooledKeyPress obtain(DxInputEvent d)
  {
    PooledKeyPress result = (PooledKeyPress)pool.acquire();
    result.setFromDxEvent(d);
    return result;
  }

  public void delete() { pool.release(this); }

  /**
   * Rethrows a missing class as an unchecked error so the call can sit in a static field
   * initializer.
   */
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
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; ++i)
      {
        int key;
        switch (i % 5)
          {
          case 0: key = 56; break;
          case 1: key = 67; break;
          case 2: key = 61; break;
          case 3: key = 14; break;
          default: key = 30; break;
          }
        cs[i] = (char)(cs[i] ^ key);
      }
    return new String(cs);
  }
}
