/*
 * Runs a one-shot flash effect actor as a timed state machine that is advanced by step. setState
 * does the entry work for each state: it loads textures and sprites on hit, posts the level's hit
 * and exit events, and sets duration2. updateState adds each tick to elapsed, picks a frame from
 * it, and moves to the next state once elapsed reaches duration2. After close, the states run hit,
 * fade in, fade out, done, exit, and then the actor removes itself from the scene, while onNoop
 * runs a 2000-unit loop back to idle.
 */
package app.effects;

import app.model.ButtonNode;
import app.model.EffectData;
import app.model.LevelData;
import app.config.effects.OverlayTexture;
import app.grid.TileMap;
import app.core.Node;
import app.core.event.BaseTile;
import neat.geometry.ReadableVector2;
import neat.pool.PooledArrayList;
import neat.pool.Poolable;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class FlashActor extends BaseActor implements InputHandler, PlayerState {
    /**
     * States below STATE_HIT count as active and startable. States from STATE_HIT up count as
     * selected. STATE_NONE marks a pooled instance that setState has not yet moved.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUN = 1;
    public static final int STATE_HIT = 2;
    public static final int STATE_FADE_IN = 3;
    public static final int STATE_FADE_OUT = 4;
    public static final int STATE_DONE = 5;
    public static final int STATE_EXIT = 6;

    private static PooledInstanceFactory pool = new PooledInstanceFactory(
            FlashActor.poolClass != null ? FlashActor.poolClass : (FlashActor.poolClass = findClass(decode(""))));

    /**
     * elapsed sums the timeSlice values given to updateState since the last state change.
     * duration2 is the length that the current timed state sets on entry.
     */
    private int state;
    private int elapsed;
    private int duration2;

    /**
     * This is +1 or -1 and is chosen again on each state change. At -1, frame indices are mirrored
     * so the animation plays backwards.
     */
    private int direction;

    /**
     * These are polled from the skin on hit and shown on the skin during fade out and done.
     * resetSprites deletes them.
     */
    private OverlayTexture startFrames = null;
    private OverlayTexture endFrames = null;

    /**
     * The top sprite shows only during fade out, the bottom sprite only during done, and the
     * overlay sprite only during exit.
     */
    private RenderLayer topSprite = null;
    private RenderLayer bottomSprite = null;
    private RenderLayer overlaySprite = null;

    /**
     * Holds one slot per map cell. A non-null slot means applyFade has already stamped a frame for
     * that cell during this effect.
     */
    private PooledArrayList occupancy = null;

    /**
     * This is the window of controller frames chosen by setupFrames and read by applyFade.
     */
    private int frameOffset;
    private int frameCount;

    private static Class poolClass;

    /**
     * Frees the textures, sprites and occupancy list, then returns to idle. Because reuse sets
     * STATE_NONE, the idle change here is not skipped by setState's same-state check.
     */
    private void resetSprites() {
        if (startFrames != null) {
            startFrames.delete();
            startFrames = null;
        }
        if (endFrames != null) {
            endFrames.delete();
            endFrames = null;
        }
        releaseSprites();
        releaseOverlay();
        setState(STATE_IDLE);
    }

    /**
     * A repeated call with the current state does nothing. Otherwise it hides all three sprites,
     * restarts elapsed, and runs the entry step for the new state.
     */
    public void setState(final int s) {
        if (state == s) {
            return;
        }
        state = s;

        if (topSprite != null) {
            topSprite.setEnabled(false);
        }
        if (bottomSprite != null) {
            bottomSprite.setEnabled(false);
        }
        if (overlaySprite != null) {
            overlaySprite.setEnabled(false);
        }

        elapsed = 0;
        // direction is -1 when ownerScene.getTimeOf(2) returns 0, and +1 otherwise.
        direction = ownerScene.getTimeOf(2) == 0 ? -1 : 1;

        final ButtonNode d = (ButtonNode) getSkin();
        final RenderLayer skin = getRenderable();
        // Without a skin or renderable, only the state, timer and direction change. The entry work
        // below is skipped.
        if (skin == null || d == null) {
            return;
        }

        int start = 0;

        switch (s) {
            case STATE_IDLE:
                ownerScene.applyOverlayRequest(skin, d.slotA);
                break;

            case STATE_RUN:
                ownerScene.applyOverlayRequest(skin, d.slotA);
                duration2 = 2000;
                break;

            case STATE_FADE_IN:
                ownerScene.applyOverlayRequest(skin, d.slotA);
                duration2 = 600;
                break;

            case STATE_FADE_OUT:
                if (startFrames != null) {
                    ownerScene.updateOverlay(skin, startFrames);
                }

                if (topSprite != null) {
                    topSprite.setEnabled(isEnabled());
                }
                duration2 = 1000;
                break;

            case STATE_DONE:
                if (endFrames != null) {
                    ownerScene.updateOverlay(skin, endFrames);
                }

                if (bottomSprite != null) {
                    bottomSprite.setEnabled(isEnabled());
                }
                duration2 = 1000;
                break;

            // Posts the level's exit event, disables the actor and shows the overlay, which
            // applyFade then grows over duration2.
            case STATE_EXIT: {
                final LevelData level = (LevelData) getHandle();
                if (level.exitEvent != null) {
                    getController().post(level.exitEvent);
                }

                setEnabled(false);
                if (overlaySprite != null) {
                    overlaySprite.setEnabled(true);
                }
                duration2 = 1000;

                getController().invalidate();
                // At progress 0, overlaySize = 0 * (400 - tileSize) + tileSize, so the overlay
                // starts one cell wide.
                applyFade(0);
                break;
            }

            // Hit is only a setup step: the state is replaced by fade in before this call returns.
            case STATE_HIT: {
                halt();

                if (d.slotB != null) {
                    final Member texture = d.slotB.pollNext();
                    // A polled member that is not an OverlayTexture, including null, ends the
                    // effect with an exception.
                    if (!(texture instanceof OverlayTexture)) {
                        throw new RuntimeException(decode("") + d + "");
                    }
                    startFrames = (OverlayTexture) texture;
                }

                if (d.slotC != null) {
                    final Member texture = d.slotC.pollNext();
                    if (!(texture instanceof OverlayTexture)) {
                        throw new RuntimeException(decode("") + d + "");
                    }
                    endFrames = (OverlayTexture) texture;
                }

                if (d.slotD != null) {
                    topSprite = createSprite(d.slotD);
                }

                if (d.slotE != null) {
                    bottomSprite = createSprite(d.slotE);
                }

                setupOverlay();
                setupFrames();

                final LevelData level = (LevelData) getHandle();
                if (level.hitEvent != null) {
                    getController().post(level.hitEvent);
                }
                // The recursive call passes the same-state check because the state is now
                // STATE_HIT. It then resets elapsed and sets duration2 to 600.
                setState(STATE_FADE_IN);
                return;
            }
        }

        // start is still 0 here, so entering any state other than hit rewinds the actor to its
        // first frame.
        if (hasFrames()) {
            if (start >= getFrameCount()) {
                start = 0;
            }
            setFrame(start);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Called from step with the tick length. It computes one frame index per tick and applies it
     * after the switch. In idle the index stays 0.
     */
    public void updateState(final int timeSlice) {
        elapsed += timeSlice;

        int frameIndex = 0;
        int frameCount = 0;
        if (hasFrames()) {
            frameCount = getFrameCount();
        }

        switch (state) {
            case STATE_RUN:
                if (elapsed >= duration2) {
                    setState(STATE_IDLE);
                } else {
                    // With frameCount 8 and elapsed 175, the index is 175 / 50 = 3, so frames
                    // advance every 50 units. When reversed, (8 - 3) % 8 = 5.
                    frameIndex = (elapsed / 50) % frameCount;
                    if (direction < 0) {
                        frameIndex = (frameCount - frameIndex) % frameCount;
                    }
                }
                break;

            case STATE_FADE_IN:
                if (elapsed >= duration2) {
                    setState(STATE_FADE_OUT);
                } else {
                    // The easing starts slowly. At elapsed 300 of 600, progress = 1 - cos(pi/4) ≈
                    // 0.293, and with frameCount 8 that gives (int) (0.293 * 80) % 8 = 23 % 8 = 7.
                    final double progress = 1 - Math.cos(((double) elapsed / duration2) * Math.PI / 2);
                    frameIndex = ((int) (progress * (frameCount * 10))) % frameCount;
                    if (direction < 0) {
                        frameIndex = (frameCount - frameIndex) % frameCount;
                    }
                }
                break;

            case STATE_FADE_OUT:
                if (elapsed >= duration2) {
                    setState(STATE_DONE);
                } else {
                    frameIndex = (elapsed / 50) % frameCount;
                    if (direction < 0) {
                        frameIndex = (frameCount - frameIndex) % frameCount;
                    }

                    if (topSprite != null) {
                        topSprite.setFrame(frameIndex);
                    }
                }
                break;

            case STATE_DONE:
                if (elapsed >= duration2) {
                    setState(STATE_EXIT);
                    return;
                } else {
                    frameIndex = (elapsed / 50) % frameCount;
                    if (direction < 0) {
                        frameIndex = (frameCount - frameIndex) % frameCount;
                    }

                    if (bottomSprite != null) {
                        bottomSprite.setFrame(frameIndex);
                    }
                }
                break;

            // The overlay grows with sin easing. At elapsed 500 of 1000, the progress is sin(pi/4)
            // ≈ 0.707.
            case STATE_EXIT:
                if (elapsed >= duration2) {
                    // The final full-size pass runs before removal, so cells not reached on
                    // earlier ticks still get their frames.
                    applyFade(1);
                    ownerScene.removeNode((Node) this);
                    return;
                } else {
                    applyFade(Math.sin(((double) elapsed / duration2) * Math.PI / 2));
                    getController().invalidate();
                }
                break;
        }

        if (hasFrames()) {
            if (frameIndex > frameCount) {
                frameIndex = 0;
            }
            setFrame(frameIndex);
        }
    }

    /**
     * Fetches an overlay for the task from the scene and throws if none resolves. It then places
     * the overlay around the actor and scales it to 0.6 by 0.4.
     */
    private RenderLayer createSprite(final TaskRequest task) {
        final RenderLayer sprite = ownerScene.resolveOverlay(task);
        if (sprite == null) {
            throw new RuntimeException(decode("") + task);
        }

        // Offsets the sprite from the actor's centre by half its getX and getY values.
        // layoutSprites reapplies the same rule.
        sprite.setSize(getCenterX() - sprite.getX() / 2, getCenterY() - sprite.getY() / 2);
        sprite.setScale(0.6f, 0.4f);

        return sprite;
    }

    private void releaseSprites() {
        if (topSprite != null) {
            ownerScene.releaseOverlay(topSprite);
            topSprite = null;
        }
        if (bottomSprite != null) {
            ownerScene.releaseOverlay(bottomSprite);
            bottomSprite = null;
        }
    }

    /**
     * Releases any earlier overlay and occupancy list first, so repeated hits do not leak them.
     * The new overlay stays hidden until exit.
     */
    private void setupOverlay() {
        releaseOverlay();

        final ButtonNode d = (ButtonNode) getSkin();
        if (d == null) {
            return;
        }

        if (d.slotF != null) {
            overlaySprite = ownerScene.resolveOverlay(d.slotF);
            if (overlaySprite == null) {
                throw new RuntimeException(decode("") + d.slotF);
            }

            overlaySprite.setEnabled(false);
        }

        // The list is sized width times height, so each index from map.indexAt has a slot.
        occupancy = PooledArrayList.obtain();
        final TileMap map = ownerScene.getCamera();
        occupancy.setSize(map.getWidth() * map.getHeight());

        setupFrames();
    }

    private void releaseOverlay() {
        if (overlaySprite != null) {
            ownerScene.releaseOverlay(overlaySprite);
            overlaySprite = null;
        }

        if (occupancy != null) {
            occupancy.delete();
            occupancy = null;
        }
    }

    /**
     * With 20 controller frames and a frameLimit of 5, frameCount becomes 5 and frameOffset
     * becomes getTimeOf(15). A limit below 1, or one not smaller than the total, keeps all frames
     * from offset 0.
     */
    private void setupFrames() {
        frameOffset = 0;
        frameCount = getController().getFrameCount();

        final LevelData level = (LevelData) getHandle();
        if (level.frameLimit >= 1 && level.frameLimit < frameCount) {
            frameOffset = ownerScene.getTimeOf(frameCount - level.frameLimit);
            frameCount = level.frameLimit;
        }
    }

    /**
     * progress runs from 0 to 1. With tileSize 16 and progress 0.5, overlaySize = (int) (0.5 *
     * 384) + 16 = 208. The x scale stays 1 until progress 0.5 and then shrinks linearly, to 0.5 at
     * progress 0.75.
     */
    private void applyFade(final double progress) {
        final TileMap map = ownerScene.getCamera();
        final int tileSize = map.getCellWidth();
        final int overlaySize = (int) (progress * (400 - tileSize)) + tileSize;

        if (overlaySprite != null) {
            overlaySprite.setSize(getCenterX() - overlaySize / 2, getCenterY() - overlaySize / 2);
            overlaySprite.setPosition(overlaySize, overlaySize);

            if (progress < 0.5) {
                overlaySprite.setScale(1, 1);
            } else {
                overlaySprite.setScale(1 - (float) ((progress - 0.5) * 2), 1);
            }

            overlaySprite.setEnabled(true);
        }

        // Actors inside the growing circle each get one random frame per map cell
        final int radius = overlaySize / 2;
        final int distSq = radius * radius / tileSize;
        final int cx = getScreenX();
        final int cy = getScreenY();

        // The iterator comes from the scene and is handed back with delete after the loop.
        final Poolable c = ownerScene.nodeIterator();
        while (c.isInUse()) {
            final Node n = (Node) c.getValue();
            if (!(n instanceof StateActor)) {
                continue;
            }

            final StateActor actor = (StateActor) n;
            // Flying and jumping actors are excluded, as are inactive or selected ones. That also
            // excludes flash actors already past idle and run.
            if (n instanceof FlyingActor || n instanceof JumpingActor) {
                continue;
            }

            if (!actor.isActive() || actor.isSelected()) {
                continue;
            }

            final int tx = actor.getScreenX();
            final int ty = actor.getScreenY();
            if (tx < 0 || ty < 0) {
                continue;
            }

            final int dx = tx - cx;
            final int dy = ty - cy;

            if ((dx * dx + dy * dy) * tileSize > distSq) {
                continue;
            }

            final int mapIndex = map.indexAt(tx, ty);

            // An index outside the list is ignored. Only the first actor found in a cell claims it
            // and gets a frame, chosen by getTimeOf(frameCount) plus frameOffset.
            if (mapIndex >= 0 && mapIndex < occupancy.size() && occupancy.get(mapIndex) == null) {
                occupancy.set(mapIndex, this);

                final int frame = ownerScene.getTimeOf(frameCount) + frameOffset;
                getController().applyFrame(actor, frame);
            }
        }
        c.delete();
    }

    /**
     * Any tile data other than LevelData is rejected with an exception.
     */
    protected void loadFrom(final BaseTile data) {
        super.loadFrom(data);
        if (!(data instanceof LevelData)) {
            throw new RuntimeException(decode("") + data);
        }
        final LevelData props = (LevelData) data;
    }

    /**
     * Each prepared instance starts in idle with no sprites or textures held.
     */
    public void prepare() {
        super.prepare();
        resetSprites();
    }

    public void step(final int step) {
        super.step(step);
        updateState(step);
    }

    /**
     * A ButtonNode skin with slotA set also starts that animation. Other skin types are only
     * passed to the superclass.
     */
    public void setSkin(final EffectData data) {
        super.setSkin(data);
        if (data instanceof ButtonNode) {
            final ButtonNode props = (ButtonNode) data;
            if (props.slotA != null) {
                setAnimation(props.slotA);
            }
        }
    }

    protected boolean hasExtra() {
        return false;
    }

    /**
     * Only idle counts as fixed, so a running or finishing flash does not.
     */
    public boolean isFixed() {
        return getState() == STATE_IDLE;
    }

    /**
     * Starts the 2000-unit looping run, which falls back to idle by itself.
     */
    public void onNoop() {
        setState(STATE_RUN);
    }

    protected void layoutSprites() {
        if (topSprite != null) {
            topSprite.setSize(getCenterX() - topSprite.getX() / 2, getCenterY() - topSprite.getY() / 2);
        }
        if (bottomSprite != null) {
            bottomSprite.setSize(getCenterX() - bottomSprite.getX() / 2, getCenterY() - bottomSprite.getY() / 2);
        }
    }

    /**
     * Starting needs the superclass's approval and a state below hit, so a flash that is finishing
     * cannot start again.
     */
    protected boolean canStart(final boolean take) {
        if (!super.canStart(take)) {
            return false;
        }
        return state < STATE_HIT;
    }

    public void onEffectDone(final ReadableVector2 value) {
        super.onEffectDone(value);
    }

    public void onEffectEnd() {
    }

    /**
     * The superclass must agree, and the state must be below hit.
     */
    public boolean isActive() {
        if (!super.isActive()) {
            return false;
        }
        return getState() < STATE_HIT;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isOpen() {
        return false;
    }

    public void open() {
    }

    public boolean isHidden() {
        return true;
    }

    /**
     * Closing starts the flash sequence: the hit setup, then the fades, then self-removal.
     */
    public void close() {
        setState(STATE_HIT);
    }

    /**
     * From hit onward the actor always reports itself as selected, which also keeps it out of
     * other flashes' applyFade passes.
     */
    public boolean isSelected() {
        if (super.isSelected()) {
            return true;
        }
        return getState() >= STATE_HIT;
    }

    /**
     * Instances come from the shared pool and go back through delete.
     */
    public static FlashActor obtain() {
        return ((FlashActor) pool.acquire());
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Setting STATE_NONE makes the next setState(STATE_IDLE) run its full entry step.
     */
    public void reuse() {
        super.reuse();
        state = STATE_NONE;
    }

    /**
     * Frees sprites, textures and occupancy before the superclass recycles the instance.
     */
    public void recycle() {
        resetSprites();
        super.recycle();
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError with the same message.
     */
    static Class findClass(final String name) {
        try {
            return Class.forName(name);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XORs each character with a five-step repeating key
    private static String decode(final String string) {
        // Works on the array from toCharArray, so the argument string is left unchanged. Applying
        // the key twice gives back the input.
        final char[] chars = string.toCharArray();
        final int length = chars.length;
        int i = 0;
        do {
            final int k;
            switch (i % 5) {
                case 0:
                    k = 114;
                    break;
                case 1:
                    k = 29;
                    break;
                case 2:
                    k = 11;
                    break;
                case 3:
                    k = 14;
                    break;
                default:
                    k = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
