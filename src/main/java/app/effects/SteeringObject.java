package app.effects;

import app.core.Node;
import app.core.event.BaseTile;
import app.model.MissileData;
import neat.geometry.ReadableVector2;
import neat.geometry.UnitVector2;
import neat.geometry.Vector2;
import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;

/**
 * Movement steered by a target velocity. Each step the target velocity is added to the
 * current velocity, capped at a maximum speed. A new target set by {@link #update} is applied
 * once the object is aligned on the axis it moves along. When a collision pushes against the
 * target direction, the object starts seeking: it periodically probes along the last target
 * direction and stops seeking once it can move there again.
 */

public abstract class SteeringObject extends MovableObject implements Animator {
    protected Vector2 targetVelocity = null;

    // Direction of the last nonzero target velocity
    protected UnitVector2 targetPath = null;
    private float maxSpeed;

    // Set while a new target velocity waits to be applied
    private boolean pendingSteer;
    private Vector2 steerVector = null;
    private float nextMaxSpeed;
    private boolean seeking;
    private int idleTicks;
    private boolean stuck;
    private boolean needsRecalc;
    private boolean stepDone;
    private PooledArrayList2 path = null;

    /**
     * Sets {@link #seeking}. When it changes, resets the idle tick count and calls
     * {@link #onSeekingChanged}.
     */
    private void setSeeking(boolean seeking) {
        // Changing the mode restarts the idle count, so each mode's wait begins from zero.
        if (this.seeking != seeking) {
            this.seeking = seeking;
            this.idleTicks = 0;
            onSeekingChanged(seeking);
        }
    }

    /**
     * Returns {@link #seeking}, which is true if actively making steering adjustments.
     */
    public boolean isSeeking() {
        return seeking;
    }

    /**
     * Subtracts ticks from the idle tick count, delaying the next steering update.
     */
    public void decreaseWait(int ticks) {
        this.idleTicks -= ticks;
    }

    /**
     * Called when {@link #seeking} changes.
     */
    protected void onSeekingChanged(boolean seeking) {
        if (!seeking) {
            this.needsRecalc = true;
            this.stuck = false;
        } else {
            // On entering seeking, a stuck flag becomes a recalculation request. A recalculation
            // emits a path entry and sets stepDone, so onReplanned fires once the object is
            // grounded.
            if (this.stuck) {
                this.stuck = false;
                this.needsRecalc = true;
            }
            if (this.needsRecalc) {
                applyPath();
                this.needsRecalc = false;
                this.stepDone = true;
            }
        }
    }

    /**
     * Resets the path-finding status fields.
     */
    private void resetSteering() {
        this.stuck = false;
        this.needsRecalc = false;
        this.stepDone = false;
    }

    /**
     * Calls {@link #onReplanned()} once when {@link #stepDone} is set and the object is
     * grounded, then clears {@link #stepDone}.
     *
     * @see #setSeeking(boolean)
     */
    private void updateRelease(int ticks) {
        if (this.stepDone && checkGrounded()) {
            this.stepDone = false;
            onReplanned();
        }
    }

    /**
     * Returns true if {@link #stuck} or {@link #needsRecalc} is set.
     */
    public boolean needsReplan() {
        return this.needsRecalc || this.stuck;
    }

    /**
     * Called once the object is grounded after {@link #applyPath}.
     */
    protected void onReplanned() {}

    private void applyPath() {
        if (this.path != null) {
            // Emits one randomly chosen entry of the loaded path. Nothing happens without a path.
            getController().emit((TextBuffer) path.get(ownerScene.getTimeOf(path.count())));
        }
    }

    private void clearPath() {
        if (this.path != null) {
            this.path.deleteAll();
            this.path.delete();
            this.path = null;
        }
    }

    @Override
    protected void loadFrom(BaseTile block) {
        super.loadFrom(block);
        if (!(block instanceof MissileData)) {
            return;
        }
        final MissileData c1 = (MissileData) block;
        // The old list is released before it is replaced.
        clearPath();
        this.path = getController().loadPath(c1.pathKey);
    }

    @Override
    public void prepare() {
        super.prepare();
    }

