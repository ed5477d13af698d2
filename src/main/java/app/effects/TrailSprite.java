/*
 * Drives one overlay layer through three states: waiting, moving toward a slot position read from
 * the owning PlayStage, and settling before deleting itself from the scene. Along the way it
 * leaves a trail of extra overlay layers. setResource copies the spec, builds the main layer and a
 * fixed set of trail items in a pending list, and resets the state. setDepth then splits each time
 * delta into steps of at most 10 ticks, advancing the trail and the state machine on each step. A
 * trail item moves from pending to active when it is spawned at the current position, and back
 * when its age reaches trailLifetime.
 */
package app.effects;

import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import app.model.PooledTransform;
import neat.geometry.Angle;
import neat.geometry.Matrix2;
import neat.geometry.MutableVector2;
import neat.geometry.Vector2;
import neat.pool.MathUtils;
import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class TrailSprite extends Sprite {
    private static final int STATE_WAIT = 0;
    private static final int STATE_MOVE = 1;
    private static final int STATE_SETTLE = 2;
    /**
     * Length of the wait state in ticks.
     */
    private int delayMs;
    /**
     * Longest time the move state may last before it ends anyway.
     */
    private int phaseTicks;
    /**
     * Length of the settle state, after which the sprite deletes itself.
     */
    private int holdTicks;
    private float speed;
    private float acceleration;
    private float angularSpeed;
    private float startAngle;
    /**
     * Period of the radius and tilt oscillation while moving. Zero or less turns the oscillation
     * off.
     */
    private int periodTicks;
    private float startRadius;
    private float endRadius;
    private float startTilt;
    private float endTilt;
    /**
     * Used as the spawn interval: a trail item is spawned once more than this many ticks have
     * passed.
     */
    private int trailLength;
    /**
     * Age at which a trail item reaches the final radius and tilt and goes back to pending.
     */
    private int trailLifetime;
    private float finalRadius;
    private float finalTilt;
    private int state;
    private MutableVector2 position = null;
    private float currentRadius;
    private float currentTilt;
    private int stateTicks;
    private int layer;
    private float currentAngle;
    private MutableVector2 target = null;
    /**
     * Slot number passed to PlayStage to look up the target.
     */
    private int index;
    private RenderLayer sprite = null;
    /**
     * Idle trail items, each holding its own hidden overlay.
     */
    private PooledArrayList2 trailPending = null;
    private PooledArrayList2 trailActive = null;
    private int spawnedTicks;
    private int spriteWidth;
    private int spriteHeight;

    public TrailSprite() {
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * position exists only between reuse and recycle, and the layers are redrawn at once.
     */
    public void moveTo(int x, int y) {
        this.position.set(x, y);
        this.drawTrail();
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * The factor is 1 + 0.5 per level, so level 2 gives 2.0. startRadius is scaled but the span to
     * endRadius is kept: start 1 and end 1.5 at level 1 become 1.5 and 2.0. Tilts are unchanged,
     * levels below 1 change nothing, and repeated calls compound.
     */
    public void scale(int level) {
        if (level >= 1) {
            float factor = 1.0F;

            for(int step = 1; step <= level; ++step) {
                factor += 0.5F;
            }

            float radiusSpan = this.endRadius - this.startRadius;
            this.startRadius *= factor;
            this.endRadius = this.startRadius + radiusSpan;
            this.finalRadius *= factor;
            this.trailLength = (int)((float)this.trailLength * factor);
            this.trailLifetime = (int)((float)this.trailLifetime * factor);
        }
    }

    private void resetState() {
        this.state = 0;
        this.currentRadius = 0.0F;
        this.currentTilt = 0.0F;
        this.stateTicks = 0;
        // A negative start angle means the heading is taken from the scene's time value instead.
        if (this.startAngle >= 0.0F) {
            this.currentAngle = this.startAngle;
        } else {
            this.currentAngle = (float)this.scene.getTimeOf(2) * 180.0F;
        }

    }

    /**
     * Returns false only after the sprite has deleted itself, which tells setDepth to stop
     * stepping it.
     */
    private boolean stepState(int delta) {
        this.stateTicks += delta;
        switch(this.state) {
            case 0: {
                // The target is read only when waiting ends, so the slot position at that moment
                // is used.
                if (this.stateTicks >= this.delayMs) {
                    PlayStage stage = (PlayStage)this.getOwner();
                    float slotX = stage.getSlotX(this.index);
                    this.target.x = slotX;
                    PlayStage stageForY = (PlayStage)this.getOwner();
                    float slotY = stageForY.getSlotY(this.index);
                    this.target.y = slotY;
                    this.state = 1;
                    this.stateTicks = 0;
                } else {
                    // The tilt ramp begins 300 ticks before waiting ends. With delayMs 1000 it is
                    // 0 at tick 700 and 200/1000 = 0.2 times endTilt at tick 900.
                    int waited = this.stateTicks - (this.delayMs - 300);
                    float fade = (float)waited / (float)this.delayMs;
                    if (fade < 0.0F) {
                        fade = 0.0F;
                    }

                    this.currentRadius = this.endRadius;
                    this.currentTilt = this.endTilt * fade;
                }
                break;
            }
            case 1: {
                // wave is sin(2π·phase/period). At 0 the values equal the end values, at 1 they
                // equal the start values, and at -1 they pass the end values by the same span.
                // Example: period 40 and phase 10 give wave 1 and radius equal to startRadius.
                if (this.periodTicks > 0) {
                    int phase = this.stateTicks % this.periodTicks;
                    double cycle = 6.283185307179586 * (float)phase / this.periodTicks;
                    float wave = (float)Math.sin(cycle);
                    this.currentRadius = this.endRadius - (this.endRadius - this.startRadius) * wave;
                    this.currentTilt = this.endTilt - (this.endTilt - this.startTilt) * wave;
                }

                Vector2 toTarget = Vector2.obtainVector();
                toTarget.copyFrom(this.target);
                toTarget.subtract(this.position);
                float targetAngle = Angle.angleOf(toTarget.x, toTarget.y);
                float distance = toTarget.length();
                toTarget.delete();
                toTarget = null;
                float angleDiff = targetAngle - this.currentAngle;
                if (angleDiff < 0.0F) {
                    angleDiff = -angleDiff;
                }

                // Shifting the target by 360 makes the turn take the short way. Example: current
                // 350 and target 10 differ by 340, so the target becomes 370 and the angle turns
                // upward.
                if (angleDiff >= 180.0F) {
                    if (targetAngle < this.currentAngle) {
                        targetAngle += 360.0F;
                    } else {
                        targetAngle -= 360.0F;
                    }
                }

                // The turn is clamped so it never carries the angle past the target.
                float turn = this.angularSpeed * (float)delta;
                if (this.currentAngle < targetAngle) {
                    this.currentAngle += turn;
                    if (this.currentAngle > targetAngle) {
                        this.currentAngle = targetAngle;
                    }
                } else {
                    this.currentAngle -= turn;
                    if (this.currentAngle < targetAngle) {
                        this.currentAngle = targetAngle;
                    }
                }

                float reach = this.speed * (float)delta;
                float stepLength;
                // The step snaps onto the target when the reach comes within one unit of it.
                // Example: reach 5 and distance 5.8 give 5 >= 4.8, so the step is 5.8 and lands
                // exactly.
                if (reach >= distance - 1.0F) {
                    stepLength = distance;
                } else {
                    stepLength = reach;
                }

                // The step follows the current heading rather than the straight line to the
                // target, so the path curves while the heading is still turning.
                Angle heading = Angle.obtain();
                heading.setAngle(this.currentAngle);
                Matrix2 rotation = heading.toMatrix();
                heading.delete();
                heading = null;
                Vector2 step = Vector2.obtainVector();
                step.set(1.0F, 0.0F);
                step.transformByMatrix(rotation);
                rotation.delete();
                rotation = null;
                step.scale(stepLength);
                this.position.add(step);
                step.delete();
                step = null;
                // The same acceleration raises both linear and angular speed.
                this.speed += this.acceleration * (float)delta;
                this.angularSpeed += this.acceleration * (float)delta;
                // Moving ends on the phaseTicks timeout or on arrival. stepLength equals distance
                // only when the snap was taken. Progress is reported to the stage once, with this
                // sprite's layer.
                if (this.stateTicks >= this.phaseTicks || stepLength == distance) {
                    PlayStage stage = (PlayStage)this.getOwner();
                    stage.addProgress(this.layer);
                    this.state = 2;
                    this.stateTicks = 0;
                }
                break;
            }
            case 2: {
                if (this.stateTicks >= this.holdTicks) {
                    this.scene.deleteSprite(this);
                    return false;
                }

                // Each step grows the radius and shrinks the tilt by 2 per holdTicks, and the tilt
                // stops at 0. Example: holdTicks 200 and a step of 10 give +0.1 radius and -0.1
                // tilt.
                float fade = (float)delta / (float)this.holdTicks;
                this.currentRadius += fade * 2.0F;
                this.currentTilt -= fade * 2.0F;
                if (this.currentTilt < 0.0F) {
                    this.currentTilt = 0.0F;
                }
                break;
            }
        }

        return true;
    }

    /**
     * Old layers are released first. With no resource or no target node, no layers are built. The
     * loop builds one item per spawn interval across the lifetime, plus one more. Example: blendA
     * 20 and blendB 100 give offsets 0, 20 through 100, which is 6 items. Each item resolves its
     * own overlay from the same node and starts hidden.
     */
    private void buildTrail() {
        this.releaseTrail();
        PooledTransform spec = (PooledTransform)this.getResource();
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

        this.sprite.setEnabled(false);
        this.spriteWidth = this.sprite.getX();
        this.spriteHeight = this.sprite.getY();
        this.trailPending = PooledArrayList2.obtain();
        this.trailActive = PooledArrayList2.obtain();

        for(int offset = 0; offset < spec.blendB + spec.blendA; offset += spec.blendA) {
            RenderItem item = RenderItem.obtain();
            item.renderer = this.scene.resolveOverlay(spec.targetNode);
            if (item.renderer == null) {
                throw new RuntimeException(decodeString("") + spec.targetNode + "");
            }

            item.renderer.setEnabled(false);
            this.trailPending.add(item);
        }

        this.spawnedTicks = 0;
    }

    /**
     * Every overlay in the main layer and in both lists goes back to the scene before the items
     * and lists are deleted, and each iterator is deleted after use.
     */
    public void releaseTrail() {
        if (this.sprite != null) {
            this.scene.releaseOverlay(this.sprite);
            this.sprite = null;
        }

        if (this.trailPending != null) {
            Poolable items = this.trailPending.iterator();

            while(items.isInUse()) {
                RenderItem item = (RenderItem)items.getValue();
                if (item.renderer != null) {
                    this.scene.releaseOverlay(item.renderer);
                    item.renderer = null;
                }
            }

            items.delete();
            this.trailPending.deleteAll();
            this.trailPending.delete();
            this.trailPending = null;
        }

        if (this.trailActive != null) {
            Poolable items = this.trailActive.iterator();

            while(items.isInUse()) {
                RenderItem item = (RenderItem)items.getValue();
                if (item.renderer != null) {
                    this.scene.releaseOverlay(item.renderer);
                    item.renderer = null;
                }
            }

            items.delete();
            this.trailActive.deleteAll();
            this.trailActive.delete();
            this.trailActive = null;
        }

    }

    /**
     * The main layer is drawn first. Active items then move from their spawn radius and tilt
     * toward the final values by age over trailLifetime, capped at 1. Example: spawn radius 2,
     * final 0 and age 30 of 60 give radius 1. A trailLifetime of 0 keeps the spawn values.
     */
    private void drawTrail() {
        this.drawPiece(this.sprite, this.position, this.currentRadius, this.currentTilt);
        if (this.trailActive == null) {
            return;
        }
        Poolable items = this.trailActive.iterator();

        while(items.isInUse()) {
            RenderItem item = (RenderItem)items.getValue();
            if (item.renderer != null) {
                item.renderer.setEnabled(true);
                float age = 0.0F;
                if (this.trailLifetime > 0) {
                    age = (float)item.depth / (float)this.trailLifetime;
                    if (age > 1.0F) {
                        age = 1.0F;
                    }
                }

                float radius = item.positionX + (this.finalRadius - item.positionX) * age;
                float tilt = item.positionY + (this.finalTilt - item.positionY) * age;
                this.drawPiece(item.renderer, item.transform, radius, tilt);
            }
        }

        items.delete();
    }

    private void advanceTrail(int delta) {
        // Does nothing until buildTrail has created the layer and both lists.
        if (this.sprite != null && this.trailPending != null && this.trailActive != null) {
            Poolable items = this.trailActive.iterator();

            while(items.isInUse()) {
                RenderItem item = (RenderItem)items.getValue();
                item.depth += delta;
                // An expired item is hidden and put back in pending for reuse.
                if (item.depth >= this.trailLifetime) {
                    items.reset();
                    if (item.renderer != null) {
                        item.renderer.setEnabled(false);
                    }

                    this.trailPending.add(item);
                }
            }

            items.delete();
            this.spawnedTicks += delta;
            // At most one item spawns per step, only while moving and only when a pending item is
            // free. It captures the current position, radius and tilt. Because steps are at most
            // 10 ticks, spawn timing is accurate to that step.
            if (this.spawnedTicks > this.trailLength && this.state == 1 && !this.trailPending.isEmpty()) {
                this.spawnedTicks = 0;
                RenderItem item = (RenderItem)this.trailPending.pop();
                item.transform.copyFrom(this.position);
                item.positionX = this.currentRadius;
                item.positionY = this.currentTilt;
                item.depth = 0;
                this.trailActive.add(item);
            }

        }
    }

    /**
     * Width and height are kept at least 1 pixel, so a zero or negative factor still yields a box.
     * The layer is enabled every time it is drawn.
     */
    private void drawPiece(RenderLayer renderer, MutableVector2 center, float sizeFactor, float tilt) {
        if (renderer != null) {
            if (center != null) {
                int width = (int)(sizeFactor * (float)this.spriteWidth);
                int height = (int)(sizeFactor * (float)this.spriteHeight);
                if (width <= 0) {
                    width = 1;
                }

                if (height <= 0) {
                    height = 1;
                }

                int left = MathUtils.round(center.x) - width / 2;
                int top = MathUtils.round(center.y) - height / 2;
                renderer.setSize(left, top);
                renderer.setPosition(width, height);
            }

            renderer.setScale(tilt, 1.0F);
            renderer.setEnabled(true);
        }
    }

    protected void setResource(SpriteSpec spec) {
        super.setResource(spec);
        // Any spec type other than PooledTransform is rejected.
        if (!(spec instanceof PooledTransform)) {
            throw new RuntimeException(decodeString("") + spec);
        } else {
            PooledTransform transform = (PooledTransform)spec;
            this.delayMs = transform.startX;
            this.phaseTicks = transform.startY;
            this.holdTicks = transform.startZ;
            this.speed = transform.scaleX;
            this.acceleration = transform.scaleY;
            this.angularSpeed = transform.scaleZ;
            this.startAngle = transform.rotation;
            this.periodTicks = transform.alphaMode;
            this.startRadius = transform.skewX;
            this.endRadius = transform.skewY;
            this.startTilt = transform.tintR;
            this.endTilt = transform.tintG;
            this.trailLength = transform.blendA;
            this.trailLifetime = transform.blendB;
            this.finalRadius = transform.pivotX;
            this.finalTilt = transform.pivotY;
            // The trail is built before releaseResource, because buildTrail reads the spec through
            // getResource.
            this.buildTrail();
            this.releaseResource();
            spec = null;
            // Runs last because it reads startAngle, which was copied just above.
            this.resetState();
        }
    }

    /**
     * Example: a delta of 25 runs as steps of 10, 10 and 5. It stops early when stepState reports
     * deletion, and a delta of 0 returns at once.
     */
    public void setDepth(int delta) {
        super.setDepth(delta);
        int remaining = delta;
        int step;

        // Advances in steps of at most 10 ticks.
        do {
            if (remaining == 0) {
                return;
            }

            if (remaining < 10) {
                step = remaining;
            } else {
                step = 10;
            }

            remaining -= step;
            // The trail advances before the state on each step, so a spawn captures the position
            // from before this step's move.
            this.advanceTrail(step);
        } while(this.stepState(step));

    }

    public void onDetach() {
        super.onDetach();
        // Redraws the main layer and the trail with the latest state.
        this.drawTrail();
    }

    public static TrailSprite obtain() {
        return (TrailSprite)pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * The position and target vectors are taken for each use and returned in recycle, so the two
     * calls must come in pairs.
     */
    public void reuse() {
        super.reuse();
        this.position = MutableVector2.obtain();
        this.currentRadius = 1.0F;
        this.currentTilt = 1.0F;
        this.stateTicks = 0;
        this.layer = 0;
        this.currentAngle = 0.0F;
        this.target = MutableVector2.obtain();
    }

    /**
     * The overlays go back to the scene and the vectors to their pool before the base class
     * recycles.
     */
    public void recycle() {
        this.releaseTrail();
        this.position.delete();
        this.position = null;
        this.target.delete();
        this.target = null;
        super.recycle();
    }

    /**
     * Shared factory used by obtain and delete.
     */
    private static PooledInstanceFactory pool;
    private static Class poolClass;

    static {
        Class type;
        // The pooled class is resolved once, when the class is initialized.
        if (TrailSprite.poolClass != null) {
            type = TrailSprite.poolClass;
        } else {
            TrailSprite.poolClass = loadClass(decodeString(""));
            type = TrailSprite.poolClass;
        }

        TrailSprite.pool = new PooledInstanceFactory(type);
    }

    /**
     * Turns the checked lookup failure into an error the static initializer can throw.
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
            // Each position modulo 5 picks one of five keys specific to this class.
            switch(index % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 117;
            }

            chars[index] = (char)(current ^ key);
            ++index;
            checkEnd = true;
        }
    }

}
