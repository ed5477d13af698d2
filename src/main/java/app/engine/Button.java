/*
 * Implements a pooled clickable widget that keeps enabled, pressed, hovered, held, latched,
 * repeating and locked flags. updateState maps those flags onto a frame index and a visibility
 * flag for a RenderLayer that it gets from the owner scene. Pointer handlers use containsPoint to
 * call press, release and setHovered. step runs the hold timeout and the repeat toggle, and
 * lateUpdate pushes pending changes to the layer. reuse creates the listener list, and setMember
 * and press read ownerScene and the handle, so the owner and the handle must be set before
 * prepare.
 */
package app.engine;

import app.core.Animatable;
import app.core.KeyHandler;
import app.core.Node;
import app.core.TouchHandler;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.data.ButtonData;
import neat.loader.TaskRequest;
import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.system.PooledInstanceFactory;
import neat.system.applet.PooledMouseEventA;
import neat.system.applet.PooledMouseEventB;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.graphics.renderer.RenderLayer;

public class Button extends BaseWidget implements Animatable, Updatable, TouchHandler, KeyHandler
{
    /**
     * The class is resolved by name once and cached in classRef, and the pool is built from it
     * when the class initialises.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(Button.classRef != null ? Button.classRef : (Button.classRef = loadClass(unscramble3(""))));

    /**
     * Null outside the span from reuse to recycle, so adding or removing a listener outside that
     * span fails.
     */
    private PooledArrayList2 listeners = null;
    private boolean enabled;
    private boolean pressed;
    private boolean hovered;
    /**
     * Set by press and cleared by release, by a hold timeout in tick, by setHovered(false) and by
     * setEnabled(true).
     */
    private boolean held;
    private boolean latched;
    /**
     * Reloaded from data.holdTime on each press and counted down in tick only while held and
     * either latched or disabled.
     */
    public int holdTimer;
    public boolean repeating;
    public int repeatTimer;
    public boolean repeatPhase;
    public boolean locked;
    private RenderLayer graphic = null;
    /**
     * Set whenever the frame, visibility, origin, scale or graphic changes; updateGraphic clears
     * it after pushing those values.
     */
    private boolean dirty2;
    private boolean highlight;

    private int frame;

    /**
     * Passed to graphic.setSize; taken from the graphic's width and height unless setOrigin has
     * overridden it.
     */
    private int originX;
    private int originY;
    private boolean originOverridden;

    private boolean offsetSet;
    private float offsetX;
    private float offsetY;

    public void addListener(SpriteListener listener)
    {
        // A duplicate add throws, so a listener is registered at most once.
        if (listeners.contains(listener)) {
            throw new RuntimeException(unscramble3("") + listener);
        }
        listeners.add(listener);
    }

    public void removeListener(SpriteListener listener)
    {
        // Removing a listener that is not registered throws.
        if (!listeners.remove(listener)) {
            throw new RuntimeException(unscramble3("") + listener);
        }
    }

