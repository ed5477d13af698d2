package app.effects;

import app.config.Probe;
import app.core.Dormant;
import app.core.Node;
import app.core.Tickable;
import app.grid.GridLayout;
import neat.geometry.Angle;
import neat.geometry.MutableVector2;
import neat.geometry.ReadableVector2;
import neat.geometry.UnitVector2;
import neat.geometry.Vector2;
import neat.pool.MathUtils;
import neat.pool.Poolable;

/**
 * A {@link Widget} with a floating-point position kept in step with its cell coordinates.
 * Each step the velocity is added to a pending move, which is applied with collision checks
 * in {@link #isDormant}. Supports instant movement ({@link #setPosition}), smooth motion
 * ({@link #startSmoothMove}), and collision tests via {@link #tryMoveTo} and
 * {@link #canMoveTo}.
 */

public abstract class MovableObject extends Widget implements Tickable, Dormant {
    private static final float EPSILON = 0.001f;

    private MutableVector2 position = null;
    private MutableVector2 savedPosition = null;
    private int startX;
    private int startY;
    private boolean frozen;
    private Vector2 velocity = null;
    private Vector2 pendingMove = null;
    private boolean collidable;
    private boolean blocked;
    protected boolean touching;
    protected boolean justTouched;
    private boolean smoothMoving;
    private int elapsedTicks;
    private int originX;
    private int originY;
    private int targetX;
    private int targetY;
    private int curve;
    private int duration;
    private int lastTick;
    private boolean enabled2;

    /**
     * Set the position and snaps to tile coordinates.
     */
    public void setPosition(float x, float y) {
        // Cells are floored, so negative coordinates round down: x = -0.5 gives cell -1, not 0.
        // The exact coordinate is written after the cell.
        setCell(MathUtils.floor(x), MathUtils.floor(y));
        position.set(x, y);
    }

    /**
     * Set the position and snaps to tile coordinates.
     */
    public void setPosition(ReadableVector2 p) {
        setPosition(p.getX(), p.getY());
    }

    /**
     * Set the x coordinate and update the tile coordinate.
     */    public void setX(float x) {
        setCellX(MathUtils.floor(x));
        position.x = x;
    }

    /**
     * Set the y coordinate and updates the tile coordinate.
     */
    public void setY(float y) {
        setCellY(MathUtils.floor(y));
        position.y = y;
    }

    /**
     * Returns the current (x, y) position.
     */
    public ReadableVector2 getPosition() {
        return position;
    }

    @Override
    protected void invalidate() {
        super.invalidate();
        // Recenters the position on the cell, dropping any offset within it. Cell (3, 7) becomes
        // (3.5, 7.5).
        position.set(getCellX() + 0.5f, getCellY() + 0.5f);
    }

    @Override
    public void setCell(int cellX, int cellY) {
        super.setCell(cellX, cellY);
    }

    @Override
    public void setCellX(int cellX) {
        super.setCellX(cellX);
    }

    @Override
    public void setCellY(int cellY) {
        super.setCellY(cellY);
    }

    /**
     * Saves the current (x, y) position pair to the start position.
     */
    protected void saveStartPosition() {
        startX = getCellX();
        startY = getCellY();
        savedPosition.copyFrom(getPosition());
    }

    /**
     * Restores the (x, y) start position pair, adjusts to cell position.
     */
    protected void restoreStartPosition() {
        // The cell is restored first and the exact position last, so the saved fractional position
        // is the value left in place.
        setCell(startX, startY);
        position.copyFrom(savedPosition);
    }

    /**
     * Returns the (x, y) initial tile position.
     */
    public int getStartX() {
        return startX;
    }

    /**
     * Returns the (x, y) initial tile position.
     */
    public int getStartY() {
        return startY;
    }

    /**
     * Returns the (x, y) saved position.
     */
    public ReadableVector2 getSavedPosition() {
        return savedPosition;
    }

    /**
     * Sets the position relative to the existing.
     */
    public void moveBy(float dx, float dy) {
        moveX(dx);
        moveY(dy);
    }