    @Override
    public void step(int ticks) {
        super.step(ticks);
        this.updateRelease(ticks);
    }

    @Override
    protected void copyFrom(Widget source) {
        super.copyFrom(source);
        if (source instanceof SteeringObject) {
            SteeringObject source2 = (SteeringObject)source;
            this.targetVelocity.copyFrom(source2.targetVelocity);
            this.targetPath.copyFrom(source2.targetPath);
            this.maxSpeed = source2.maxSpeed;
            this.pendingSteer = source2.pendingSteer;
            this.steerVector.copyFrom(source2.steerVector);
            this.nextMaxSpeed = source2.nextMaxSpeed;

            // Seeking is copied last, so its callback runs with the copied targets.
            this.setSeeking(source2.seeking);
        }
    }

    @Override
    protected void setDrawable(boolean drawable) {
        super.setDrawable(drawable);
        // Any change to drawable ends seeking.
        this.setSeeking(false);
    }

    @Override
    protected void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onMovedStep(float t) {
        super.onMovedStep(t);

        if (!isDrawable() || getController().isPaused()) {
            return;
        }

        if (this.pendingSteer) {
            // Applies the new target once aligned on the axis it moves along and on the map.
            boolean valid = true;
            // The new target is applied only when the object is snapped on the axis across the
            // motion. Vertical motion needs x snapped, horizontal motion needs y snapped, and a
            // diagonal needs both.
            if (this.steerVector.getY() != 0.0f && !this.isSnappedX()) {
                valid = false;
            }
            if (this.steerVector.getX() != 0.0f && !this.isSnappedY()) {
                valid = false;
            }
            if (valid && !this.isOnMap()) {
                valid = false;
            }

            if (valid) {
                this.pendingSteer = false;
                this.targetVelocity.copyFrom(this.steerVector);
                if (!this.targetVelocity.isZero()) {
                    // A zero target leaves targetPath unchanged, so seeking probes keep the last
                    // real direction.
                    this.targetPath.setFromVector(this.targetVelocity);
                }
                this.maxSpeed = this.nextMaxSpeed;
                // Old momentum is dropped when a new target takes effect.
                this.setVelocity(0, 0);
            }
        }

        // A frozen object still takes a new target but does not accelerate or probe.
        if (this.isFrozen()) {
            return;
        }

        this.idleTicks++;

        // Not seeking, adds the target velocity.

        if (!this.seeking) {
            // A negative count delays steering. After decreaseWait(10) from zero, nine steps are
            // skipped and the tenth applies.
            if (this.idleTicks < 0) {
                // Waits out the idle countdown
                return;
            }
            this.idleTicks = 0;

            final Vector2 e1 = Vector2.obtainVector();
            e1.copyFrom(this.targetVelocity);
            e1.scale(t);
            e1.add(getVelocity());
            // A maxSpeed of zero or less means no cap. With target (0.5, 0), t = 2 and velocity
            // (3, 0), the sum is (4, 0), which a cap of 3.5 scales to (3.5, 0).
            if (this.maxSpeed > 0.0f) {
                float lengthSq = e1.lengthSquared();
                if (lengthSq > maxSpeed * maxSpeed) {
                    float length = (float)Math.sqrt(lengthSq);
                    e1.scale(this.maxSpeed / length);
                }
            }
            setVelocity(e1);
            e1.delete();

        } else {
            // While seeking, the object probes only on every fifth step.
            if (this.idleTicks < 5) {
                // Waits out the idle countdown
                return;
            }
            this.idleTicks = 0;

            Vector2 e1 = Vector2.obtainVector();
            e1.copyFrom(this.targetPath);
            // A length of 1.1 is over one cell, so the probe always lands in a different cell from
            // any position within the current one.
            e1.scale(1.1f);
            // Seeking ends only if the probe finds no non-session collision and the move is not
            // blocked.
            if (this.tryMoveTo(e1, true) || !this.canMoveTo(e1)) {
                // Still blocked
            } else {
                // Can move along the target direction again, stops seeking
                this.setSeeking(false);
                getController().onSteeringResumed();
            }

            // Applies a pending replan while still seeking
            if (this.seeking && this.needsReplan()) {
                this.onSeekingChanged(true);
            }

            e1.delete();
            e1 = null;
        }
    }

