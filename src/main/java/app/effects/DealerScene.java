/*
 * A frame-driven state machine, kept in a pool, that runs one scene entity from the settings of a
 * SlotHolder. prepare resolves a frame overlay, a progress bar and a fill overlay. lateUpdate
 * moves an idle instance to START. Each step calls tick, which moves through START, WAIT, PLAY,
 * STOP and SHOW, while setState performs the entry work for each state. In WAIT a sequencer built
 * from the extra slot runs, the frame overlay animates, and the fill is sized from the host's
 * progress percentage. A touch inside a configured rectangle can open the document's page. recycle
 * releases the overlays and the sequencer before the superclass recycle runs.
 */
package app.effects;

import app.core.Animatable;
import app.core.TouchHandler;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.ActionSequencer;
import app.engine.EventResolver;
import app.engine.Scene;
import app.engine.model.Document;
import app.engine.defs.SequenceDef;
import app.model.SlotHolder;
import app.model.ToggleState;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;
import neat.system.applet.AppletHost2;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.graphics.renderer.RenderLayer;

public class DealerScene extends EventResolver implements Animatable, Updatable, TouchHandler {

	/**
	 * These are the values of state. tick moves forward through them, and setState runs the entry
	 * work for each one.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_START = 1;
	private static final int STATE_WAIT = 10;
	private static final int STATE_PLAY = 20;
	private static final int STATE_STOP = 30;
	private static final int STATE_SHOW = 40;
	private static final int STATE_END = 50;

	private static PooledInstanceFactory pool = new PooledInstanceFactory(DealerScene.cachedClass != null
			? DealerScene.cachedClass
			: (DealerScene.cachedClass = loadClass(toText(""))));

	private int state;
	/**
	 * finished is set once startPlayback has run. It limits that work to one time per run and
	 * tells PLAY to move on to STOP.
	 */
	private boolean finished;
	/**
	 * elapsed is the sum of tick deltas since START. It is compared against widthUnits and
	 * spacingUnits.
	 */
	private int elapsed;
	/**
	 * target is a duplicate of the peer key of the sequencer started by loadTarget. This scene
	 * owns the copy and uses it to find the sequencer in the owner scene.
	 */
	private TextBuffer target = null;
	private RenderLayer frameSprite = null;
	private RenderLayer barSprite = null;
	private RenderLayer fillSprite = null;
	private int frameTime;
	private int frameIndex;
	/**
	 * animating is true while updateFrames advances the frame overlay. stopRequested makes it stop
	 * at a fixed frame.
	 */
	private boolean animating;
	private boolean stopRequested;
	private static Class cachedClass;

	/**
	 * A repeated state is ignored, so entry work runs only on a real change. START clears finished
	 * and elapsed. WAIT shows the overlays and starts the sequence, moving straight to PLAY when
	 * there is no extra slot. STOP asks the frame animation to end. SHOW builds a text and passes
	 * it to isAvailable.
	 */
	private void setState(int newState) {
		if (newState == state)
			return;
		state = newState;
		if (state == STATE_IDLE) {
			return;
		}
		SlotHolder holder = (SlotHolder) getHandle();
		switch (state) {
		case STATE_START:
			finished = false;
			elapsed = 0;
			break;
		case STATE_WAIT:
			beginAnimation();
			// loadTarget returns false only when the holder has no extra slot. In that case WAIT
			// is left at once through the nested setState call.
			if (!loadTarget()) {
				setState(STATE_PLAY);
				return;
			}
			break;
		case STATE_STOP:
			flagStop();
			break;
		case STATE_SHOW: {
			TextBuffer text = TextBuffer.obtainFrom(toText(""));
			isAvailable(text);
			text.delete();
		}
			break;
		}
	}