    public void setEnabled(boolean value)
    {
        if (enabled == value) {
            return;
        }
        enabled = value;
        // Disabling clears pressed but leaves held set, so tick can still time the hold out;
        // listeners get onExit only if the button was both held and hovered.
        if (!value) {
            pressed = false;
            if (held && hovered) {
                SpriteListener listener;
                Poolable iter = listeners.iterator();
                while (iter.isInUse()) {
                    listener = (SpriteListener) iter.getValue();
                    listener.onExit(this);
                }
                iter.delete();
            }
        } else {
            // Enabling always starts from an unheld state.
            held = false;
        }
        updateState();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setPressed(boolean value)
    {
        if (pressed == value) {
            return;
        }
        pressed = value;
        updateState();
    }

    public void setHovered(boolean value)
    {
        if (hovered == value) {
            return;
        }
        hovered = value;
        // Leaving the hover area drops the hold without telling listeners.
        if (!value) {
            held = false;
        }
        updateState();
    }

    public boolean isHovered()
    {
        return hovered;
    }

    public void press()
    {
        // Ignored while disabled or already held, so onEnter is not sent twice for one hold.
        if (!enabled || held) {
            return;
        }
        held = true;

        ButtonData data = (ButtonData) getHandle();
        holdTimer = data.holdTime;
        updateState();

        // The key is looked up among the scene's nodes; only an EffectPlayer is advanced, and any
        // other node is ignored.
        if (data.pressKey != null) {
            Node node = ownerScene.getNodeByPeer(data.pressKey);
            if (node instanceof EffectPlayer) {
                ((EffectPlayer) node).nextFrame();
            }
        }

        SpriteListener listener;
        Poolable iter = listeners.iterator();
        while (iter.isInUse()) {
            listener = (SpriteListener) iter.getValue();
            listener.onEnter(this);
        }
        iter.delete();
    }

    public void release()
    {
        // A disabled button that is still held is not released here; tick ends that hold when its
        // timer runs out.
        if (!enabled || !held) {
            return;
        }
        held = false;
        updateState();

        ButtonData data = (ButtonData) getHandle();
        if (data.releaseKey != null) {
            Node node = ownerScene.getNodeByPeer(data.releaseKey);
            if (node instanceof EffectPlayer) {
                ((EffectPlayer) node).nextFrame();
            }
        }

        SpriteListener listener;
        Poolable iter = listeners.iterator();
        while (iter.isInUse()) {
            listener = (SpriteListener) iter.getValue();
            listener.onExit(this);
        }
        iter.delete();
    }

    public boolean isHeld()
    {
        return held;
    }

    public void setRepeating(boolean value)
    {
        if (repeating == value) {
            return;
        }
        repeating = value;
        // The blink phase starts equal to pressed, and the timer restarts so the first toggle
        // comes one full period later.
        repeatPhase = pressed;
        repeatTimer = 0;
        updateState();
    }

    public void setLatched(boolean value)
    {
        if (latched == value) {
            return;
        }
        latched = value;
        updateState();
    }

    public void setLocked(boolean value)
    {
        if (locked == value) {
            return;
        }
        locked = value;
        updateState();
    }

    /** Picks visibility and frame from the state, the frame count and the data's mode. */
    private void updateState()
    {
        ButtonData data = (ButtonData) getHandle();

        int frameCount = frameCount();

        // Locked hides the graphic whatever the other flags are, and leaves the frame unchanged.
        if (locked) {
            setHighlight(false);
            return;
        }

        // Four frames: held gives 3, even when disabled; enabled and active gives 2; enabled and
        // idle gives 1; otherwise 0.
        if (frameCount == 4) {
            setHighlight(true);
            if (held) {
                setFrame(3);
            } else if (enabled && (hovered || pressed || (repeating && repeatPhase))) {
                setFrame(2);
            } else if (enabled) {
                setFrame(1);
            } else {
                setFrame(0);
            }
        } else if (frameCount == 3) {
            // Mode 103 merges held and active into frame 2.
            if (data.mode == 103) {
                setHighlight(true);
                if (held || (enabled && (hovered || pressed || (repeating && repeatPhase)))) {
                    setFrame(2);
                } else if (enabled) {
                    setFrame(1);
                } else {
                    setFrame(0);
                }
            } else {
                // Held gives frame 2 and active gives 1; the idle frame 0 is hidden only in mode
                // 4.
                if (held) {
                    setHighlight(true);
                    setFrame(2);
                } else if (enabled && (hovered || pressed || (repeating && repeatPhase))) {
                    setHighlight(true);
                    setFrame(1);
                } else {
                    if (data.mode == 4) {
                        // Idle is shown when enabled differs from inverted, e.g. enabled true with
                        // inverted false shows it, while true with true hides it.
                        if (enabled ^ data.inverted) {
                            setHighlight(true);
                            setFrame(0);
                        } else {
                            setHighlight(false);
                        }
                    } else {
                        setHighlight(true);
                        setFrame(0);
                    }
                }
            }
        } else if (frameCount == 2) {
            // Two frames in mode 2: always visible, with frame 1 for held or active and 0
            // otherwise.
            if (data.mode == 2) {
                setHighlight(true);
                if (held || (enabled && (hovered || pressed || (repeating && repeatPhase)))) {
                    setFrame(1);
                } else {
                    setFrame(0);
                }
            } else if (data.mode == 103) {
                // Mode 103: the idle state shows frame 0 only when enabled differs from inverted;
                // held or active shows frame 1.
                if (!held && !(enabled && (hovered || pressed || (repeating && repeatPhase)))) {
                    if (enabled ^ data.inverted) {
                        setHighlight(true);
                        setFrame(0);
                    } else {
                        setHighlight(false);
                    }
                } else {
                    setFrame(1);
                    setHighlight(true);
                }
            } else {
                // Other modes: held gives frame 1, active gives 0, and idle is hidden.
                if (held) {
                    setHighlight(true);
                    setFrame(1);
                } else if (enabled && (hovered || pressed || (repeating && repeatPhase))) {
                    setHighlight(true);
                    setFrame(0);
                } else {
                    setHighlight(false);
                }
            }
        } else {
            // No usable frames: visible only when enabled and held, hovered, pressed or in the on
            // repeat phase, so a disabled held button is hidden here.
            if (enabled && (held || hovered || pressed || (repeating && repeatPhase))) {
                setHighlight(true);
            } else {
                setHighlight(false);
            }
        }
    }

    private void tick(int delta)
    {
        // The hold times out only when latched or disabled, e.g. with holdTime 300 and delta 16,
        // eighteen steps leave 12 and the nineteenth reaches -4, which ends the hold; listeners
        // hear onExit only if the button is still enabled.
        if (held && (latched || !enabled)) {
            holdTimer -= delta;
            if (holdTimer <= 0) {
                held = false;
                updateState();
                if (enabled) {
                    SpriteListener listener;
                    Poolable iter = listeners.iterator();
                    while (iter.isInUse()) {
                        listener = (SpriteListener) iter.getValue();
                        listener.onExit(this);
                    }
                    iter.delete();
                }
            }
        }

        if (repeating) {
            repeatTimer += delta;
            ButtonData data = (ButtonData) getHandle();
            // Reaching the period resets the timer to 0 and drops any overshoot, e.g. period 500
            // with delta 16 toggles after 32 steps at 512.
            if (repeatTimer >= data.period) {
                repeatTimer = 0;
                repeatPhase = !repeatPhase;
                updateState();
            }
        }
    }

    private void applyStyle()
    {
        ButtonData data = (ButtonData) getHandle();
        // Without initMember the current graphic stays in place.
        if (data.initMember != null) {
            setMember(data.initMember);
        }
    }

    public void setMember(TaskRequest member)
    {
        // The old layer goes back to the scene before the new one is resolved; both calls need
        // ownerScene to be set.
        detachGraphic();

        graphic = ownerScene.resolveOverlay(member);

        // A null result keeps the previous origin.
        if (graphic != null && !originOverridden) {
            originX = graphic.getWidth();
            originY = graphic.getHeight();
        }

        // The new layer starts hidden at frame 0, so callers follow this with updateState, as
        // refreshMember and prepare do.
        frame = 0;
        highlight = false;
        dirty2 = true;
    }

    private void detachGraphic()
    {
        if (graphic != null) {
            ownerScene.releaseOverlay(graphic);
            graphic = null;
        }
        // With no graphic there is nothing left to push.
        dirty2 = false;
        highlight = false;

        frame = 0;
    }

    protected RenderLayer getGraphic()
    {
        return graphic;
    }

    public void refreshMember(TaskRequest member)
    {
        setMember(member);
        updateState();
    }

    public void reapplyStyle()
    {
        applyStyle();
        updateState();
    }

    protected void setHighlight(boolean value)
    {
        // Equal values return early, so dirty2 is set only on a real change.
        if (highlight == value) {
            return;
        }
        highlight = value;
        dirty2 = true;
    }

    public void setOrigin(int x, int y)
    {
        if (originX == x && originY == y) {
            return;
        }
        originX = x;
        originY = y;
        // Once overridden, setMember stops taking the origin from the graphic until reuse clears
        // the flag.
        originOverridden = true;

        dirty2 = true;
    }

    private void setFrame(int value)
    {
        if (frame == value) {
            return;
        }
        frame = value;
        dirty2 = true;
    }

    /** Number of frames of the graphic, or 0 when it has at most one. */
    private int frameCount()
    {
        if (graphic == null) {
            return 0;
        }
        // A single-frame graphic counts as 0, so updateState uses its frameless branch for it.
        if (graphic.getFrameCount() <= 1) {
            return 0;
        }
        return graphic.getFrameCount();
    }

    protected int getFrame()
    {
        return frame;
    }

    public boolean containsPoint(int x, int y)
    {
        // Pending changes are flushed first, so the graphic's size reflects the current origin
        // before it is read.
        updateGraphic();

        if (graphic == null || !enabled) {
            return false;
        }

        ButtonData data = (ButtonData) getHandle();

        // The box spans from base plus graphic size to that point plus data.width/height, or plus
        // the graphic's x/y when those are not positive, e.g. baseX 10, graphic width 40, width 0
        // and graphic x 5 give x from 50 up to, but not including, 55.
        int x1 = data.baseX + graphic.getWidth();
        int y1 = data.baseY + graphic.getHeight();
        int x2 = x1;
        if (data.width > 0) {
            x2 += data.width;
        } else {
            x2 += graphic.getX();
        }
        int y2 = y1;
        if (data.height > 0) {
            y2 += data.height;
        } else {
            y2 += graphic.getY();
        }

        return x >= x1 && x < x2 && y >= y1 && y < y2;
    }

    public void setOffset(float scaleX, float scaleY)
    {
        offsetSet = true;
        offsetX = scaleX;
        offsetY = scaleY;

        dirty2 = true;
    }

    public void clearOffset()
    {
        offsetSet = false;

        dirty2 = true;
    }

    protected void markDirty2()
    {
        dirty2 = true;
    }

    private void updateGraphic()
    {
        if (graphic == null || !dirty2) {
            return;
        }
        dirty2 = false;

        graphic.setSize(originX, originY);

        // A frame index is pushed only to multi-frame layers.
        if (graphic.getFrameCount() > 1) {
            graphic.setFrame(frame);
        }

        if (offsetSet) {
            graphic.setScale(offsetX, offsetY);
        } else {
            graphic.resetScale();
        }

        // The highlight flag becomes the layer's enabled state, which is how updateState shows or
        // hides the graphic.
        graphic.setEnabled(highlight);

        // Subclass hook that runs after every flush that changed something.
        onGraphicSet(graphic);
    }

    protected void onGraphicSet(RenderLayer graphic) {}

    protected void attachHandle(BaseTile handle)
    {
        super.attachHandle(handle);

        if (!(handle instanceof ButtonData)) {
            throw new RuntimeException(unscramble3("") + handle);
        }
        // The latched value comes from the data at attach time, and setLatched can change it
        // later.
        latched = ((ButtonData) handle).latched;
    }

    public void prepare()
    {
        applyStyle();
        updateState();
    }

    public void step(int delta)
    {
        tick(delta);
    }

    public void lateUpdate()
    {
        updateGraphic();
    }

    public boolean handleTouchStart(PooledMouseEventC event)
    {
        // Events without shiftDown are passed on; returning true marks the touch as consumed by
        // this button.
        if (!event.shiftDown) {
            return false;
        }
        if (containsPoint(event.x, event.y)) {
            press();
            return true;
        }
        return false;
    }

    public boolean handle(PooledMouseEventD event)
    {
        if (!event.shiftDown) {
            return false;
        }
        if (containsPoint(event.x, event.y)) {
            release();
            return true;
        }
        return false;
    }

    public boolean handleKeyDown(PooledMouseEventB event)
    {
        // Hover is recomputed from the event position, and false is returned so other handlers
        // still see the event.
        setHovered(containsPoint(event.x, event.y));
        return false;
    }

    public boolean handleKeyUp(PooledMouseEventA event)
    {
        setHovered(containsPoint(event.x, event.y));
        return false;
    }

    public static Button getInstance()
    {
        return (Button) pool.acquire();
    }

    public void delete()
    {
        pool.release(this);
    }

    public void reuse()
    {
        super.reuse();
        listeners = PooledArrayList2.obtain();
        enabled = false;
        pressed = false;
        hovered = false;
        held = false;
        latched = false;

        dirty2 = false;
        // The graphic starts visible but not dirty; prepare later decides the real state.
        highlight = true;

        originOverridden = false;
        originX = -1;
        originY = -1;
        frame = 0;

        offsetSet = false;
        repeating = false;
        locked = false;
    }

    public void recycle()
    {
        // The graphic is released before super.recycle clears ownerScene, because releasing it
        // goes through the scene.
        detachGraphic();

        SpriteListener listener;
        Poolable iter = listeners.iterator();
        while (iter.isInUse()) {
            listener = (SpriteListener) iter.getValue();
            // Listeners get onChange before the list is released and set to null.
            listener.onChange(this);
        }
        iter.delete();
        listeners.delete();
        listeners = null;

        super.recycle();
    }

    static Class loadClass(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exc) {
            // A missing class becomes an Error, so the pool setup fails when the class
            // initialises.
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    private static Class classRef;

    /** Decodes an XOR-scrambled string. */
    private static String unscramble3(String s)
    {
        char[] chars = s.toCharArray();
        int index = 0;

        for (;;) {
            chars[index] ^= "=,\007zL".charAt(index % 5);
            index++;
            if (chars.length == 0) {
                chars = (char[]) chars;
                index = (int) 0;
                continue;
            }
            if (index >= (int) chars.length) {
                return new String(chars);
            }
        }
    }
}