    /**
     * Sets the x position relative to the existing.
     */
    public void moveX(float dx) {
        // A zero offset skips the setter, so the cell is not set again.
        if (dx != 0) {
            setX(getPosition().getX() + dx);
        }
    }

    /**
     * Sets the y position relative to the existing.
     */
    public void moveY(float dy) {
        if (dy != 0) {
            setY(getPosition().getY() + dy);
        }
    }

    /**
     * Sets the frozen state. Freezing clears the velocity and the pending move; while frozen
     * the velocity is not added to the pending move.
     */
    public void setFrozen(boolean frozen) {
        // Setting the same state again does nothing, so it never clears motion that was set after
        // freezing.
        if (this.frozen == frozen) {
            return;
        }
        this.frozen = frozen;
        if (this.frozen) {
            setVelocity(0, 0);
            setPendingMove(0, 0);
        }
    }

    /**
     * Returns true if the object is in a state of stasis.
     */
    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Set the velocity (x, y)
     */
    public void setVelocity(float x, float y) {
        velocity.set(x, y);
    }

    public void setVelocity(ReadableVector2 v) {
        velocity.copyFrom(v);
    }

    /**
     * Returns the velocity (x, y).
     */
    public ReadableVector2 getVelocity() {
        return velocity;
    }

    /**
     * Returns true if the velocity is nonzero.
     */
    public boolean hasVelocity() {
        return !velocity.isZero();
    }

    /**
     * Deposits an offset to be added to the (x, y) on <code>move()<code/>
     *
     * @see MovableObject#move()
     */
    public void setPendingMove(float x, float y) {
        pendingMove.set(x, y);
    }

    public void setPendingMove(ReadableVector2 m) {
        pendingMove.copyFrom(m);
    }

    /**
     * Limits the current pending move vector to tile snap size.
     */
    public void snapPendingToTiles() {
        // A snapped object keeps no pending move on either axis.
        if (isSnapped()) {
            pendingMove.zero();
            return;
        }

        MutableVector2 d1 = MutableVector2.obtain();
        d1.copyFrom(getPosition());
        d1.add(pendingMove);

        GridLayout grid = ownerScene.getCamera();

        // Snaps the x vector if a tile boundary is crossed.
        int cellX = getCellX();
        // offsetX is the cell's distance from the start of its column. Zero means the cell is
        // already on a column boundary, so no x move is kept.
        int column = grid.columnOfX(cellX);
        int offsetX = cellX - grid.xOfColumn(column);
        if (offsetX == 0) {
            pendingMove.x = 0.0f;
        } else if (pendingMove.x != 0.0f) {
            // Example with columns starting at 0, 16 and 32. From cell 20 (offset 4), a move of
            // -10 reaches 10, which is in a lower column, so the move is cut to -4 and ends at 16.
            // A move of +15 reaches 35, which is in the next column, so the move is cut to 32 - 20
            // = 12.
            int destX = MathUtils.floor(d1.x);
            int destColumn = grid.columnOfX(destX);
            int destOffset = destX - grid.xOfColumn(destColumn);
            if (pendingMove.x < 0) {
                if (destColumn < column || ((destColumn == column) && (destOffset <= 0))) {
                    pendingMove.x = -offsetX;
                }
            } else {
                if (destColumn > column) {
                    pendingMove.x = grid.xOfColumn(column + 1) - cellX;
                } else if ((offsetX < 0) && (destOffset >= 0)) {
                    pendingMove.x = -offsetX;
                }

            }
        }
        // Snaps the y vector if a tile boundary is crossed.
        int cellY = getCellY();
        // Same rules as the x axis, applied to rows.
        int row = grid.rowOfY(cellY);
        int offsetY = cellY - grid.yOfRow(row); // Tile-relative y
        if (offsetY == 0) {
            pendingMove.y = 0.0f;
        } else if (pendingMove.y != 0) {
            int destY = MathUtils.floor(d1.y);
            int destRow = grid.rowOfY(destY);
            int destOffsetY = destY - grid.yOfRow(destRow);
            if (pendingMove.y < 0) {
                if (destRow < row || ((destRow == row) && (destOffsetY <= 0))) {
                    pendingMove.y = -offsetY;
                }
            } else {
                if (destRow > row) {
                    pendingMove.y = grid.yOfRow(row + 1) - cellY;
                } else if ((offsetY < 0) && (destOffsetY >= 0)) {
                    pendingMove.y = -offsetY;
                }
            }
        }
        d1.delete();
        d1 = null;
    }