	/**
	 * tick runs one frame. It reads the host's progress, adds delta to elapsed and applies the
	 * rule for the current state. A transition returns early; on any other path, playback is
	 * started once elapsed reaches widthUnits, and then the frame overlay and the bar are updated.
	 * For example, with widthUnits 3000 and 16 per tick, the 188th tick brings elapsed to 3008 and
	 * starts playback.
	 */
	private void tick(int delta) {
		if (state == STATE_IDLE)
			return;
		SlotHolder holder = (SlotHolder) getHandle();
		int percent = ((AppletHost2) ownerScene.lookup(AppletHost2.contextKey)).getProgress();
		elapsed += delta;
		switch (state) {
		case STATE_START:
			setState(STATE_WAIT);
			return;
		case STATE_WAIT:
			// WAIT ends when the sequence is no longer found active, including the cases where it
			// was never started or has been removed. The sequencer is then cancelled and PLAY
			// begins.
			if (!isTargetReady()) {
				pokeTarget();
				setState(STATE_PLAY);
				return;
			}
			break;
		// The first PLAY tick calls startPlayback, which sets finished, so the next tick moves to
		// STOP.
		case STATE_PLAY:
			if (finished) {
				setState(STATE_STOP);
				return;
			}
			startPlayback();
			break;
		// STOP moves to SHOW only after the frame animation has ended and elapsed has also reached
		// spacingUnits.
		case STATE_STOP:
			if (!isAnimating()) {
				if (elapsed >= holder.spacingUnits) {
					setState(STATE_SHOW);
					return;
				}
			}
			break;
		}
		if (!finished && elapsed >= holder.widthUnits)
			startPlayback();
		updateFrames(delta);
		updateBar(percent);
	}

	/**
	 * This runs once per run because of the finished guard. When the toolbar's document is a
	 * ToggleState, it pushes the document's clipping flag to the renderer and stores back what the
	 * renderer reports.
	 */
	private void startPlayback() {
		if (finished)
			return;
		finished = true;
		Document document = ownerScene.getToolbar().getDocument();
		if (document instanceof ToggleState) {
			ToggleState toggle = (ToggleState) document;
			neat.system.graphics.renderer.Scene renderer = ownerScene.getRenderer();
			renderer.setClipping(toggle.clipping);
			toggle.clipping = renderer.isClipping();
		}
	}

	/**
	 * Any earlier sequencer is released first. The next member of extraSlot must be a SequenceDef
	 * that the owner scene turns into an ActionSequencer; otherwise a RuntimeException naming the
	 * slot is thrown. The peer is duplicated into target before start is called.
	 */
	private boolean loadTarget() {
		releaseTarget();
		SlotHolder holder = (SlotHolder) getHandle();
		if (holder.extraSlot == null)
			return false;
		Member member = holder.extraSlot.pollNext();
		if (!(member instanceof SequenceDef))
			throw new RuntimeException(new StringBuffer(toText("")).append(holder.extraSlot).toString());
		ActionSequencer sequencer = (ActionSequencer) ownerScene.createEntity((SequenceDef) member);
		if (sequencer == null)
			throw new RuntimeException(new StringBuffer(toText("")).append(holder.extraSlot).toString());
		target = sequencer.getPeer().duplicate();
		sequencer.start();
		return true;
	}

	private boolean isTargetReady() {
		if (target == null)
			return false;
		ActionSequencer sequencer = (ActionSequencer) ownerScene.getNodeByPeer(target);
		if (sequencer == null)
			return false;
		return sequencer.isActive();
	}

	/**
	 * Removes the sequencer node if it is still present, then deletes the owned peer copy. A
	 * second call does nothing, because target is null by then.
	 */
	private void releaseTarget() {
		if (target == null)
			return;
		ActionSequencer sequencer = (ActionSequencer) ownerScene.getNodeByPeer(target);
		if (sequencer != null)
			ownerScene.removeNode(sequencer);
		target.delete();
		target = null;
	}

	/**
	 * Cancels the sequencer if it can still be found; it is not removed here.
	 */
	private void pokeTarget() {
		if (target == null)
			return;
		ActionSequencer sequencer = (ActionSequencer) ownerScene.getNodeByPeer(target);
		if (sequencer != null)
			sequencer.cancel();
	}

