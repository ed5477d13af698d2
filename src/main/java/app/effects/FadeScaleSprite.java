/*
 * Animates one overlay layer over a fixed number of ticks. Scale and alpha move linearly from
 * their start values to their mid values during the first midTime ticks, then to their end values,
 * and the instance returns itself to the pool once elapsed reaches totalFrames. setResource copies
 * the tween parameters and resolves the layer, which stays hidden until setOffset gives it a
 * center. setDepth advances the clock and recomputes the current values, and onDetach pushes them
 * to the layer. Instances come from a shared static pool, where reuse resets the counters and
 * recycle gives back the layer and the offset vector.
 */
package app.effects;

import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import app.model.PooledTween;
import neat.geometry.MutableVector2;
import neat.pool.MathUtils;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class FadeScaleSprite extends Sprite {
    public int delay;
    public int midTime;
    public float startScale;
    public float midScale;
    public float endScale;
    public float startAlpha;
    public float midAlpha;
    public float endAlpha;
    private RenderLayer sprite = null;
    private int spriteWidth;
    private int spriteHeight;
    private MutableVector2 offset = null;
    private float currentScale;
    private float currentAlpha;
    private int totalFrames;
    private int elapsed;

    public FadeScaleSprite() {
    }

    /**
     * Releases any layer already held before resolving a new one, so a repeated call does not keep
     * two overlays. With no resource or no target node it returns and leaves no layer. It throws
     * when the scene cannot resolve the node. The layer's getX and getY readings become the base
     * width and height that the scale multiplies.
     */
    private void loadSprite() {
        this.releaseSprite();
        PooledTween spec = (PooledTween)this.getResource();
        if (spec == null) {
            return;
        }
        if (spec.targetNode == null) {
            return;
        }

        this.sprite = this.scene.resolveOverlay(spec.targetNode);
        if (this.sprite == null) {
            throw new RuntimeException(decodeString("") + spec.targetNode + "");
        }

        // Hidden until setOffset supplies a position, so it is never drawn at an undefined place.
        this.sprite.setEnabled(false);
        this.spriteWidth = this.sprite.getX();
        this.spriteHeight = this.sprite.getY();
    }

    /**
     * Clearing the field makes a second call do nothing, so recycle and loadSprite can both call
     * it.
     */
    public void releaseSprite() {
        if (this.sprite != null) {
            this.scene.releaseOverlay(this.sprite);
            this.sprite = null;
        }

    }

    /**
     * The pooled vector is taken on the first call only and returned in recycle. The transform is
     * applied before the layer is enabled, so the first visible frame already has the right size
     * and place.
     */
    public void setOffset(int x, int y) {
        if (this.offset == null) {
            this.offset = MutableVector2.obtain();
        }

        this.offset.set(x, y);
        this.applyTransform();
        if (this.sprite != null) {
            this.sprite.setEnabled(true);
        }

    }

    private void applyTransform() {
        if (this.sprite != null) {
            if (this.offset != null) {
                // The box is the base size times the current scale, truncated, and centered on the
                // offset by subtracting half of each side. Example: a base of 40x20 at scale 1.5
                // gives 60x30, and an offset of (100, 50) gives left 70 and top 35.
                int width = (int)(this.currentScale * (float)this.spriteWidth);
                int height = (int)(this.currentScale * (float)this.spriteHeight);
                int left = MathUtils.round(this.offset.x) - width / 2;
                int top = MathUtils.round(this.offset.y) - height / 2;
                this.sprite.setSize(left, top);
                this.sprite.setPosition(width, height);
            }

            // Runs even when no offset exists yet, so the alpha value still reaches the layer.
            this.sprite.setScale(this.currentAlpha, 1.0F);
        }

    }

    protected void setResource(SpriteSpec spec) {
        super.setResource(spec);
        // Any spec type other than PooledTween is rejected.
        if (!(spec instanceof PooledTween)) {
            throw new RuntimeException(decodeString("") + spec);
        } else {
            PooledTween tween = (PooledTween)spec;
            this.delay = tween.widthPx;
            this.midTime = tween.heightPx;
            this.startScale = tween.scaleX;
            this.midScale = tween.scaleY;
            this.endScale = tween.scaleZ;
            this.startAlpha = tween.tintR;
            this.midAlpha = tween.tintG;
            this.endAlpha = tween.tintB;
            // The layer is resolved while the resource is still attached, because loadSprite reads
            // it back through getResource.
            this.loadSprite();
            this.releaseResource();
            spec = null;
            // The total length is taken from delay, so the animation lasts delay ticks and midTime
            // splits it into two phases.
            this.totalFrames = this.delay;
            this.currentScale = this.startScale;
            this.currentAlpha = this.startAlpha;
        }
    }

    /**
     * The end check comes first, so the instance is pooled as soon as elapsed reaches totalFrames.
     * The second branch runs only when midTime <= elapsed < totalFrames, so its divisor is always
     * positive. Example: midTime 10, totalFrames 30, alphas 0, 1 and 0.5. Elapsed 5 gives alpha
     * 0.5, and elapsed 20 gives progress 10/20 and alpha 0.75.
     */
    public void setDepth(int delta) {
        super.setDepth(delta);
        int previous = this.elapsed;
        this.elapsed += delta;
        if (this.elapsed >= this.totalFrames) {
            this.delete();
        } else if (this.elapsed < this.midTime) {
            float progress = (float)this.elapsed / (float)this.midTime;
            this.currentAlpha = this.startAlpha + (this.midAlpha - this.startAlpha) * progress;
            this.currentScale = this.startScale + (this.midScale - this.startScale) * progress;
        } else {
            float progress = (float)(this.elapsed - this.midTime) / (float)(this.totalFrames - this.midTime);
            this.currentAlpha = this.midAlpha + (this.endAlpha - this.midAlpha) * progress;
            this.currentScale = this.midScale + (this.endScale - this.midScale) * progress;
        }
    }

    /**
     * The values computed in setDepth reach the layer only here and in setOffset.
     */
    public void onDetach() {
        super.onDetach();
        this.applyTransform();
    }

    public static FadeScaleSprite obtain() {
        return (FadeScaleSprite)pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * A reused instance starts at scale 1, alpha 1 and elapsed 0 until setResource sets its start
     * values.
     */
    public void reuse() {
        super.reuse();
        this.currentScale = 1.0F;
        this.currentAlpha = 1.0F;
        this.elapsed = 0;
    }

    /**
     * The layer and the vector are released before the base class recycles, while scene is still
     * available.
     */
    public void recycle() {
        this.releaseSprite();
        if (this.offset != null) {
            this.offset.delete();
            this.offset = null;
        }

        super.recycle();
    }

    /**
     * Shared factory: obtain acquires from it and delete releases to it.
     */
    private static PooledInstanceFactory pool;
    private static Class poolClass;

    static {
        Class type;
        // The pooled class is resolved by name once, when the class is initialized.
        if (FadeScaleSprite.poolClass != null) {
            type = FadeScaleSprite.poolClass;
        } else {
            FadeScaleSprite.poolClass = loadClass(decodeString(""));
            type = FadeScaleSprite.poolClass;
        }

        FadeScaleSprite.pool = new PooledInstanceFactory(type);
    }

    /**
     * Turns the checked ClassNotFoundException into an error, so the static initializer can fail
     * without a throws clause.
     */
    static Class loadClass(String name) {
        try {
            Class type = Class.forName(name);
            return type;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XORs each character with a key that rotates over five values.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd = length > 1;

        while (true) {
            if (checkEnd) {
                if (index >= length) {
                    return new String(chars);
                }

                checkEnd = false;
            }

            char current = chars[index];
            int key;
            // The key depends on position modulo 5, so the sixth character reuses the first key.
            switch(index % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 106;
            }

            // XOR is its own inverse, so applying the routine twice gives back the input.
            chars[index] = (char)(current ^ key);
            ++index;
            checkEnd = true;
        }
    }

}