    @Override
    protected void onMoveEnd() {
        if (!this.isDrawable()) {
            return;
        }
        // Snaps the pending move while a new target waits to be applied.
        if (this.pendingSteer) {
            // The next move is cut to a tile boundary, where the alignment check for the waiting
            // target can pass.
            this.snapPendingToTiles();
        }
    }

    @Override
    protected void applyPushVector(Node other, UnitVector2 push) {
        if (!this.isDrawable()) {
            return;
        }

        if (!this.isFrozen()) {
            Vector2 e1 = Vector2.obtainVector();
            e1.copyFrom(getVelocity());

            // An axis-aligned push zeroes only the velocity part along that axis. A diagonal push
            // removes the part along the push, which makes the object slide instead of bounce.
            if (push.getX() == 0.0f) {
                e1.y = 0.0f;
            } else if (push.getY() == 0.0f) {
                e1.x = 0.0f;
            } else {
                float dot = push.dot(e1);

                Vector2 e2 = Vector2.obtainVector();
                e2.copyFrom(push);
                e2.scale(dot);
                e1.subtract(e2);

                e2.delete();
                e2 = null;
            }

            this.setVelocity(e1);
            e1.delete();
            e1 = null;
        }

        // Starts seeking if the collision pushes against the target velocity.
        if (push.dot(this.targetVelocity) > 0.0f) {
            // Seeking starts when the push has a positive component along the target velocity.
            this.setSeeking(true);
        }
    }

    public boolean checkGrounded() {
        if (!this.isDrawable()) {
            return false;
        }
        // Only a seeking or frozen object counts as grounded.
        if (!this.seeking && !this.isFrozen()) {
            // A drawable object counts as grounded only while seeking or frozen.
            return false;
        }
        return super.checkGrounded();
    }

    @Override
    public boolean hasVelocity() {
        if (super.hasVelocity()) {
            return true;
        }
        // A pending replan reports motion even at zero velocity.
        return this.needsReplan();
    }

    @Override
    public boolean isActive() {
        if (!super.isActive()) {
            return false;
        }
        if (!this.isDrawable()) {
            return true;
        }
        return true;
    }

    @Override
    public boolean isLocked() {
        if (!super.isLocked()) {
            return false;
        }
        return this.checkGrounded();
    }

    /**
     * Marks the steering as stuck and, unless seeking, as needing a recalculation.
     */
    @Override
    public void select() {
        super.select();
        this.stuck = true;
        // While seeking, only stuck is set. The pending replan is then picked up by the seeking
        // branch of onMovedStep.
        this.needsRecalc = !this.isSeeking();
        this.stepDone = false;
    }

    /**
     * Sets a new target velocity and maximum speed, applied once the object is aligned.
     * Nothing is pending if both equal the current ones.
     */
    public void update(int ticks, ReadableVector2 target, float speed) {
        // The comparison is with the applied target, not a waiting one, so matching values cancel
        // a waiting change.
        if (targetVelocity.equals(target) && this.maxSpeed == speed) {
            pendingSteer = false;
        } else {
            pendingSteer = true;
            this.steerVector.copyFrom(target);
            this.nextMaxSpeed = speed;
        }
    }

    /**
     * Sets the maximum speed the velocity is capped to, until a new steering target brings its own.
     */
    public void setSpeed(int speed) {
        this.maxSpeed = speed;
    }

    @Override
    public void reuse() {
        super.reuse();
        this.targetVelocity = Vector2.obtainVector();
        this.targetPath = UnitVector2.obtain();
        this.maxSpeed = 0;
        this.pendingSteer = false;
        this.steerVector = Vector2.obtainVector();
        this.nextMaxSpeed = 0;
        this.seeking = false;
        this.idleTicks = 0;
        this.resetSteering();
    }

    @Override
    public void recycle() {
        // Own pooled vectors and the path are released before the superclass recycles.
        this.targetVelocity.delete();
        this.targetVelocity = null;
        this.targetPath.delete();
        this.targetPath = null;
        this.steerVector.delete();
        this.steerVector = null;
        this.clearPath();
        super.recycle();
    }

    public abstract void delete();
}