	/**
	 * Applies the next member of firstSlot as the root texture, then resolves the frame, bar and
	 * fill overlays from the second, third and fourth slots. Each resolved overlay starts hidden
	 * until beginAnimation or updateBar shows it. A present slot that resolves to nothing throws,
	 * with the slot in the message.
	 */
	public void setupSprites() {
		SlotHolder holder = (SlotHolder) getHandle();
		if (holder.firstSlot != null)
			ownerScene.applyRootTexture(holder.firstSlot.pollNext());
		if (holder.secondSlot != null) {
			frameSprite = ownerScene.resolveOverlay(holder.secondSlot);
			if (frameSprite == null)
				throw new RuntimeException(new StringBuffer(toText("")).append(holder.secondSlot)
						.toString());
			frameSprite.setEnabled(false);
		}
		if (holder.thirdSlot != null) {
			barSprite = ownerScene.resolveOverlay(holder.thirdSlot);
			if (barSprite == null)
				throw new RuntimeException(new StringBuffer(toText("")).append(holder.thirdSlot)
						.toString());
			barSprite.setEnabled(false);
		}
		if (holder.fourthSlot != null) {
			fillSprite = ownerScene.resolveOverlay(holder.fourthSlot);
			if (fillSprite == null)
				throw new RuntimeException(new StringBuffer(toText("")).append(holder.fourthSlot)
						.toString());
			fillSprite.setEnabled(false);
		}
	}

	/**
	 * Returns each held overlay to the owner scene and then clears the scene's selection.
	 */
	public void releaseSprites() {
		if (frameSprite != null) {
			ownerScene.releaseOverlay(frameSprite);
			frameSprite = null;
		}
		if (barSprite != null) {
			ownerScene.releaseOverlay(barSprite);
			barSprite = null;
		}
		if (fillSprite != null) {
			ownerScene.releaseOverlay(fillSprite);
			fillSprite = null;
		}
		ownerScene.clearSelection();
	}

	/**
	 * Shows the frame overlay on frame 0 and shows the bar, resets the frame counters, and empties
	 * the fill. Animation runs only if a frame overlay exists and depthUnits is positive, which
	 * also keeps updateFrames from dividing by zero.
	 */
	private void beginAnimation() {
		SlotHolder holder = (SlotHolder) getHandle();
		if (frameSprite != null) {
			frameSprite.setEnabled(true);
			if (frameSprite.getFrameCount() > 0)
				frameSprite.setFrame(0);
		}
		frameIndex = 0;
		frameTime = 0;
		animating = (frameSprite != null ? holder.depthUnits > 0 : false);
		stopRequested = false;
		if (barSprite != null)
			barSprite.setEnabled(true);
		updateBar(0);
	}

	/**
	 * Nothing changes until frameTime reaches heightUnits. After that, each call shows frame
	 * (frameTime / depthUnits) % count.
	 */
	private void updateFrames(int delta) {
		if (!animating)
			return;
		SlotHolder holder = (SlotHolder) getHandle();
		frameTime += delta;
		if (frameTime < holder.heightUnits)
			return;
		// An overlay without frames ends the animation, which also lets STOP move on.
		int count = frameSprite.getFrameCount();
		if (count <= 0) {
			animating = false;
			return;
		}
		// frameTime is never reset here, so the index keeps cycling. For example, depthUnits 100,
		// count 8 and frameTime 950 give 9 % 8, which is frame 1.
		int index = (frameTime / holder.depthUnits) % count;
		frameSprite.setFrame(index);
		// After a stop request the animation ends once frame 4 (the last one of a shorter overlay) is reached.
		if ((stopRequested ? index == Math.min(4, count - 1) : false))
			animating = false;
	}

	/**
	 * This has an effect only while animating. If the animation has already ended, STOP only has
	 * to wait for elapsed to reach spacingUnits.
	 */
	private void flagStop() {
		if (animating)
			stopRequested = true;
	}

	private boolean isAnimating() {
		return animating;
	}

