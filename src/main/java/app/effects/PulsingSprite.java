/*
 * Pooled sprite that fades a layer in to maxAlpha, then pulses alpha between minAlpha and maxAlpha
 * along a cosine, and fades out until it returns itself to the pool. setResource copies the
 * PulsingData values into public fields and releases the resource, so setDepth and onDetach work
 * from those copies. startFadeOut can arm a delay that setDepth counts down to switch to fading
 * out, and restart cancels it. blendMode selects how onDetach hands alpha to the RenderLayer.
 */
package app.effects;

import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import app.grid.TileMap;
import app.model.PulsingData;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class PulsingSprite extends Sprite {

    private static final int STATE_IN   = 0;
    private static final int STATE_HOLD = 1;
    private static final int STATE_OUT  = 2;

    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(PulsingSprite.entityClass != null ? PulsingSprite.entityClass : (PulsingSprite.entityClass = classFor(decryptString(""))));
    public float fadeInSpeed;
    public float fadeOutSpeed;
    public int delay;
    public float pulseSpeed;
    public float minAlpha;
    public float maxAlpha;
    public int blendMode;
    public float scale;
    private int state;
    private int x;
    private int y;
    /**
     * Frames left before a delayed fade-out; -1 means none pending, and setDepth counts only while
     * it is 0 or more.
     */
    private int timer = 0;
    private float alpha;
    /**
     * Cosine angle, reset to 0 when the hold begins so the pulse starts at maxAlpha.
     */
    private float phase;
    private static Class entityClass;

    /**
     * Restarts the fade-in if the sprite is fading out and clears the pending fade-out timer.
     */
    public void restart() {
        if (state == STATE_OUT) {
            state = STATE_IN;
        }
        timer = -1;
    }

    public void startFadeOut() {
        // Arms the delay only when not fading and no countdown is running, so repeated calls do
        // not restart it.
        if (state != STATE_OUT && timer == -1) {
            PulsingData data = (PulsingData) getResource();
            timer = delay;
        }
        // In a flagged scene the fade-out is left to the timer and the layer stays shown;
        // otherwise the state switches now and the layer is hidden.
        if (scene.isFlagged()) {
            return;
        }
        state = STATE_OUT;
        RenderLayer renderer = getRenderer();
        if (renderer == null) {
            return;
        }
        renderer.setEnabled(false);
    }

    /**
     * Centers the sprite on the given screen position; negative coordinates are ignored.
     */
    public void placeAt(int x, int y) {
        RenderLayer renderer = getRenderer();
        if (renderer == null) {
            return;
        }
        // -1 is the unplaced marker set by reuse, so negative coordinates leave the stored
        // position and layer untouched.
        if (x < 0 || y < 0) {
            return;
        }
        this.x = x;
        this.y = y;
        if (scale != 0.0F) {
            TileMap tileMap = scene.getCamera();
            renderer.setPosition((int) (scale * tileMap.getWidth()), (int) (scale * tileMap.getHeight()));
        }
        // The +1 rounds half the size up: a 41-wide layer at x 100 goes to 79 rather than 80.
        renderer.setSize(x - (renderer.getX() + 1) / 2, y - (renderer.getY() + 1) / 2);
        if (scene.isFlagged() || state != STATE_OUT) {
            renderer.setEnabled(true);
        }
    }

    /**
     * Last accepted placeAt coordinate, or -1 since reuse.
     */
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    protected void setResource(SpriteSpec spriteSpec) {
        super.setResource(spriteSpec);
        if (!(spriteSpec instanceof PulsingData)) {
            throw new RuntimeException(decryptString("") + spriteSpec);
        }
        PulsingData data = (PulsingData) spriteSpec;
        fadeInSpeed = data.fadeInSpeed;
        fadeOutSpeed = data.fadeOutSpeed;
        delay = data.delay;
        pulseSpeed = data.pulseSpeed;
        minAlpha = data.minAlpha;
        maxAlpha = data.maxAlpha;
        blendMode = data.blendMode;
        scale = data.scale;
        releaseResource();
        data = null;
    }

    public void setDepth(int frames) {
        super.setDepth(frames);
        // An expiring timer switches to fading out from any state, and that state is processed in
        // the same tick.
        if (timer >= 0) {
            timer -= frames;
            if (timer <= 0) {
                timer = -1;
                state = STATE_OUT;
            }
        }
        PulsingData data = (PulsingData) getResource();
        float delta = frames;
        switch (state) {
            case STATE_IN:  // fade-in
                alpha += fadeInSpeed * delta;
                if (alpha >= maxAlpha) {
                    alpha = maxAlpha;
                    state = STATE_HOLD;
                    phase = 0.0F;
                }
                break;
            case STATE_HOLD:  // pulse between min and max
                phase += pulseSpeed * delta;
                // (cos + 1) / 2 maps the cosine onto 0..1: min 0.2, max 1.0 and phase π/2 give
                // 0.6.
                alpha = minAlpha + (maxAlpha - minAlpha) * (((float) java.lang.Math.cos(phase) + 1.0F) / 2.0F);
                break;
            case STATE_OUT:  // fade-out
                alpha -= fadeOutSpeed * delta;
                // At or below zero the sprite returns itself to the pool.
                if (alpha <= 0.0F) {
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
        // blendMode 1 passes alpha and its complement, 2 passes alpha and 1; other modes leave the
        // scale unchanged.
        if (blendMode == 1) {
            renderer.setScale(alpha, 1.0F - alpha);
        } else {
            if (blendMode == 2) {
                renderer.setScale(alpha, 1.0F);
            }
        }
    }

    public static PulsingSprite obtain() {
        return (PulsingSprite) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Resets animation state and timer; the public values from the resource stay until setResource
     * overwrites them.
     */
    public void reuse() {
        super.reuse();
        state = STATE_IN;
        this.x = -1;
        this.y = -1;
        timer = -1;
        alpha = 0.0F;
        phase = 0.0F;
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
                case 0 -> 108;
                case 1 -> 53;
                case 2 -> 10;
                case 3 -> 103;
                default -> 7;
            };
        }
        return new String(c);
    }

}
