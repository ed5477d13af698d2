/*
 * Pooled sprite that moves a stored alpha level through three states: it rises to a target level,
 * then eases toward that target, and finally falls until it returns itself to the pool. setDepth
 * advances the level by the frame count each tick, onDetach hands the level to the RenderLayer as
 * the resource's easingMode selects, and placeAt positions the layer. setResource rejects any
 * resource that is not a PooledFade. reuse resets state, alpha, placement and the reverse flag so
 * an instance from obtain starts fresh.
 */
package app.effects;

import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import app.grid.TileMap;
import app.model.PooledFade;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class FadingSprite extends Sprite {

    private static final int STATE_IN   = 0;
    private static final int STATE_HOLD = 1;
    private static final int STATE_OUT  = 2;

    /**
     * Shared pool for this class; the class object is resolved once and cached in entityClass by
     * this expression.
     */
    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(FadingSprite.entityClass != null ? FadingSprite.entityClass : (FadingSprite.entityClass = classFor(decryptString(""))));
    /**
     * Holds STATE_IN, STATE_HOLD or STATE_OUT; once in STATE_OUT, only restart leads back to
     * STATE_IN.
     */
    private int state;
    /**
     * When true, setDepth uses scaleEnd and scaleStart instead of speedY and speedX as target
     * level and rate.
     */
    private boolean reverse;
    /**
     * Last position given to placeAt, kept for reposition; -1 after reuse.
     */
    private int x;
    private int y;
    private float alpha;
    /**
     * True once placeAt has run since the last reuse.
     */
    private boolean placed;
    private static Class entityClass;

    /**
     * Restarts the fade-in if the sprite is fading out.
     */
    public void restart() {
        if (state == STATE_OUT) {
            state = STATE_IN;
        }
    }

    public void startFadeOut() {
        if (state != STATE_OUT) {
            state = STATE_OUT;
        }
        // In a flagged scene the layer stays shown while alpha falls; otherwise it is hidden at
        // once.
        if (scene.isFlagged()) {
            return;
        }
        RenderLayer renderer = getRenderer();
        if (renderer == null) {
            return;
        }
        renderer.setEnabled(false);
    }

    public boolean isFadingOut() {
        return state == STATE_OUT;
    }

    /**
     * Centers the sprite on the given screen position and remembers it.
     * The sprite is shown unless it is fading out outside replay mode.
     */
    public void placeAt(int x, int y) {
        placed = true;
        this.x = x;
        this.y = y;
        RenderLayer renderer = getRenderer();
        if (renderer == null) {
            return;
        }
        PooledFade fade = (PooledFade) getResource();
        // A nonzero delayFrames sizes the layer as that fraction of the camera map: 0.5 on a
        // 640x480 map passes 320 and 240 to setPosition.
        if (fade.delayFrames != 0.0F) {
            TileMap tileMap = scene.getCamera();
            renderer.setPosition((int) (fade.delayFrames * tileMap.getWidth()), (int) (fade.delayFrames * tileMap.getHeight()));
        }
        // Subtracts half the layer's getX and getY from the point so the layer is centred on it:
        // getX 40 and x 100 pass 80.
        renderer.setSize(x - renderer.getX() / 2, y - renderer.getY() / 2);
        if (scene.isFlagged() || state != STATE_OUT) {
            renderer.setEnabled(true);
        }
    }

    /**
     * Replays placeAt with the remembered coordinates; does nothing before the first placement,
     * while x and y are still -1.
     */
    private void reposition() {
        if (!placed) {
            return;
        }
        placeAt(this.x, this.y);
    }

    /**
     * Selects the alternate target level and speed.
     */
    public void setVisible(boolean reverse) {
        this.reverse = reverse;
    }

    protected void setResource(SpriteSpec spriteSpec) {
        super.setResource(spriteSpec);
        if (!(spriteSpec instanceof PooledFade)) {
            throw new RuntimeException(decryptString("") + spriteSpec);
        }
        PooledFade fade = (PooledFade) spriteSpec;
    }

    protected void releaseAll() {
        super.releaseAll();
    }

    /**
     * Each rate is multiplied by frames, so a 3-frame tick moves alpha three times as far as a
     * 1-frame tick.
     */
    public void setDepth(int frames) {
        super.setDepth(frames);
        PooledFade fade = (PooledFade) getResource();
        float delta = frames;
        float x = reverse ? fade.scaleEnd : fade.speedY;
        switch (state) {
            case STATE_IN:  // fade-in
                alpha += fade.alphaStart * delta;
                // Overshoot is clamped: target 0.8, alphaStart 0.3 and alpha 0.6 over one frame
                // give 0.9, stored as 0.8, and the state moves to hold.
                if (alpha >= x) {
                    alpha = x;
                    state = STATE_HOLD;
                }
                break;
            case STATE_HOLD:  // move toward the target level
                float y = reverse ? fade.scaleStart : fade.speedX;
                // Approaches the target from either side and clamps so it never crosses it, which
                // lets a change of reverse retarget the level while holding.
                if (alpha > x) {
                    alpha -= y * delta;
                    if (alpha < x) {
                        alpha = x;
                    }
                } else {
                    alpha += y * delta;
                    if (alpha > x) {
                        alpha = x;
                    }
                }
                break;
            case STATE_OUT:  // fade-out
                alpha -= fade.alphaEnd * delta;
                // At or below zero the sprite returns itself to the pool; alpha is not clamped
                // first.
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
        PooledFade fade = (PooledFade) getResource();
        // easingMode 1 passes alpha and its complement, 2 passes alpha and 1; any other mode
        // leaves the layer's scale unchanged.
        if (fade.easingMode == 1) {
            renderer.setScale(alpha, 1.0F - alpha);
        } else {
            if (fade.easingMode == 2) {
                renderer.setScale(alpha, 1.0F);
            }
        }
    }

    public static FadingSprite obtain() {
        return (FadingSprite) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Resets every per-use field so a pooled instance starts like a new one.
     */
    public void reuse() {
        super.reuse();
        state = STATE_IN;
        placed = false;
        this.x = -1;
        this.y = -1;
        reverse = false;
        alpha = 0.0F;
    }

    public void recycle() {
        super.recycle();
    }

    /**
     * Wraps Class.forName so a missing class surfaces as an unchecked NoClassDefFoundError, usable
     * in the static pool initialiser.
     */
    static Class classFor(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // XOR with a key that cycles over five values
    private static String decryptString(String s) {
        // Returns a string of the same length, each char combined with the key entry for its
        // index; applying it twice restores the input.
        char[] c = s.toCharArray();
        for (int i = 0, l = c.length; i < l; i++) {
            c[i] ^= switch (i % 5) {
                case 0 -> 109;
                case 1 -> 1;
                case 2 -> 110;
                case 3 -> 46;
                default -> 46;
            };
        }
        return new String(c);
    }

}