	/**
	 * Scales the fill's drawable width by percent with integer math. A width of 200 at 45 gives
	 * 90, while a width of 50 at 1 gives 0 and hides the fill.
	 */
	private void updateBar(int percent) {
		if (fillSprite == null)
			return;
		int barWidth = fillSprite.getDrawable().getWidth() * percent / 100;
		if (barWidth <= 0)
			fillSprite.setEnabled(false);
		else {
			fillSprite.setEnabled(true);
			fillSprite.setPosition(barWidth, fillSprite.getY());
			fillSprite.setBounds(0, 0, barWidth, fillSprite.getDrawable().getHeight());
		}
	}

	/**
	 * Handles that are not SlotHolder are rejected after the superclass has received them. Every
	 * getHandle cast in this class depends on this check.
	 */
	protected void attachHandle(BaseTile tile) {
		super.attachHandle(tile);
		if (!(tile instanceof SlotHolder))
			throw new RuntimeException(new StringBuffer(toText("")).append(tile).toString());
		SlotHolder holder = (SlotHolder) tile;
	}

	/**
	 * Resolves the overlays. This must happen before WAIT's entry work enables them.
	 */
	public void prepare() {
		setupSprites();
	}

	/**
	 * Forwards the frame time to tick.
	 */
	public void step(int elapsedMillis) {
		tick(elapsedMillis);
	}

	/**
	 * An idle instance, including one just reset by reuse, starts a new run here. This method also
	 * copies the overlay's current frame into frameIndex.
	 */
	public void lateUpdate() {
		if (state == STATE_IDLE)
			setState(STATE_START);
		if (frameSprite != null)
			frameIndex = frameSprite.getFrame();
	}

	/**
	 * Touch starts are never consumed.
	 */
	public boolean handleTouchStart(PooledMouseEventC touch) {
		return false;
	}

	/**
	 * A page opens only when flag17 is set, state is WAIT or later but not PLAY, num9 is 1 or 2,
	 * and the touch lies in the half-open box from (num10, num11) to (num12, num13). Clipping is
	 * then turned off on both the renderer and the document. The method returns false, so the
	 * touch is never consumed.
	 */
	public boolean handle(PooledMouseEventD touch) {
		if (Scene.flag17)
			if ((state >= 10 ? state != 20 : false))
				if (Scene.num9 == 1 || Scene.num9 == 2)
					if (touch.x >= Scene.num10 && touch.y >= Scene.num11 && touch.x < Scene.num12
							&& touch.y < Scene.num13) {
						Document document = ownerScene.getToolbar().getDocument();
						if (document instanceof ToggleState) {
							ToggleState toggle = (ToggleState) document;
							if (toggle.pageKey != null) {
								ownerScene.getRenderer().setClipping(false);
								toggle.clipping = false;
								((AppletHost2) ownerScene.lookup(AppletHost2.contextKey)).openPage(toggle.pageKey);
							}
						}
					}
		return false;
	}

	/**
	 * Takes an instance from the shared pool. The handle and overlays are set up later through
	 * attachHandle and prepare.
	 */
	public static DealerScene obtain() {
		return (DealerScene) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * Resetting state to idle lets the next lateUpdate start a fresh run.
	 */
	public void reuse() {
		super.reuse();
		state = STATE_IDLE;
	}

	/**
	 * Releases the overlays and the sequencer before the superclass recycle runs.
	 */
	public void recycle() {
		releaseSprites();
		releaseTarget();
		super.recycle();
	}

	/**
	 * Resolves a class by name and rethrows a failed lookup as NoClassDefFoundError.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classNotFoundException) {
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}

	// XORs each character with a repeating five-value key; the first character is always processed.
	private static String toText(String hash) {
		char[] data = hash.toCharArray();
		int length = data.length;
		// index % 5 chooses which of the five key values applies to each character.
		for (int index = 0; index == 0 || index < length; index++)
			data[index] ^= (index % 5) == 0 ? 0x52 : ((index % 5) == 1 ? 0x66 : ((index % 5) == 2 ? 0x41
					: ((index % 5) == 3 ? 0x4C : 0x7F)));
		return new String(data);
	}
}
