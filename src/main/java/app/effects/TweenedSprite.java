/*
 * Base for effects whose setup runs lazily. loadFrom, reuse and setTween raise needsUpdate, and
 * the next prepare() or step() then calls createNode, which runs the subclass hook obtain() and
 * sends a priority to the controller. With a tween set, that priority is interpolated from the
 * handle's value toward the tween's by elapsed time.
 */
package app.effects;

import app.core.Animatable;
import app.core.Suspendable;
import app.core.event.BaseTile;
import app.model.TweenData;

public abstract class TweenedSprite extends BaseEffect
		implements Animatable, SpotNames, Suspendable {

	private boolean needsUpdate;
	protected TweenData tweenData;
	private int elapsed;

	public TweenedSprite() {
		tweenData = null;
	}

	/**
	 * Clears the flag so the work runs once per request; a negative priority skips setEffectCount.
	 */
	protected void createNode() {
		obtain();
		needsUpdate = false;
		int priority = ((TweenData) this.getHandle())
				.priority;
		if (tweenData != null) {
			priority = interpolate(priority, tweenData.priority);
		}
		if (priority >= 0) {
			getController().setEffectCount(priority);
		}
	}

	protected void obtain() {
	}

	/**
	 * Deletes any previous tween. A null tween just clears it, yet elapsed and the update flag are
	 * still set.
	 */
	void setTween(TweenData tween, int time) {
		if (tweenData != null) {
			tweenData.delete();
			tweenData = null;
		}

		if (tween != null)
			tweenData = tween;

		elapsed = time;
		needsUpdate = true;
	}

	protected int getElapsed() {
		return elapsed;
	}

	/**
	 * Linear step scaled by elapsed over the handle's layer: from 10 to 20 with elapsed 50 and
	 * layer 100 gives 15. A zero at either end gives 0.
	 */
	protected int interpolate(int from, int to) {
		if (tweenData == null)
			return from;

		if (from == 0 || to == 0)
			return 0;

		TweenData data = (TweenData) this.getHandle();
		return from + (to - from) * elapsed /
				data.layer;
	}

	protected void loadFrom(BaseTile tile) {
		super.loadFrom(tile);
		if ((tile instanceof TweenData) == false) {
			throw new RuntimeException(new StringBuffer(decryptString("")).append(tile)
					.toString());
		}

		TweenData data = (TweenData) tile;

		needsUpdate = true;
	}

	public void prepare() {
		if (needsUpdate) {
			createNode();
		}
	}

	public void step(int step) {
		if (needsUpdate) {
			createNode();
		}
	}

	public void suspend() {

	}

	public void release() {

	}

	public void reuse() {
		super.reuse();
		needsUpdate = true;
		elapsed = 0;
	}

	public void recycle() {
		obtain();

		// The tween is deleted here because this class holds it from setTween onward.
		if (tweenData != null) {
			tweenData.delete();
			tweenData = null;
		}
		super.recycle();
	}

	public abstract void delete();

	// Decodes an obfuscated string literal with a repeating five-character XOR key.
	private static String decryptString(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			char key;
			switch (index % 5) {
				case 0:
					key = '\b';
					break;
				case 1:
					key = 'o';
					break;
				case 2:
					key = 'c';
					break;
				case 3:
					key = 'H';
					break;
				default:
					key = '\u001b';
			}
			chars[index] ^= key;
			index++;
		} while (index < length);
		return new String(chars);
	}

}
