/*
 * Pooled sprite that shows one overlay image picked from a PathData resource, moves it in a
 * straight line at a speed that grows or shrinks each tick, and interpolates scale and alpha
 * through start, mid and end values over a fixed lifetime. setResource copies the timing and
 * interpolation values, resolves the overlay and then releases the resource. setPosition must
 * precede setMotion, which throws without a position. Each setDepth tick moves the position,
 * updates scale and alpha and deletes the sprite once age reaches the lifetime; onDetach writes
 * the result to the overlay, and recycle returns the overlay and pooled vectors.
 */
package app.effects;

import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import app.model.PathData;
import neat.geometry.MutableVector2;
import neat.geometry.Vector2;
import neat.loader.TaskRequest;
import neat.pool.MathUtils;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class PathSprite extends Sprite {

    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(PathSprite.entityClass != null ? PathSprite.entityClass : (PathSprite.entityClass = classFor(decryptString(""))));
    /**
     * Overlay resolved from the scene, held until releaseSprite hands it back.
     */
    private RenderLayer sprite = null;
    /**
     * Unscaled overlay size, read once in initSprite and multiplied by scale in placeSprite.
     */
    private int spriteWidth;
    private int spriteHeight;
    private MutableVector2 position = null;
    private Vector2 motion = null;
    /**
     * Speed growth per frame: each tick multiplies motion by 1 + frames * motionFactor, so 0.1
     * over 2 frames gives 1.2.
     */
    private float motionFactor;
    private float scale;
    private float alpha;
    /**
     * Copy of lifetime taken in setResource; setDepth compares age against this, not against
     * lifetime.
     */
    private int totalTime;
    private int age;
    /**
     * Public copies of the resource values; setDepth reads midTime and the scale and alpha values
     * every tick, but lifetime only feeds totalTime once in setResource.
     */
    public int lifetime;
    public int midTime;
    public float startScale;
    public float midScale;
    public float endScale;
    public float startAlpha;
    public float midAlpha;
    public float endAlpha;
    private static Class entityClass;

    private void initSprite() {
        // Returns any previous overlay first so re-initialising never holds two.
        releaseSprite();
        PathData data = (PathData) getResource();
        if (data == null) {
            return;
        }
        if (data.images == null) {
            return;
        }
        // Image index is whatever scene.getTimeOf returns for the image count; an unresolved image
        // throws.
        int frame = scene.getTimeOf(data.images.size());
        sprite = scene.resolveOverlay((TaskRequest) data.images.get(frame));
        if (sprite == null) {
            throw new RuntimeException(decryptString("") + data.name + "");
        }
        // Kept hidden until setPosition places it.
        sprite.setEnabled(false);
        spriteWidth = sprite.getX();
        spriteHeight = sprite.getY();
    }

    public void releaseSprite() {
        if (sprite != null) {
            scene.releaseOverlay(sprite);
            sprite = null;
        }
    }

    public void setPosition(int x, int y) {
        // Pooled vector obtained on the first call and reused afterwards; recycle returns it.
        if (position == null) {
            position = MutableVector2.obtain();
        }
        position.set(x, y);
        placeSprite();
        if (sprite != null) {
            sprite.setEnabled(true);
        }
    }

    public void setMotion(int x, int y, float speedMin, float speedMax, float duration) {
        if (position == null) {
            throw new RuntimeException(decryptString(""));
        }
        if (motion == null) {
            motion = Vector2.obtainVector();
        }
        MutableVector2 target = MutableVector2.obtain();
        target.set(x, y);
        // Direction is target minus position; a zero difference leaves motion at zero and skips
        // the speed setup, so the sprite stays still.
        motion.setDifference(target, position);
        target.delete();
        if (motion.isZero()) {
            return;
        }
        motion.normalize();
        // Speed is interpolated between speedMin and speedMax by scene.getTime(): with 2 and 6, a
        // value of 0.25 gives 3.
        motion.scale(speedMin + scene.getTime() * (speedMax - speedMin));
        motionFactor = duration;
    }

    public void setAlpha(int alpha) {
        if (sprite != null) {
            sprite.setZOrder(alpha);
        }
    }

    private void placeSprite() {
        if (sprite != null) {
            if (position != null) {
                // Scaled size is centred on the rounded position: scale 0.5 on a 64-wide image at
                // x 100 gives w 32 and an x of 84.
                int w = (int) (scale * spriteWidth);
                int h = (int) (scale * spriteHeight);
                int x = MathUtils.round(position.x) - w / 2;
                int y = MathUtils.round(position.y) - h / 2;
                sprite.setSize(x, y);
                sprite.setPosition(w, h);
            }
            // Alpha is applied even when no position has been set.
            sprite.setScale(alpha, 1.0F);
        }
    }

    protected void setResource(SpriteSpec spriteSpec) {
        super.setResource(spriteSpec);
        if (!(spriteSpec instanceof PathData)) {
            throw new RuntimeException(decryptString("") + spriteSpec);
        }
        PathData data = (PathData) spriteSpec;
        lifetime = data.lifetime;
        midTime = data.midTime;
        startScale = data.startScale;
        midScale = data.midScale;
        endScale = data.endScale;
        startAlpha = data.startAlpha;
        midAlpha = data.midAlpha;
        endAlpha = data.endAlpha;
        initSprite();
        // All needed values are already copied and the overlay resolved, so the resource is
        // released here.
        releaseResource();
        data = null;
        totalTime = lifetime;
        scale = startScale;
        alpha = startAlpha;
    }

    public void setDepth(int frames) {
        super.setDepth(frames);
        // age is advanced before the deadline check, so with lifetime 10 the sprite is deleted on
        // the tick that brings age to 10.
        int age = this.age;
        this.age += frames;
        if (this.age >= totalTime) {
            delete();
            return;
        }
        if (position != null && motion != null) {
            // A temporary vector holds motion times frames so motion itself keeps the per-frame
            // velocity.
            Vector2 step = Vector2.obtainVector();
            step.copyFrom(motion);
            step.scale(frames);
            position.add(step);
            step.delete();
            motion.scale(1.0F + frames * motionFactor);
        }
        // midTime 10 and age 4 give a fraction of 0.4, so alpha and scale move 40% of the way from
        // start to mid values.
        if (this.age < midTime) {
            // before midTime: start values toward mid values
            float x = (float) this.age / midTime;
            alpha = startAlpha + (midAlpha - startAlpha) * x;
            scale = startScale + (midScale - startScale) * x;
        } else {
            // after midTime: mid values toward end values
            float x = (float) (this.age - midTime) / (totalTime - midTime);
            // Here midTime <= age < totalTime, so the divisor totalTime - midTime is positive;
            // midTime 0 sends every tick to this branch.
            alpha = midAlpha + (endAlpha - midAlpha) * x;
            scale = midScale + (endScale - midScale) * x;
        }
    }

    public void onDetach() {
        super.onDetach();
        placeSprite();
    }

    public static PathSprite obtain() {
        return (PathSprite) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Resets only age and the animated values; the public interpolation fields keep their values
     * until setResource overwrites them.
     */
    public void reuse() {
        super.reuse();
        scale = 1.0F;
        alpha = 1.0F;
        age = 0;
        motionFactor = 1.0F;
    }

    public void recycle() {
        // Returns the overlay and both pooled vectors before the superclass recycles, so no scene
        // or vector objects stay held.
        releaseSprite();
        if (position != null) {
            position.delete();
            position = null;
        }
        if (motion != null) {
            motion.delete();
            motion = null;
        }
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
                case 0 -> 75;
                case 1 -> 75;
                case 2 -> 115;
                case 3 -> 103;
                default -> 66;
            };
        }
        return new String(c);
    }

}