    /**
     * Returns the pending (x, y) offset.
     */
    public ReadableVector2 getPendingMove() {
        return pendingMove;
    }

    private void fireUpdated() {
        onUpdated();
    }

    private void moveByTicks(int ticks) {
        final float elapsed = ticks;
        // Called before the velocity is added, so a velocity change made by the hook counts in
        // this step. Velocity (0.5, 0) over 4 ticks adds (2, 0) to the pending move.
        onMovedStep(elapsed);
        if (!isFrozen()) {
            final Vector2 scaled = Vector2.obtainVector();
            scaled.copyFrom(velocity);
            scaled.scale(elapsed);
            pendingMove.add(scaled);
            scaled.delete();
        }
    }

    /**
     * Sets whether moves of this object are checked against sessions. Defaults to true.
     */
    protected void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    /**
     * Returns true if moves of this object are checked against sessions.
     */
    public boolean isCollidable() {
        return collidable;
    }

    private void fireStopped() {
        onMoveEnd();
    }

    /**
     * Applies the pending move vector if not zero.
     */
    private boolean move() {
        if (this.pendingMove.isZero()) {
            return true;
        }

        final int curX = getCellX();
        final int curY = getCellY();

        // Move position by the pending move and resolve cell with tile snap
        MutableVector2 d1 = MutableVector2.obtain();
        d1.copyFrom(getPosition());
        d1.add(this.pendingMove);
        int newX = MathUtils.floor(d1.x);
        int newY = MathUtils.floor(d1.y);

        // The start position is saved before the position changes so that a blocked move can be
        // undone.
        setAttached(false);
        saveStartPosition();

        // Set position, snaps to tile
        setPosition(d1.x, d1.y);
        d1.delete();
        d1 = null;

        // Without a cell change, or when the object is not drawable, no collision scan runs. The
        // layout is reapplied only if the cell changed.
        if (!isDrawable() || newX == curX && newY == curY) {
            // This snapped position didn't leave tile
            setAttached(true);

            // Re-apply layout after a cell change
            if (newX != curX || newY != curY) {
                applyLayout();
            }
            this.pendingMove.zero();
            return true;
        }

        // Checks the move for collisions with other objects in the layout, scanning again
        // after each collision until a scan finds none or the move is blocked.
        boolean done = false;
        boolean blocked = false;
        boolean collided = false;
        Node hitNode = null;
        UnitVector2 push = UnitVector2.obtain();
        while (!done && !blocked) {
            // Each pass handles at most the first node the iterator yields and then releases it.
            // The outer loop rescans from the cell the last collision resolved to.
            Poolable iter = ownerScene.getCamera().queryCursor(this.getLayout());
            while (true) {
                if (!iter.isInUse()) {
                    done = true;
                } else {
                    final Node other = (Node) iter.getValue();
                    if (other == this) {
                        continue;
                    }

                    // A forced node blocks movement instead of being collided with.
                    if (other.isForced() && !(other instanceof Widget && ((Widget) other).isIntangible()) && !isIntangible()) {
                        blocked = true;
                    } else {
                        // If this object is blocked by other
                        if (!isBlockedBy(curX, curY, newX, newY, other)) {
                            continue;
                        }

                        // Move to the cell the collision resolved to and keep its push vector
                        newX = ownerScene.getPointerX();
                        // Only the last collision's cell, node and push vector are kept. The push
                        // is applied once, after the scan.
                        newY = ownerScene.getPointerY();
                        setCell(newX, newY);
                        collided = true;
                        hitNode = other;
                        push.copyFrom(ownerScene.getPathMap());
                    }
                }
                iter.delete();
                break;
            }
        }

        // A blocked move puts back both the cell and the exact position saved before the move. It
        // returns false and keeps the pending move instead of zeroing it.
        if (blocked) {
            push.delete();
            push = null;
            restoreStartPosition();
            setAttached(true);
            return false;
        }

        // The object is attached again before the layout is reapplied and the push is applied.
        setAttached(true);
        if (newX != curX || newY != curY) {
            // Re-apply layout after a cell change
            applyLayout();
        }

        if (collided) {
            // Runs after the layout update, so the push sees the final cell.
            applyPushVector(hitNode, push);
        }
        push.delete();
        push = null;

        // Clear the applied pending move
        this.pendingMove.zero();
        return true;
    }

