/*
 * Resolves request entries in a NodeDef's index by keyword. findRenderer returns the entry or
 * null, throwing when the entry is not a RequestInfo; findHandler and isAvailable build on it, the
 * first taking the entry's next member as a NodeDef and the second asking the scene's toolbar to
 * accept the entry. onEvent is an empty hook.
 */
package app.engine;

import app.core.event.BaseTile;
import app.engine.defs.EventDef;
import app.engine.defs.NodeDef;
import app.engine.defs.RequestInfo;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;
import neat.pool.TextBuffer;

/**
 * Looks up request entries by key in the definition's index and resolves the
 * definitions they point to. The caller decides what to do with what is found.
 */
public class EventResolver extends BaseWidget {

  /**
   * Null means no entry under the keyword; an entry of another type ends in a RuntimeException
   * that names it.
   */
  protected RequestInfo findRenderer(TextBuffer keyword) {
    NodeDef def = (NodeDef) getHandle();
    TaskRequest member = (TaskRequest) def.index.lookup(keyword);
    if (member == null) return null;
    if (!(member instanceof RequestInfo)) {
      throw new RuntimeException(new StringBuffer(unscramble2(""))
          .append(member).toString());
    }
    return (RequestInfo) member;
  }

  /**
   * Returns null only when there is no entry; an entry whose next member is missing or not a
   * NodeDef throws.
   */
  protected NodeDef findHandler(TextBuffer keyword) {
    RequestInfo entry = findRenderer(keyword);
    if (entry == null) return null;
    Member def = entry.pollNext();
    if (def == null) {
      throw new RuntimeException(new StringBuffer(unscramble2(""))
          .append(entry).toString());
    }
    if (!(def instanceof NodeDef)) {
      throw new RuntimeException(new StringBuffer(unscramble2(""))
          .append(entry).toString());
    }
    return (NodeDef) def;
  }

  /**
   * False when there is no entry or the scene has no toolbar; otherwise the toolbar's accept
   * decides.
   */
  protected boolean isAvailable(TextBuffer id) {
    RequestInfo entry = findRenderer(id);
    if (entry == null) return false;
    PageController s = ownerScene.getToolbar();
    if (s == null) return false;
    return s.accept(entry);
  }

  protected void onEvent(EventDef event) {
  }

  // ---------- lifecycle ----------

  protected void attachHandle(BaseTile definition) {
    super.attachHandle(definition);
    // Rejects definitions other than NodeDef, since each lookup reads the handle's index.
    if (!(definition instanceof NodeDef)) {
      throw new RuntimeException(new StringBuffer(unscramble2(""))
          .append(definition).toString());
    }
    NodeDef def = (NodeDef) definition;
  }

  // ---------- pool ----------

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Class loadedClass;

  private static String unscramble2(String s) {
    char[] c = s.toCharArray();
    int n = c.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0: key = 123; break;
        case 1: key = 40; break;
        case 2: key = 82; break;
        case 3: key = 96; break;
        default: key = 22; break;
      }
      c[i] = (char) ((int) c[i] ^ key);
      i++;
    } while (i < n);
    return new String(c);
  }

  /**
   * The pool is built once, at class initialisation, from the class found by name.
   */
  private static PooledInstanceFactory POOL = new PooledInstanceFactory(loadedClass != null ? loadedClass : (loadedClass = loadClass(unscramble2(""))));

  public static EventResolver obtain() {
    return (EventResolver) POOL.acquire();
  }

  public void delete() {
    POOL.release(this);
  }

  public void reuse() {
    super.reuse();
  }

  public void recycle() {
    super.recycle();
  }

}
