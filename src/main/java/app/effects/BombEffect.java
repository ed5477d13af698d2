/*
 * Runs a pooled bomb actor as a state machine with idle (0), armed (10), active (20), detonating
 * (21) and done (30) states. step drives update, and setState resets the timers on each change.
 * Entering detonation borrows an overlay from the owner scene. animate then grows, fades and
 * frames that overlay over 550 ms, adds the spec's effect at 250 ms and, once at 300 ms, emits
 * particles from the spec's icon and pushes nearby widgets. The overlay goes back through
 * releaseRenderer, and the recovery vector exists only between reuse and recycle, so onEffectDone
 * must be called inside that window.
 */
package app.effects;

import app.grid.TileMap;
import neat.geometry.Vector2;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class BombEffect
    extends app.effects.BaseActor
    implements app.effects.InputHandler, app.effects.PlayerState
{
    public static final int STATE_NONE = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ARMED = 10;
    public static final int STATE_ACTIVE = 20;
    public static final int STATE_DETONATING = 21;
    public static final int STATE_FADING = 29;
    public static final int STATE_DONE = 30;

    /**
     * The pool is built from the class object returned by loadClass. pooledClass has no
     * initializer, so it is still null when this initializer runs, and the lookup happens once per
     * class load.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(BombEffect.pooledClass != null ? BombEffect.pooledClass : (BombEffect.pooledClass = app.effects.BombEffect.loadClass(unscramble(""))));

    /**
     * Current state code. reuse sets it to -1 so that the first setState(0) gets past the equality
     * guard.
     */
    private int state;
    /**
     * Milliseconds since the last state change, advanced by update and zeroed by setState. While
     * detonating it is also the clock passed to animate.
     */
    private int duration;
    private int live;
    private int frames;
    private boolean done;
    /**
     * Pooled vector holding the motion of the done state. It is obtained in reuse, filled by
     * onEffectDone, grown each update in state 30 and released in recycle.
     */
    private Vector2 recovery = null;
    /**
     * Overlay layer borrowed from the owner scene for the blast. It is non-null only between
     * createRenderer and releaseRenderer.
     */
    private RenderLayer reuse = null;
    /**
     * Marks that the 300 ms particle and push step in animate has run, so that step fires a single
     * time per overlay.
     */
    private boolean trigger;
    /**
     * Marks that the spec's effect part has already been added during the current detonation.
     */
    private boolean spawned;
    private static Class pooledClass;

    /**
     * Returns to idle and gives back any overlay. Both prepare and recycle rely on this.
     */
    private void resetState()
    {
        setState(0);
        releaseRenderer();
    }

    public void setState(int next)
    {
        // Re-entering the current state does nothing, so timers keep running and no overlay is
        // rebuilt.
        if (state == next)
        {
            return;
        }
        state = next;
        // Any visible overlay is hidden on a state change; detonation shows it again through
        // animate.
        if (reuse != null)
        {
            reuse.setEnabled(false);
        }
        duration = 0;
        frames = 0;
        app.model.BombData data = (app.model.BombData)getSkin();
        // Without a renderable or a skin, the new state is still recorded but no visual setup is
        // done.
        if (getRenderable() == null || data == null)
        {
            return;
        }
        int frame = 0;
        switch (next)
        {
        // Detonating takes the bomb out of active play, sends it to level -3, acquires a fresh
        // overlay and shows it at its starting size through animate(0). spawned is cleared so that
        // update adds the spec's effect later.
        case 21: // '\025'
            setInteractive(true);
            setActive(false);
            setLevel(-3);
            setEnabled(false);
            createRenderer();
            animate(0);
            spawned = false;
            break;

        // Armed shows frame 1; every other state shows frame 0.
        case 10: // '\n'
            frame = 1;
            break;

        // Done hides the bomb and stops its input; from then on update moves it using recovery.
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
            // A chosen frame past the last one falls back to 0, e.g. armed frame 1 on a
            // single-frame skin.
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

    /**
     * Advances duration and runs the current state's timed logic. Branches that change state or
     * remove the node return before any frame is set.
     */
    public void update(int elapsed)
    {
        duration += elapsed;
        app.model.BombData data = (app.model.BombData)getSkin();
        if (data == null)
        {
            return;
        }
        // The handle is cast without a check; loadFrom rejects any tile type other than BombSpec.
        app.model.BombSpec spec = (app.model.BombSpec)getHandle();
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
            frame = current;
            break;

        case 21: // '\025'
            // The spec's effect is added once, on the first update at or after 250 ms into
            // detonation.
            if (!spawned && duration >= 250)
            {
                spawned = true;
                if (spec.effect != null)
                {
                    getController().addPart(spec.effect);
                }
            }
            // animate returns false from 550 ms on, or at once if no overlay was acquired, and the
            // bomb then removes itself from the scene.
            if (!animate(duration))
            {
                ownerScene.removeNode((app.core.Node)this);
                return;
            }
            getController().refreshView();
            break;

        case 20: // '\024'
            // An active bomb detonates only after it has stopped moving and checkGrounded reports
            // true.
            if (!hasVelocity() && checkGrounded())
            {
                setState(21);
                return;
            }
            frame = current;
            break;

        case 10: // '\n'
            // Armed lasts 200 ms, then the bomb falls back to idle.
            if (duration >= 200)
            {
                setState(0);
                return;
            }
            frame = 1;
            break;

        case 30: // '\036'
            // The done state lasts until getElapsed reaches 600, and then the node is removed.
            if (getElapsed() >= 600)
            {
                ownerScene.removeNode((app.core.Node)this);
                return;
            }
            // The per-frame change is velocity multiplied by acceleration and scaled by elapsed.
            // It is built in a pooled temporary vector, added to recovery, and the sum is applied.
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
     * Starts the active state from idle, armed or the reset value -1; states 20 and above are left
     * unchanged.
     */
    public void activate()
    {
        if (state < 20)
        {
            setState(20);
        }
    }

    /**
     * Releases any earlier overlay, then borrows the skin's overlay hidden until animate places
     * it. A layerSpec the scene cannot resolve throws. A skin without layerSpec leaves reuse null,
     * which makes animate end detonation on its first call.
     */
    private void createRenderer()
    {
        releaseRenderer();
        app.model.BombData data = (app.model.BombData)getSkin();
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
        trigger = false;
    }

    /**
     * Hands the overlay back to the owner scene and clears trigger, so the next overlay fires its
     * particle step again.
     */
    private void releaseRenderer()
    {
        if (reuse != null)
        {
            ownerScene.releaseOverlay(reuse);
            reuse = null;
        }
        trigger = false;
    }

    /**
     * Draws the blast at elapsed ms into detonation and returns true while it is running. The
     * first 250 ms (collapse) raise scale from 0 to 0.6 and alpha from 0 to 0.3 on frame 0. The
     * next 300 ms (expand) raise scale to 1.0 and alpha to 1.0, shrink growth from 1.0 to 0.1 and
     * step through the overlay's frames from 1 to the last.
     */
    private boolean animate(int elapsed)
    {
        if (reuse == null)
        {
            return false;
        }
        TileMap map = ownerScene.getCamera();
        int baseSize = 75;
        int targetSize = map.getCellWidth() * 4;
        int total = 550;
        int expand = 300;
        int collapse = total - expand;
        boolean finished = false;
        // From 550 ms on nothing more is drawn, and the method reports the blast as over.
        if (elapsed >= total)
        {
            finished = true;
        }
        else
        {
            float scale;
            float alpha;
            float growth;
            int frame;
            int frames = reuse.getFrameCount();
            if (elapsed < collapse)
            {
                scale = 0.6F * elapsed / collapse;
                growth = 1.0F;
                alpha = 0.3F * elapsed / collapse;
                frame = 0;
            }
            else
            {
                int t = elapsed - collapse;
                scale = 0.6F + 0.4F * t / expand;
                growth = 0.1F + 0.9F * (expand - t) / expand;
                alpha = 0.3F + 0.7F * t / expand;
                // The frame is rounded to nearest: with 5 frames and t = 150, frame = 1 + (4 * 150
                // + 150) / 300 = 3. The clamps keep it between 1 and frames - 1.
                frame = 1 + ((frames - 1) * t + expand / 2) / expand;
                if (frame < 1)
                {
                    frame = 1;
                }
                else
                if (frame >= frames)
                {
                    frame = frames - 1;
                }
            }
            // The radius runs from 75 to four cell widths; with a 40-pixel cell and scale 0.6 it
            // is 75 + (int)(85 * 0.6) = 126.
            int radius = baseSize + (int)((targetSize - baseSize) * scale);
            // setSize gets the centre minus half the radius, and setPosition gets the radius on
            // both axes.
            reuse.setSize(computeCenterX() - radius / 2, computeCenterY() - radius / 2);
            reuse.setPosition(radius, radius);
            reuse.setScale(growth, alpha);
            if (frames > 0)
            {
                reuse.setFrame(frame);
            }
            reuse.setEnabled(true);
        }
        // At 300 ms, inside the expand phase, the particle and push step runs once for this
        // overlay.
        if (elapsed >= expand && !trigger)
        {
            trigger = true;
            app.model.BombSpec spec = (app.model.BombSpec)getHandle();
            if (spec.icon != null)
            {
                // The icon's next member must be a PooledIcon; anything else throws.
                neat.loader.Member m = spec.icon.pollNext();
                if (!(m instanceof app.model.PooledIcon))
                {
                    throw new RuntimeException(new StringBuffer()
                        .append(unscramble(""))
                        .append(spec.icon)
                        .append("").toString());
                }
                app.effects.ActivePanel panel = (app.effects.ActivePanel)ownerScene.createEntity((app.model.PooledIcon)m);
                // Each of the thirty particles starts within a 70-pixel square around the bomb's
                // centre, offset per axis by getTimeOf(70) minus 35. setMotion then gets the
                // centre and fixed factors.
                int count = 30;
                for (int i = 0; i < count; i++)
                {
                    app.effects.PathSprite sp = panel.getTarget();
                    int jitter = 70;
                    sp.setPosition(computeCenterX() + ownerScene.getTimeOf(jitter) - jitter / 2, computeCenterY() + ownerScene.getTimeOf(jitter) - jitter / 2);
                    sp.setMotion(computeCenterX(), computeCenterY(), 0.15F, 0.3F, -0.004F);
                }
            }
            int radius = 2;
            int limit = radius * radius;
            int cx = getScreenX();
            int cy = getScreenY();
            // Push every other widget on the neighbouring cells away from the blast
            neat.pool.Poolable it = ownerScene.nodeIterator();
            while (it.isInUse())
            {
                app.core.Node n = (app.core.Node)it.getValue();
                if (!(n instanceof app.effects.Widget))
                {
                    continue;
                }
                app.effects.Widget w = (app.effects.Widget)n;
                if (w == this)
                {
                    continue;
                }
                int ox = w.getScreenX();
                int oy = w.getScreenY();
                int dx = ox - cx;
                int dy = oy - cy;
                // dx * dx < 2 holds only for dx in -1..1, and the same goes for dy. Widgets up to
                // one cell away on each axis, diagonals included, are pushed.
                if (dx * dx < radius && dy * dy < 2)
                {
                    // The push points from the bomb's centre to the widget's, scaled by 0.005. It
                    // gets (getTime() * 2 - 1) times 0.1 of horizontal jitter and times 0.05 of
                    // vertical jitter, and 0.4 is subtracted from y.
                    neat.geometry.Vector2 push = neat.geometry.Vector2.obtainVector();
                    push.x = w.computeCenterX() - computeCenterX();
                    push.y = w.computeCenterY() - computeCenterY();
                    push.scale(0.005F);
                    push.x += (ownerScene.getTime() * 2.0F - 1.0F) * 0.1F;
                    push.y += (ownerScene.getTime() * 2.0F - 1.0F) * 0.05F - 0.4F;
                    w.startEffectWith(false, 0, push, false);
                    push.delete();
                }
            }
            // The pooled iterator is returned once the scan ends.
            it.delete();
        }
        return !finished;
    }

    /**
     * Accepts only BombSpec tiles; any other type throws after the base class has loaded it.
     */
    protected void loadFrom(app.core.event.BaseTile data)
    {
        super.loadFrom(data);
        if (!(data instanceof app.model.BombSpec))
        {
            throw new RuntimeException(new StringBuffer(unscramble(""))
                .append(data).toString());
        }
        app.model.BombSpec spec = (app.model.BombSpec)data;
    }

    /**
     * Runs the base preparation, then resets to idle with no overlay. After reuse, the -1 state
     * lets this setState(0) take effect.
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

    /**
     * A BombData skin that carries a spec also attaches that spec as a request.
     */
    public void setSkin(app.model.EffectData data)
    {
        super.setSkin(data);
        if (data instanceof app.model.BombData)
        {
            app.model.BombData bombData = (app.model.BombData)data;
            if (bombData.spec != null)
            {
                attachRequest(bombData.spec);
            }
        }
    }

    protected boolean hasExtra()
    {
        return false;
    }

    public boolean isFixed()
    {
        return getState() == 0;
    }

    /**
     * A no-op input arms the bomb, which shows frame 1 and returns to idle 200 ms later. A bomb
     * that is already armed keeps its running timer because of the same-state guard.
     */
    public void onNoop()
    {
        setState(10);
    }

    protected void onPrepare()
    {
    }

    protected void onVisibility(boolean visible)
    {
        done = visible;
    }

    /**
     * Starting also requires the bomb to be below the active state.
     */
    protected boolean canStart(boolean selected)
    {
        if (!super.canStart(selected))
        {
            return false;
        }
        return state < 20;
    }

    /**
     * Copies the source into recovery and enters the done state, whose motion builds on it.
     * recovery is null outside the reuse-to-recycle window.
     */
    protected void onEffectDone(neat.geometry.ReadableVector2 source)
    {
        recovery.copyFrom(source);
        setState(30);
    }

    protected void onEffectEnd()
    {
    }

    /**
     * Active only while the base class agrees and the bomb is below state 20.
     */
    public boolean isActive()
    {
        if (!super.isActive())
        {
            return false;
        }
        return getState() < 20;
    }

    public boolean isLocked()
    {
        return false;
    }

    public boolean isOpen()
    {
        return false;
    }

    public void onDetach()
    {
    }

    public boolean isHidden()
    {
        return false;
    }

    /**
     * Unlike activate, close enters the active state from any state, detonating and done included;
     * from active it does nothing.
     */
    public void close()
    {
        setState(20);
    }

    /**
     * Active, detonating and done bombs count as selected whatever the base class says.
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
    public static app.effects.BombEffect obtain()
    {
        return (app.effects.BombEffect)pool.acquire();
    }

    public void delete()
    {
        pool.release(this);
    }

    /**
     * Sets state to -1 so the next setState always runs, and obtains the pooled recovery vector
     * used by the done state.
     */
    public void reuse()
    {
        super.reuse();
        state = -1;
        recovery = neat.geometry.Vector2.obtainVector();
    }

    /**
     * Resets the state and releases the overlay before returning recovery to the vector pool, then
     * lets the base class recycle.
     */
    public void recycle()
    {
        resetState();
        recovery.delete();
        recovery = null;
        super.recycle();
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, so a missing class fails the static
     * initialization of the pool.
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
            char[] target = chars;
            int position = index;
            while (true)
            {
                char c = target[position];
                int key;
                // The key depends on index modulo 5, so the same five keys repeat along the
                // string.
                switch (index % 5)
                {
                case 0:
                    key = 9;
                    break;

                case 1:
                    key = 22;
                    break;

                case 2:
                    key = 40;
                    break;

                case 3:
                    key = 46;
                    break;

                default:
                    key = 116;
                    break;
                }
                // Each pass XORs one character in place, advances index and then checks whether
                // the end has been reached.
                target[position] = (char)(c ^ key);
                index++;
                if (length != 0)
                {
                    checkEnd = 1;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }
}
