/*
 * Runs a pooled missile actor through idle (0), armed (10), active (20) and done (30) states, with
 * step calling update. While visible, the missile alternates between idle and an armed frame
 * animation that runs two rounds before returning to idle. Entering the active state borrows an
 * overlay, hides the missile, drops a widget chosen through getTimeOf onto its cell and adds the
 * trail copied from the spec. update then eases applyProgress over 1000 ms and removes the node.
 * The trail copy is made in loadFrom and deleted in recycle, and recovery lives only between reuse
 * and recycle.
 */
package app.effects;

import app.grid.TileMap;
import neat.geometry.Vector2;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class MissileEffect
    extends app.effects.BaseActor
    implements app.effects.InputHandler, app.effects.PlayerState
{
    public static final int STATE_NONE = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ARMED = 10;
    public static final int STATE_ACTIVE = 20;
    public static final int STATE_FADING = 29;
    public static final int STATE_DONE = 30;

    /**
     * The pool is built from the class object returned by loadClass; pooledClass is still null
     * here, so the lookup runs once.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(MissileEffect.pooledClass != null ? MissileEffect.pooledClass : (MissileEffect.pooledClass = app.effects.MissileEffect.loadClass(unscramble(""))));

    /**
     * Current state; it is -1 after reuse, so the first setState(0) is not skipped.
     */
    private int state;
    /**
     * Milliseconds since the last state change; setState zeroes it.
     */
    private int duration;
    private int live;
    /**
     * Counts the times the armed animation has left frame 2. After two of them the missile returns
     * to idle unless done is set.
     */
    private int frames;
    /**
     * Last visibility reported by onVisibility. While it is true, idle arms the missile and the
     * armed state keeps running.
     */
    private boolean done;
    private Vector2 recovery = null;
    private RenderLayer reuse = null;
    /**
     * Copy of the spec's trail made in loadFrom. It is added to the controller on activation and
     * deleted in recycle.
     */
    private TextBuffer target = null;
    private static Class pooledClass;

    private void resetState()
    {
        setState(0);
        releaseRenderer();
    }

    public void setState(int next)
    {
        if (state == next)
        {
            return;
        }
        state = next;
        if (reuse != null)
        {
            reuse.setEnabled(false);
        }
        duration = 0;
        frames = 0;
        app.model.MissileData data = (app.model.MissileData)getSkin();
        if (getRenderable() == null || data == null)
        {
            return;
        }
        // Every state change shows frame 2, or frame 0 if the skin has fewer than three frames.
        int frame = 2;
        switch (next)
        {
        // The active state creates and shows the overlay, hides the missile itself, sends it to
        // level -3 and finally attaches the trail part.
        case 20: // '\024'
            createRenderer();
            if (reuse != null)
            {
                reuse.setEnabled(true);
            }
            setDrawable(false);
            setInteractive(true);
            setActive(false);
            setLevel(-3);
            // Drop a randomly chosen widget of the scene onto this cell
            int n = getController().getCount();
            // getTimeOf(n) gives the index into the controller's widgets. The chosen widget is
            // snapped to this missile's cell and made visible, active and enabled at level 0; a
            // StateActor also queues a recover.
            int idx = ownerScene.getTimeOf(n);
            app.effects.Widget w = getController().getWidgetAt(idx);
            w.setCellSnapped(getScreenX(), getScreenY());
            w.setLevel(0);
            w.setDrawable(true);
            w.setActive(true);
            w.setEnabled(true);
            if (w instanceof app.effects.StateActor)
            {
                ((app.effects.StateActor)w).queueRecover();
            }
            attachTarget();
            break;

        case 30: // '\036'
            setDrawable(false);
            setInteractive(false);
            setLevel(-3);
            break;

        default:
            break;
        }
        if (hasFrames())
        {
            if (frame >= getFrameCount())
            {
                frame = 0;
            }
            setFrame(frame);
        }
    }

    public int getState()
    {
        return state;
    }

    public void update(int elapsed)
    {
        duration += elapsed;
        app.model.MissileData data = (app.model.MissileData)getSkin();
        if (data == null)
        {
            return;
        }
        app.model.MissileSpec spec = (app.model.MissileSpec)getHandle();
        int current = 0;
        int max = 0;
        if (hasFrames())
        {
            max = getFrameCount();
            current = getFrame();
        }
        int frame = 0;
        switch (state)
        {
        default:
            break;

        case 0: // '\0'
            // Idle arms the missile as soon as done is true.
            frame = current;
            if (done)
            {
                setState(10);
                return;
            }
            break;

        case 10: // '\n'
            // Ping-pong through the frames, now and then jumping to the last one
            int frame_v = 2;
            int base = 1;
            int anim = 2;
            // With 6 frames, last = 5 and arc = 8, so t = (duration / 100 + 2) % 8 runs 2, 3, 4,
            // 5, 6, 7, 0, 1. The fold turns this into 2, 3, 4, 3, 2, 1, 0, 1, one step every 100
            // ms.
            int last = getFrameCount() - 1;
            int arc = last + (last - frame_v);
            int t = (duration / 100 + frame_v) % arc;
            if (t >= last)
            {
                t = last - frame_v - (t - last);
            }
            // At t = 1, a missile already on the last frame stays there. Otherwise, unless it
            // already shows frame 1, a getTimeOf(10) result below 1 jumps to the last frame.
            if (t == 1)
            {
                if (current == last)
                {
                    t = last;
                }
                else
                if (current != t)
                {
                    int roll = ownerScene.getTimeOf(10);
                    if (roll < 1)
                    {
                        t = last;
                    }
                }
            }
            // Leaving frame 2 completes one round. After two rounds the missile drops to idle
            // unless done is set, and idle re-arms only once done is true.
            if (current == frame_v && t != frame_v)
            {
                if (frames >= anim && !done)
                {
                    setState(0);
                    return;
                }
                frames++;
            }
            frame = t;
            break;

        case 20: // '\024'
            // The flight lasts 1000 ms, and without an overlay it ends on the first update. Either
            // way, the final look is drawn with progress 1 before the node is removed.
            if (duration >= 1000 || reuse == null)
            {
                applyProgress(1.0D);
                ownerScene.removeNode((app.core.Node)this);
                return;
            }
            // Progress eases out with sin(frac * pi / 2); at 500 ms, frac 0.5 gives about 0.707.
            double frac = (double)duration / 1000D;
            double curved = Math.sin(frac * 3.1415926535897931D / 2D);
            applyProgress(curved);
            getController().refreshView();
            frame = current;
            break;

        case 30: // '\036'
            // Done lasts until getElapsed reaches 600. Until then, recovery accumulates velocity
            // multiplied by acceleration and scaled by elapsed, and the sum is applied.
            if (getElapsed() >= 600)
            {
                ownerScene.removeNode((app.core.Node)this);
                return;
            }
            neat.geometry.Vector2 temp = neat.geometry.Vector2.obtainVector();
            temp.copyFrom(velocity);
            temp.multiply(acceleration);
            temp.scale(elapsed);
            recovery.add(temp);
            temp.delete();
            applyVector(recovery);
            frame = current;
            break;
        }
        if (hasFrames())
        {
            if (frame > max)
            {
                frame = 0;
            }
            setFrame(frame);
        }
    }

    /**
     * Only states below 20, the reset value -1 included, can start the flight.
     */
    public void activate()
    {
        if (state < 20)
        {
            setState(20);
        }
    }

    /**
     * Releases any earlier overlay, then borrows the skin's overlay hidden. An unresolved
     * layerSpec throws, and a missing one leaves reuse null.
     */
    private void createRenderer()
    {
        releaseRenderer();
        app.model.MissileData data = (app.model.MissileData)getSkin();
        if (data == null)
        {
            return;
        }
        if (data.layerSpec != null)
        {
            reuse = ownerScene.resolveOverlay(data.layerSpec);
            if (reuse == null)
            {
                throw new RuntimeException(new StringBuffer(unscramble(""))
                    .append(data.layerSpec).toString());
            }
            reuse.setEnabled(false);
        }
    }

    private void releaseRenderer()
    {
        if (reuse != null)
        {
            ownerScene.releaseOverlay(reuse);
            reuse = null;
        }
    }

    /**
     * Maps progress 0..1 to an overlay radius from one cell width to 100. Alpha holds at 1 up to
     * progress 0.5, then falls linearly to 0, and setColor gets alpha and its complement. At
     * progress 0.75 with a 40-pixel cell, radius is 40 + (int)(60 * 0.75) = 85 and alpha is 0.5.
     */
    private void applyProgress(double progress)
    {
        TileMap map = ownerScene.getCamera();
        int baseSize = map.getCellWidth();
        int targetSize = 100;
        int radius = baseSize + (int)((targetSize - baseSize) * progress);
        float alpha = progress >= 0.5D ? 1.0F - (float)((progress - 0.5D) * 2D) : 1.0F;
        setColor(alpha, 1.0F - alpha);
        if (reuse != null)
        {
            reuse.setSize(computeCenterX() - radius / 2, computeCenterY() - radius / 2);
            reuse.setPosition(radius, radius);
            // growth runs from -0.5 at progress 0 up to 0 at progress 1.
            float growth = -(1.0F - (float)progress) * 0.5F;
            float compress = 1.0F;
            reuse.setScale(growth, compress);
            reuse.setEnabled(true);
        }
    }

    /**
     * Adds the trail part to the controller when the spec supplied one.
     */
    private void attachTarget()
    {
        if (target != null)
        {
            getController().addPart(target);
        }
    }

    /**
     * Deletes the trail copy made in loadFrom and clears the field.
     */
    private void detachTarget()
    {
        if (target != null)
        {
            target.delete();
            target = null;
        }
    }

    /**
     * Requires a MissileSpec, throwing for any other tile after the base class has loaded it, and
     * copies the spec's trail, if any, into target.
     */
    protected void loadFrom(app.core.event.BaseTile data)
    {
        super.loadFrom(data);
        if (!(data instanceof app.model.MissileSpec))
        {
            throw new RuntimeException(new StringBuffer(unscramble(""))
                .append(data).toString());
        }
        app.model.MissileSpec spec = (app.model.MissileSpec)data;
        if (spec.trail != null)
        {
            target = spec.trail.duplicate();
        }
    }

    /**
     * After the base preparation, resets to idle with no overlay; the -1 state left by reuse makes
     * this setState(0) take effect.
     */
    public void prepare()
    {
        super.prepare();
        resetState();
    }

    public void step(int elapsed)
    {
        super.step(elapsed);
        update(elapsed);
    }

    public void lateUpdate()
    {
        super.lateUpdate();
    }

    public void setSkin(app.model.EffectData data)
    {
        super.setSkin(data);
        if (data instanceof app.model.MissileData)
        {
            // A MissileData skin that carries a spec also attaches that spec as a request.
            app.model.MissileData missileData = (app.model.MissileData)data;
            if (missileData.spec != null)
            {
                attachRequest(missileData.spec);
            }
        }
    }

    protected boolean hasExtra()
    {
        return false;
    }

    protected void onPrepare()
    {
    }

    protected void onVisibility(boolean visible)
    {
        done = visible;
    }

    /**
     * Copies the source into recovery and enters the done state; recovery is null outside the
     * reuse-to-recycle window.
     */
    public void onEffectDone(neat.geometry.ReadableVector2 source)
    {
        recovery.copyFrom(source);
        setState(30);
    }

    public void onEffectEnd()
    {
    }

    /**
     * Activation only requests focus; isActive always reports false.
     */
    public void onActivate()
    {
        requestFocus();
    }

    public boolean isActive()
    {
        return false;
    }

    public boolean isLocked()
    {
        return false;
    }

    public boolean isOpen()
    {
        return false;
    }

    public boolean isHidden()
    {
        return false;
    }

    /**
     * Active and done missiles count as selected whatever the base class says.
     */
    public boolean isSelected()
    {
        if (super.isSelected())
        {
            return true;
        }
        return getState() >= 20;
    }

    /**
     * Takes an instance from the class pool; delete puts it back there.
     */
    public static app.effects.MissileEffect obtain()
    {
        return (app.effects.MissileEffect)pool.acquire();
    }

    public void delete()
    {
        pool.release(this);
    }

    /**
     * Sets state to -1 so the next setState always runs, and obtains the pooled recovery vector
     * for the done state.
     */
    public void reuse()
    {
        super.reuse();
        state = -1;
        recovery = neat.geometry.Vector2.obtainVector();
    }

    /**
     * Resets and releases the overlay, returns recovery to the vector pool and deletes the trail
     * copy before the base class recycles.
     */
    public void recycle()
    {
        resetState();
        recovery.delete();
        recovery = null;
        detachTarget();
        super.recycle();
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, so a missing class fails static
     * initialization.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    // Reverses the XOR scrambling of string literals
    private static String unscramble(String input)
    {
        char[] chars = input.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if (length <= 1)
        {
            checkEnd = 0;
        }
        else
        {
            checkEnd = 1;
        }
        while (true)
        {
            if (checkEnd != 0)
            {
                if (index >= length)
                {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int position = index;
            while (true)
            {
                char c = buffer[position];
                int key;
                // The key depends on index modulo 5, so the same five keys repeat along the
                // string.
                switch (index % 5)
                {
                case 0:
                    key = 104;
                    break;

                case 1:
                    key = 87;
                    break;

                case 2:
                    key = 82;
                    break;

                case 3:
                    key = 29;
                    break;

                default:
                    key = 97;
                    break;
                }
                buffer[position] = (char)(c ^ key);
                index++;
                if (length != 0)
                {
                    checkEnd = 1;
                    break;
                }
                buffer = chars;
                position = length;
            }
        }
    }
}
