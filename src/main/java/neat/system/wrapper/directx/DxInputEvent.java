/*
 * Pooled record of one input event: the kind in type, the button or key in code, the position and
 * the modifiers, with one is...Event test per kind. reuse resets every field to DXINPUTEVENT_NONE
 * and zero, so a reset event reads as no event until it is filled again. recycle has nothing to
 * free.
 */
package neat.system.wrapper.directx;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * One DirectX input record; DxControl.getNextInputEvent fills its public fields.
 */
public class DxInputEvent extends DxNative implements Recyclable
{
    /**
     * Values that code takes for a mouse button.
     */
    public static final int DXINPUTEVENT_MOUSE_BUTTON_0 = 0;
    public static final int DXINPUTEVENT_MOUSE_BUTTON_1 = 1;
    public static final int DXINPUTEVENT_MOUSE_BUTTON_2 = 2;

    /**
     * The values type takes; zero is NONE, the value reuse sets.
     */
    public static final int DXINPUTEVENT_NONE = 0;
    public static final int DXINPUTEVENT_MOUSE_PRESSED = 1;
    public static final int DXINPUTEVENT_MOUSE_RELEASED = 2;
    public static final int DXINPUTEVENT_MOUSE_MOVED = 3;
    public static final int DXINPUTEVENT_MOUSE_LEFT = 4;
    public static final int DXINPUTEVENT_KEY_PRESSED = 5;
    public static final int DXINPUTEVENT_KEY_RELEASED = 6;
    public static final int DXINPUTEVENT_SET_FOCUS = 7;
    public static final int DXINPUTEVENT_KILL_FOCUS = 8;

    private static PooledInstanceFactory pool = new PooledInstanceFactory(DxInputEvent.class);

    /** Event kind, one of the DXINPUTEVENT_ kind constants. */
    public int type;

    /** Mouse button or key code. */
    public int code;

    /**
     * Position of the event; reuse sets both to 0.
     */
    public int x;
    public int y;
    public int modifiers;


    public static DxInputEvent newDxInputEvent()
    {
        return (DxInputEvent)pool.acquire();
    }


    /**
     * Hands the event back to the shared pool; the caller gives it up with this call.
     */
    public void delete()
    {
        DxInputEvent.pool.release(this);
    }


    public void reuse()
    {
        this.type = DXINPUTEVENT_NONE;
        this.code = 0;
        this.x = 0;
        this.y = 0;
        this.modifiers = 0;
    }


    public void recycle()
    {
    }


    public boolean isMousePressedEvent()
    {
        return this.type == DXINPUTEVENT_MOUSE_PRESSED;
    }


    public boolean isMouseReleasedEvent()
    {
        return this.type == DXINPUTEVENT_MOUSE_RELEASED;
    }


    public boolean isMouseMovedEvent()
    {
        return this.type == DXINPUTEVENT_MOUSE_MOVED;
    }


    public boolean isMouseLeftEvent()
    {
        return this.type == DXINPUTEVENT_MOUSE_LEFT;
    }


    public boolean isKeyPressedEvent()
    {
        return this.type == DXINPUTEVENT_KEY_PRESSED;
    }


    public boolean isKeyReleasedEvent()
    {
        return this.type == DXINPUTEVENT_KEY_RELEASED;
    }


    public boolean isSetFocusEvent()
    {
        return this.type == DXINPUTEVENT_SET_FOCUS;
    }


    public boolean isKillFocusEvent()
    {
        return this.type == DXINPUTEVENT_KILL_FOCUS;
    }


    public int getModifiers()
    {
        return this.modifiers;
    }


    /**
     * The same field holds the mouse button for mouse events, so it is a key code only for the key
     * kinds.
     */
    public int getKeyCode()
    {
        return this.code;
    }


    public int getX()
    {
        return this.x;
    }


    public int getY()
    {
        return this.y;
    }
}