    /**
     * Returns true if it would collide with another object if possible to move to this
     * new (x, y) cell position. Does not move.
     *
     * @see Session#getProbe()
     */
    public boolean tryMoveTo(int cellX, int cellY, boolean skipSessions) {
        if (!this.isDrawable()) {
            return false;
        }

        final int curX = this.getCellX();
        final int curY = this.getCellY();

        // Check for no move
        if (cellX == curX && cellY == curY) {
            return false;
        }

        // The object is moved for the test only and always restored. A true result means a
        // collision, and the result is false when the object is not drawable or the cell would not
        // change.
        setAttached(false);
        saveStartPosition();
        setCell(cellX, cellY);

        boolean collides = false;
        Poolable iter = ownerScene.getCamera().queryCursor(this.getLayout());
        while (iter.isInUse()) {
            if (collidesWith(cellX, cellY, (Node) iter.getValue(), skipSessions)) {
                collides = true;
                break;
            }
        }
        iter.delete();

        restoreStartPosition();
        setAttached(true);
        return collides;
    }

    /**
     * Returns true if it would collide with another object if possible with the (x, y) move
     * vector. Does not actually move.
     *
     * @see Session#getProbe()
     */
    public boolean tryMoveTo(ReadableVector2 target, boolean skipSessions) {
        if (!this.isDrawable()) {
            return false;
        }

        final int curX = this.getCellX();
        final int curY = this.getCellY();

        MutableVector2 d1 = MutableVector2.obtain();
        d1.copyFrom(getPosition());
        d1.add(target);
        // Cells are floored from position plus offset. (2.5, 3.5) + (1.1, 0) gives (3.6, 3.5),
        // which is cell (3, 3).
        final int cellX = MathUtils.floor(d1.x);
        final int cellY = MathUtils.floor(d1.y);

        d1.delete();
        d1 = null;

        return this.tryMoveTo(cellX, cellY, skipSessions);
    }

