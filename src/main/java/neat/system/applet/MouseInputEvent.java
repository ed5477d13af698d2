/*
 * Holds a mouse event's time, position and three boolean flags, filled from an AWT MouseEvent,
 * from a DxInputEvent, or copied from another instance. Being abstract, it leaves pooling to the
 * subclasses shown, which add obtain, copy and delete around their own pools.
 */
package neat.system.applet;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import neat.system.dispatch.RefCounted;
import neat.system.wrapper.directx.DxInputEvent;

public abstract
class MouseInputEvent
  extends RefCounted

{
  public long when;
  public int x, y;
  public boolean shiftDown, ctrlDown, altDown;

  protected void setFromMouseEvent(MouseEvent e)
  {
    when = e.getWhen();
    x = e.getX();
    y = e.getY();
    int modifiers = e.getModifiers();
    shiftDown = (modifiers & InputEvent.BUTTON1_MASK) != 0;
    ctrlDown = (modifiers & InputEvent.BUTTON2_MASK) != 0;
    altDown = (modifiers & InputEvent.BUTTON3_MASK) != 0;
  }

  protected void setFromDxEvent(DxInputEvent d)
  {
    // THE "when" FIELD IS NOT POPULATED ON DIRECTX EVENTS:
    when = 0L;
    x = d.getX();
    y = d.getY();
    int modifiers = d.getModifiers();
    shiftDown = (modifiers & InputEvent.BUTTON1_MASK) != 0;
    ctrlDown = (modifiers & InputEvent.BUTTON2_MASK) != 0;
    altDown = (modifiers & InputEvent.BUTTON3_MASK) != 0;
  }

  /**
   * Copies every field by value, so the copy shares no state with orig and keeps its values after
   * orig is released and reused.
   */
  protected void copyFrom(MouseInputEvent orig)
  {
    when = orig.when;
    x = orig.x;
    y = orig.y;
    shiftDown = orig.shiftDown;
    ctrlDown = orig.ctrlDown;
    altDown = orig.altDown;
  }

  public static boolean pooling;
}
