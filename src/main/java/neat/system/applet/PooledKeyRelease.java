/*
 * Pools key-release events the same way: obtain takes an instance and fills all its fields from an
 * AWT or DirectX event, and delete hands it back. The caller must stop using it then, because the
 * pool may reuse it.
 */
package neat.system.applet;

import java.awt.event.KeyEvent;

import neat.system.PooledInstanceFactory;
import neat.system.wrapper.directx.DxInputEvent;

public
class PooledKeyRelease
  extends KeyInputEvent

{
  /**
   * Static initializers run in textual order, so poolClass, declared later, is null here and
   * loadClass runs once per class initialization.
   */
  private static PooledInstanceFactory pool = new PooledInstanceFactory(PooledKeyRelease.poolClass != null ? PooledKeyRelease.poolClass : (PooledKeyRelease.poolClass = loadClass(decode(""))));

  public static PooledKeyRelease obtain(KeyEvent k)
  {
    PooledKeyRelease result = (PooledKeyRelease)pool.acquire();
    result.setFromKeyEvent(k);
    return result;
  }

  public static PooledKeyRelease obtain(DxInputEvent d)
  {
    PooledKeyRelease result = (PooledKeyRelease)pool.acquire();
    result.setFromDxEvent(d);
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
    // Each character is XORed with a key picked by its index mod 5. Index 7 uses key 64, and
    // applying this twice restores the input.
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; ++i)
      {
        int key;
        switch (i % 5)
          {
          case 0: key = 49; break;
          case 1: key = 85; break;
          case 2: key = 64; break;
          case 3: key = 119; break;
          default: key = 55; break;
          }
        cs[i] = (char)(cs[i] ^ key);
      }
    return new String(cs);
  }
}
