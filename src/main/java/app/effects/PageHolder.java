/*
 * Adds fly-off motion and motion queries on top of SteeringObject. applyVector starts the fly-off
 * and moves the actor by a velocity times the length of the last step. step records that length
 * and, once flying, adds it to the elapsed time that getElapsed reports. The four vectors are
 * taken from the Vector2 pool in reuse and returned in recycle. The other queries forward to
 * SteeringObject state: velocity, seeking, target velocity, screen x and the frozen flag.
 */
package app.effects;

import neat.geometry.Vector2;
import neat.loader.TaskRequest;

/**
 * Level of the actors between the steering and their state machines: the animation of
 * the renderer, the motion queries the states ask, and the fly-off that follows an
 * effect. The actor is thrown with the effect vector, falls under the fly-off gravity and
 * is removed by its state machine once {@link #getElapsed()} reaches its limit.
 */
public abstract class PageHolder extends SteeringObject {
    /** Fly-off gravity, in pixels per millisecond per millisecond. */
    private static final float FLY_GRAVITY = 0.003f;

    // The fly-off gravity as the difference endPoint - startPoint.
    protected Vector2 startPoint = null;
    protected Vector2 endPoint = null;
    // The same gravity as the per-axis product velocity * acceleration.
    protected Vector2 velocity = null;
    protected Vector2 acceleration = null;

    /**
     * Set by the first applyVector and cleared only by reuse.
     */
    private boolean flying;
    private int elapsed;
    /**
     * The length of the latest step. applyVector takes no time argument, so it scales by this
     * value.
     */
    private int lastTicks;

    /** Binds the renderer to the animation the request gives, as the other skins bind theirs. */
    public void setAnimation(TaskRequest animation) {
        attachRequest(animation);
    }

    public boolean isMoving() {
        return hasVelocity();
    }

    /** True while a collision keeps the actor from its target direction. */
    public boolean isBlocked() {
        return isSeeking();
    }

    /** True if the steering has a direction to go. */
    public boolean hasTarget() {
        return !targetVelocity.isZero();
    }

    /** Grid column of the actor. */
    public int getPosX() {
        return getScreenX();
    }

    /** Stops the actor where it is. */
    public void halt() {
        setFrozen(true);
    }

    /** Time since the fly-off began, in milliseconds. */
    public int getElapsed() {
        return elapsed;
    }

    /** Moves the actor by the fly-off velocity over the current step; the fly-off begins with the first call. */
    public void applyVector(Vector2 v) {
        flying = true;
        // Example: v = (0.1, 0.2) after a 16 ms step moves the actor by (1.6, 3.2). Before the
        // first step lastTicks is 0, so a first call only starts the fly-off.
        moveBy(v.getX() * lastTicks, v.getY() * lastTicks);
    }

    public void step(int ticks) {
        // lastTicks changes after the base step, so during super.step it still holds the previous
        // step's length.
        super.step(ticks);
        lastTicks = ticks;
        if (flying) {
            // Elapsed grows only once flying is set; three 16 ms steps after the first applyVector
            // give 48.
            elapsed += ticks;
        }
    }

    public void reuse() {
        super.reuse();
        this.startPoint = Vector2.obtainVector();
        this.endPoint = Vector2.obtainVector();
        this.endPoint.set(0.0f, FLY_GRAVITY);
        this.velocity = Vector2.obtainVector();
        // Per axis, velocity (0, 1) times acceleration (0, 0.003) gives (0, 0.003). Only the y
        // component carries the gravity.
        this.velocity.set(0.0f, 1.0f);
        this.acceleration = Vector2.obtainVector();
        this.acceleration.set(0.0f, FLY_GRAVITY);
        this.flying = false;
        this.elapsed = 0;
        this.lastTicks = 0;
    }

    public void recycle() {
        // The vectors go back to the Vector2 pool. recycle needs a reuse before it, because the
        // fields are null otherwise.
        this.startPoint.delete();
        this.startPoint = null;
        this.endPoint.delete();
        this.endPoint = null;
        this.velocity.delete();
        this.velocity = null;
        this.acceleration.delete();
        this.acceleration = null;
        super.recycle();
    }

    public abstract void delete();
}
