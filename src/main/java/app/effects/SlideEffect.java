/*
 * Animates a sprite that drifts upward for a fixed number of time units while its alpha is held
 * and then faded, mirroring position and alpha onto two text label snapshots. setResource copies
 * timing, speed and alpha values from a SlideData, setLayers creates the two hidden labels,
 * setOffset places and shows them, and setDepth advances the motion on each tick until the effect
 * deletes itself back to its pool.
 */
package app.effects;

import app.config.LayerRenderer;
import app.config.TextLabel;
import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import effects.model.SlideData;
import neat.geometry.MutableVector2;
import neat.pool.MathUtils;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class SlideEffect extends Sprite {

	/**
	 * Any resource that is not SlideData is refused; its values are copied before releaseResource,
	 * and duration becomes the frame total.
	 */
	protected void setResource(SpriteSpec res) {
		super.setResource(res);
		if (!(res instanceof SlideData)) {
			throw new RuntimeException(new StringBuffer(decodeString(""))
					.append(res).toString());
		}
		SlideData s = (SlideData) res;
		fadeInEnd = s.fadeInEnd;
		duration = s.duration;
		startSpeed = s.startSpeed;
		endSpeed = s.endSpeed;
		startAlpha = s.startAlpha;
		endAlpha = s.endAlpha;
		releaseResource();
		totalFrames = duration;
		alpha = startAlpha;
	}

	/**
	 * Nothing advances while pausable is set and the scene has something pending. Speed uses the
	 * midpoint of the previous and new progress: with 100 total, 20 before and 30 after, that is
	 * 0.25, so speeds 2 to 4 give 2.5 and a delta of 10 moves y by -25.
	 */
	public void setDepth(int timeDelta) {
		super.setDepth(timeDelta);
		if (pausable && scene.hasPending()) {
			return;
		}
		int previous = elapsed;
		elapsed += timeDelta;
		// Reaching the total returns the effect to its pool before any movement is applied.
		if (elapsed >= totalFrames) {
			delete();
			return;
		}
		float alphaCurvePosition = ((previous / (float) totalFrames + elapsed
				/ (float) totalFrames) / 2f);
		float speed = startSpeed + (endSpeed - startSpeed) * alphaCurvePosition;
		MutableVector2 temp = MutableVector2.obtain();
		temp.set(0, -1);
		temp.scale(speed * timeDelta);
		position.add(temp);
		temp.delete();
		if (elapsed < fadeInEnd) {
			alpha = startAlpha;
		} else {
			// Past the fade-in point alpha moves linearly: with fadeInEnd 40, elapsed 70 and 100
			// total, it sits halfway between startAlpha and endAlpha.
			alpha = (startAlpha + (endAlpha - startAlpha)
					* ((elapsed - fadeInEnd) / (float) (totalFrames - fadeInEnd)));
		}
	}

	public void onDetach() {
		super.onDetach();
		updateLayers();
	}

	/**
	 * Old labels are released first; both new labels show id on layers 8 and 9, remember their
	 * renderer widths for centring, and stay hidden until setOffset.
	 */
	public void setLayers(LayerRenderer top, LayerRenderer bottom,
			TextBuffer id, boolean pausable) {
		releaseLayers();
		repr = top.createSnapshot(scene);
		repr.setText(scene, id);
		repr.setLayer(scene, 8);
		h0 = top.getWidth();
		repr.hide(scene);
		caption1Id = bottom.createSnapshot(scene);
		caption1Id.setText(scene, id);
		caption1Id.setLayer(scene, 9);
		h1 = bottom.getWidth();
		caption1Id.hide(scene);
		this.pausable = pausable;
	}

	public void releaseLayers() {
		if (repr != null) {
			repr.release(scene);
			repr = null;
		}
		if (caption1Id != null) {
			caption1Id.release(scene);
			caption1Id = null;
		}
	}

	/**
	 * position is allocated on first use and freed in recycle.
	 */
	public void setOffset(int x, int y) {
		if (position == null) {
			position = MutableVector2.obtain();
		}
		position.set(x, y);
		updateLayers();
		if (repr != null) {
			repr.show(scene);
		}
		if (caption1Id != null) {
			caption1Id.show(scene);
		}
	}

	/**
	 * Each label's y is raised by half its recorded width, and its shadow offset follows the
	 * current alpha.
	 */
	private void updateLayers() {
		if (repr != null) {
			if (position != null) {
				repr.setPosition(scene,
						MathUtils.round(position.x), MathUtils
								.round(position.y)
								- h0 / 2);
			}
			repr.setShadowOffset(scene,
					alpha, 1f - alpha);
		}
		if (caption1Id != null) {
			if (position != null) {
				caption1Id.setPosition(scene,
						MathUtils.round(position.x), MathUtils
								.round(position.y)
								- h1 / 2);
			}
			caption1Id.setShadowOffset(scene,
					-alpha, 1f);
		}
	}

	public static SlideEffect obtain() {
		return (SlideEffect) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * Clears per-run state; position and labels are freed in recycle instead.
	 */
	public void reuse() {
		super.reuse();
		h0 = 0;
		h1 = 0;
		alpha = 1f;
		elapsed = 0;
		pausable = false;
	}

	public void recycle() {
		releaseLayers();
		if (position != null) {
			position.delete();
			position = null;
		}
		super.recycle();
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 124;
				break;
			case 1:
				key = 53;
				break;
			case 2:
				key = 25;
				break;
			case 3:
				key = 30;
				break;
			default:
				key = 104;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}

	public int duration;
	public int fadeInEnd;
	public float startSpeed;
	public float endSpeed;
	public float startAlpha;
	public float endAlpha;
	private TextLabel repr = null;
	private int h0;
	private TextLabel caption1Id = null;
	private int h1;
	private MutableVector2 position = null;
	private float alpha;
	private int totalFrames;
	private int elapsed;
	private boolean pausable;
	private static Class classRef$ = null;
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			classRef$ != null ? classRef$
					: (classRef$ = loadClass(decodeString(""))));

}