    /**
     * Returns true if this object would intersect with another object at (cellX, cellY).
     * Does not actually move.

     * @see Session#getProbe()
     */
    protected boolean collidesWith(int cellX, int cellY, Node other, boolean skipSessions) {
        if (!this.isDrawable()) {
            return false;
        }

        if (other == this) {
            return false;
        }

        Probe probe = null;
        int otherX = 0;
        int otherY = 0;
        // Only widgets and sessions are tested. Any other node leaves the probe null and counts as
        // no collision.
        if (other instanceof Widget) {
            Widget w = (Widget) other;
            if (!w.isDrawable()) {
                return false;
            }
            // Other object
            probe = w.getLayoutAs();
            otherX = w.getCellX();
            otherY = w.getCellY();
        } else if (other instanceof Session) {
            // When skipSessions is true, sessions never collide.
            if (skipSessions) {
                return false;
            }
            // Use the probe of the session
            Session s = (Session) other;
            probe = s.getProbe();
            otherX = s.getCellX();
            otherY = s.getCellY();
        }

        if (probe != null && getLayoutAs().isCompatible(cellX, cellY, probe, otherX, otherY)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the object can move the vector and not intersect with another object.
     * Does not move.
     */
    public boolean canMoveTo(ReadableVector2 target) {
        // An object that is not drawable, or a move that stays in the same cell, always counts as
        // movable.
        if (isDrawable() == false) {
            return true;
        }

        final int curX = this.getCellX();
        final int curY = this.getCellY();

        MutableVector2 d1 = MutableVector2.obtain();
        d1.copyFrom(getPosition());
        d1.add(target);
        final int newX = MathUtils.floor(d1.x);
        final int newY = MathUtils.floor(d1.y);
        d1.delete();
        d1 = null;

        // Check for no move
        if (newX == curX && newY == curY) {
            return true;
        }

        setAttached(false);
        saveStartPosition();
        setCell(newX, newY);

        boolean blocked = false;
        Poolable iter = ownerScene.getCamera().queryCursor(this.getLayout());
        while (iter.isInUse()) {
            if (isBlockedBy(curX, curY, newX, newY, (Node) iter.getValue())) {
                blocked = true;
                break;
            }
        }
        iter.delete();

        restoreStartPosition();
        setAttached(true);
        return !blocked;
    }

    /**
     * Returns true if this object cannot move from (fromX, fromY) to (toX, toY) without
     * overlap of other. Does not actually move.
     */
    private boolean isBlockedBy(int fromX, int fromY, int toX, int toY, Node other) {
        if (!this.isDrawable()) {
            return false;
        }

        // Ignore self
        if (other == this) {
            return false;
        }

        Probe probe = null;
        int otherX = 0;
        int otherY = 0;
        boolean skipSessions = false;

        if (other instanceof Widget) {
            Widget w = (Widget) other;
            if (!w.isDrawable()) {
                return false;
            }
            probe = w.getLayoutAs();
            otherX = w.getCellX();
            otherY = w.getCellY();
        } else if (other instanceof Session && this.collidable) {
            // Use the probe of the session
            Session s = (Session) other;
            probe = s.getProbe();
            otherX = s.getCellX();
            otherY = s.getCellY();
            skipSessions = true;
        }

        if (probe != null && !ownerScene.moveAlongPath(this.getLayoutAs(), fromX, fromY, toX, toY, probe,
                otherX, otherY, skipSessions)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the object is on map, even if the object itself is in an edge.
     */
    protected boolean isOnMap() {
        final ContentScrollView bounds = getController().getScrollView();
        // Without bounds, the object always counts as on the map.
        if (bounds == null) {
            return true;
        }
        return bounds.intersectsRect(
                getCellX(), getCellY(), getLayoutWidth(), getLayoutHeight());
    }

    /**
     * Sets blocked to true if the object is not collidable and is on the map.
     */
    private void refreshBlocked() {
        // Sets blocked but never clears it here. Only reuse clears it.
        if (!isCollidable() && isOnMap()) {
            blocked = true;
        }
    }

    /**
     * Removes the object if it is not collidable and has left the map after being on it, or
     * if it is not frozen and not inside. Returns true if the object was removed.
     */
    private boolean removeIfStuck() {
        if (!isCollidable()) {
            // blocked records that the object has been on the map, so it is removed only after it
            // leaves the map.
            if (isOnMap()) {
                // Remember that the object has been on the map
                blocked = true;
            } else if (blocked) {
                // Left the map after having been on it
                ownerScene.removeNode((Node)this);
                return true;
            }
        }
        if (!isFrozen() && !isInside()) {
            ownerScene.removeNode((Node)this);
            return true;
        }
        return false;
    }

    /**
     * Updates {@link #touching} and {@link #justTouched} based on a grounded check.
     */
    private void updateTouching() {
        if (!this.isDrawable()) {
            return;
        }

        boolean grounded = checkGrounded();

        // Check for transition.

        if (grounded && !touching) {
            justTouched = true;
        } else {
            justTouched = false;
        }
        this.touching = grounded;

        // Notify this state.
        getController().notifyTouching(this, touching);
    }

    /**
     * Animates movement to smoothly reach a final tile position, given by the
     * <code>column</code> and <code>row</code> arguments.
     *
     * <p>The <code>curve</code> parameter specifies the lateral offset at the middle of the
     * motion.
     */
    public void startSmoothMoveTile(int column, int row, int curve, int duration) {
        final GridLayout grid = ownerScene.getCamera();
        int targetX = grid.xOfColumn(column);
        int targetY = grid.yOfRow(row);
        startSmoothMove(targetX, targetY, curve, duration);
    }

    /**
     * Animates movement to smoothly reach a final position, given by the <code>targetX</code>
     * and <code>targetY</code> arguments.
     *
     * @see #startSmoothMoveTile
     */
    public void startSmoothMove(int targetX, int targetY, int curve, int duration) {
        this.smoothMoving = true;
        this.elapsedTicks = 0;
        // The origin is the current cell. Targets are cells, not fractional positions.
        this.originX = getCellX();
        this.originY = getCellY();
        this.targetX = targetX;
        this.targetY = targetY;
        this.curve = curve;
        this.duration = duration;
    }

    private void stepAnimation(int ticks) {
        if (!this.smoothMoving) {
            return;
        }

        this.elapsedTicks += ticks;
        // The end check comes before the division, so a duration of zero or less ends the
        // animation on the first step. A zero divisor is never used.
        if (this.elapsedTicks >= this.duration) {
            this.stopAnimation(false);
        } else {
            // Determines progress over time
            final float angle = 180.0f * this.elapsedTicks / this.duration;
            // Eases progress from 0 to 1 along a half cosine, so the motion starts and ends
            // slowly. At the halfway point the angle is 90, cos is 0 and speed is 0.5. At a
            // quarter the angle is 45 and speed is about 0.146.
            final float speed = 1.0f - (1.0f + (float) Math.cos(Angle.toRadians(angle))) / 2.0f;
            final float dx = this.targetX - this.originX;
            final float dy = this.targetY - this.originY;
            float fx = dx * speed;
            float fy = dy * speed;

            // Offset perpendicular to the direction of motion
            if (this.curve != 0) {
                final float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist != 0.0f) {
                    final float invDist = 1.0f / dist;
                    // The sideways offset is sin(180 * speed) * curve. It is zero at both ends and
                    // reaches its full size at speed 0.5. It is applied along (-dy, dx) / dist,
                    // which is at right angles to the motion. For example, dx = 10, dy = 0 and
                    // curve = 4 at halfway give fx = 5 and fy = 4.
                    final float curveF = (float) Math.sin(Angle.toRadians(180.0f * speed)) * this.curve;
                    fx -= dy * invDist * curveF;
                    fy += dx * invDist * curveF;
                }
            }

            // Offsets are floored, so negative offsets round toward the origin's lower cell. Only
            // the cell is set here; any fractional position is left to the cell setter.
            this.setCell(this.originX + MathUtils.floor(fx), this.originY + MathUtils.floor(fy));
        }
    }

    /**
     * Ends the animation.
     * @param keepLocation If true, leaves the object in its current tile, otherwise moves
     *                     it to the target tile.
     */
    public void stopAnimation(boolean keepLocation) {
        if (!this.smoothMoving) {
            return;
        }
        this.smoothMoving = false;
        if (!keepLocation) {
            this.setCell(this.targetX, this.targetY);
        }
        // Velocity is cleared whether or not the object is moved to the target.
        this.setVelocity(0, 0);
    }

    /**
     * Returns true if the object is undergoing an animation.
     *
     * @see #startSmoothMove
     */
    public boolean isSmoothMoving() {
        return this.smoothMoving;
    }

    /**
     * Returns the number of timer ticks remaining in the current animation, or 0 if there
     * is no active animation.
     */
    public int getRemainingTicks() {
        if (!this.smoothMoving) {
            return 0;
        }
        return this.duration - this.elapsedTicks;
    }

    /**
     * Returns the destination X of the current animation.
     */
    public int getTargetX() {
        return this.targetX;
    }

    /**
     * Returns the destination Y of the current animation.
     */
    public int getTargetY() {
        return this.targetY;
    }

    private void onTick() {
    }

    /**
     * Called from {@link #prepare}.
     */
    protected void onUpdated() {
    }

    /**
     * Called every step with the tick count, before the velocity is added to the pending
     * move.
     */
    protected void onMovedStep(float t) {
    }

    /**
     * Called from {@link #stop}.
     */
    protected void onMoveEnd() {
    }

    protected boolean checkGrounded() {
        // A frozen object always counts as grounded. Otherwise it must be snapped and have a speed
        // below about 0.001 (squared length under 1e-6).
        if (this.isFrozen()) {
            return true;
        }
        if (!this.isSnapped()) {
            return false;
        }
        final Vector2 e1 = Vector2.obtainVector();
        e1.copyFrom(getVelocity());
        final boolean z = e1.lengthSquared() < 1.0000001e-06f;
        e1.delete();
        return z;
    }

    /**
     * Called when this object is colliding with another object by either reflecting the
     * velocity along the push vector, or zeroing it if frozen.
     * @param other the object collided with.
     * @param push the push vector direction.
     */
    protected void applyPushVector(Node other, UnitVector2 push) {
        if (this.isFrozen()) {
            this.velocity.zero();
            return;
        }

        // Reflects the velocity about the push direction: v - (p.v)p - (p.v)p = v - 2(p.v)p. For
        // example, v = (3, -2) with p = (0, 1) gives dot -2 and a result of (3, 2).
        float dot = push.dot(this.velocity);

        final Vector2 e1 = Vector2.obtainVector();
        e1.copyFrom(push);
        e1.scale(dot);

        final Vector2 e2 = Vector2.obtainVector();
        e2.copyFrom(this.velocity);
        e2.subtract(e1);

        e1.scale(-1);
        this.velocity.copyFrom(e2);
        this.velocity.add(e1);

        e2.delete();
        e1.delete();
    }

    /**
     * Copies position, saved position, frozen state, velocity, pending move and drawable
     * state from source.
     */
    @Override
    protected void copyFrom(Widget source) {
        super.copyFrom(source);
        if (source instanceof MovableObject) {
            MovableObject source2 = (MovableObject) source;
            this.setPosition(source2.getPosition());
            this.savedPosition.copyFrom(source2.savedPosition);
            this.startX = source2.startX;
            this.startY = source2.startY;
            // Frozen is copied before velocity and pending move, because freezing clears both and
            // would wipe the copied values if done after them.
            this.setFrozen(source2.isFrozen());
            this.setVelocity(source2.getVelocity());
            this.setPendingMove(source2.getPendingMove());
            this.setDrawable(source2.isDrawable());
        }
    }

    @Override
    protected void startEffectNow() {
        super.startEffectNow();
        // Freezing also clears velocity and pending move.
        this.setFrozen(true);
    }

    @Override
    protected boolean canStart(boolean forced) {
        if (!super.canStart(forced)) {
            return false;
        }
        // A forced start skips the grounded check.
        if (forced) {
            return true;
        }
        return checkGrounded();
    }

    @Override
    public void prepare() {
        super.prepare();
        this.fireUpdated();
    }

    @Override
    public void step(int ticks) {
        super.step(ticks);
        // The animation moves the cell before the velocity is added to the pending move. Touching
        // is then checked on the result.
        this.stepAnimation(ticks);
        this.moveByTicks(ticks);
        this.updateTouching();
        this.onTick();
    }

    @Override
    public void stop() {
        this.fireStopped();
    }

    @Override
    public boolean isDormant() {
        // The pending move is applied here. The result is false only when the move was blocked.
        return this.move();
    }

    @Override
    public void reuse() {
        super.reuse();
        // Each pooled vector obtained here is released in recycle.
        this.position = MutableVector2.obtain();
        this.startX = 0;
        this.startY = 0;
        this.savedPosition = MutableVector2.obtain();
        this.frozen = false;
        this.velocity = Vector2.obtainVector();
        this.pendingMove = Vector2.obtainVector();
        this.collidable = true;
        this.blocked = false;
        this.touching = false;
        this.justTouched = false;
        this.enabled2 = true;
        this.smoothMoving = false;
    }

    @Override
    public void recycle() {
        super.recycle();
        this.position.delete();
        this.position = null;
        this.savedPosition.delete();
        this.savedPosition = null;
        this.velocity.delete();
        this.velocity = null;
        this.pendingMove.delete();
        this.pendingMove = null;
    }

    public abstract void delete();
}
