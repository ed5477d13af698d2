/*
 * Pooled sprite that drives one value up to maxValue, holds it for a number of frames, then drives
 * it down and returns itself to the pool once it reaches zero. setResource copies the ScalingData
 * rates and durations into public fields, releases the resource and picks the layer's starting
 * frame. setDepth advances the state each tick, and onDetach passes the value to the RenderLayer
 * as the first scale argument.
 */
package app.effects;

import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import app.model.ScalingData;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class ScalingSprite extends Sprite {

    private static final int STATE_IN   = 0;
    private static final int STATE_HOLD = 1;
    private static final int STATE_OUT  = 2;

    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(ScalingSprite.entityClass != null ? ScalingSprite.entityClass : (ScalingSprite.entityClass = classFor(decryptString(""))));
    private int state;
    private float value;
    public float riseSpeed;
    public int duration;
    public float fallSpeed;
    public float maxValue;
    private int timer;
    private static Class entityClass;

    /**
     * Centres the layer on the point using half its getX and getY and always shows it; the point
     * is not stored.
     */
    public void placeAt(int x, int y) {
        RenderLayer renderer = getRenderer();
        if (renderer == null) {
            return;
        }
        renderer.setSize(x - renderer.getX() / 2, y - renderer.getY() / 2);
        renderer.setEnabled(true);
    }

    protected void setResource(SpriteSpec spriteSpec) {
        super.setResource(spriteSpec);
        if (!(spriteSpec instanceof ScalingData)) {
            throw new RuntimeException(decryptString("") + spriteSpec);
        }
        ScalingData data = (ScalingData) spriteSpec;
        riseSpeed = data.riseSpeed;
        duration = data.duration;
        fallSpeed = data.fallSpeed;
        maxValue = data.maxValue;
        releaseResource();
        data = null;
        RenderLayer renderer = getRenderer();
        if (renderer != null) {
            // Starting frame is the index scene.getTimeOf returns for the layer's frame count.
            renderer.setFrame(scene.getTimeOf(renderer.getFrameCount()));
        }
    }

    public void setDepth(int frames) {
        super.setDepth(frames);
        ScalingData data = (ScalingData) getResource();
        float delta = frames;
        switch (state) {
            case STATE_IN:  // fade-in
                value += riseSpeed * delta;
                // Overshoot is clamped: riseSpeed 0.3 from 0.9 with maxValue 1.0 stops at 1.0 and
                // starts the hold timer at 0.
                if (value >= maxValue) {
                    value = maxValue;
                    state = STATE_HOLD;
                    timer = 0;
                }
                break;
            case STATE_HOLD:  // hold
                // Counts frames, not ticks: duration 30 ends after 30 frames however they are
                // split across calls.
                timer += frames;
                if (timer >= duration) {
                    state = STATE_OUT;
                }
                break;
            case STATE_OUT:  // fade-out
                value -= fallSpeed * delta;
                // At or below zero the sprite returns itself to the pool.
                if (value <= 0.0F) {
                    delete();
                }
                break;
        }
    }

    public void onDetach() {
        super.onDetach();
        RenderLayer renderer = getRenderer();
        if (renderer == null) {
            return;
        }
        renderer.setScale(value, 1.0F);
    }

    public static ScalingSprite obtain() {
        return (ScalingSprite) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * timer is not reset here; entering the hold sets it to 0 before it is read.
     */
    public void reuse() {
        super.reuse();
        state = STATE_IN;
        value = 0.0F;
    }

    public void recycle() {
        super.recycle();
    }

    static Class classFor(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // XOR with a key that cycles over five values
    private static String decryptString(String s) {
        char[] c = s.toCharArray();
        for (int i = 0, l = c.length; i < l; i++) {
            c[i] ^= switch (i % 5) {
                case 0 -> 85;
                case 1 -> 25;
                case 2 -> 78;
                case 3 -> 20;
                default -> 35;
            };
        }
        return new String(c);
    }

}
