/*
 * Runs a pooled scene effect whose per-frame work is split in two. step advances the eased
 * progress timeline, the counter sprite frame, the particles, the hint state machine and the slide
 * fade. lateUpdate then rebuilds and re-clips sprites when the dirty flags are set, and places the
 * hint. Item sprites are resolved from the scene on demand, and overlay strips are clipped row by
 * row to an area that shifts with an offset taken from displayed time over duration. Instances
 * come from a shared pool: reuse allocates the lists and bounds, and recycle releases every held
 * sprite and returns them, so those fields are non-null only between the two calls.
 */
package app.effects;

import app.core.Animatable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.EffectPlayer;
import app.engine.Sprite;
import app.engine.SpriteOwner;
import effects.model.PlacementData;
import effects.model.PlacementMap;
import app.model.WorldEffect;
import neat.geometry.Angle;
import neat.geometry.MutableVector2;
import neat.pool.Errors;
import neat.pool.MathUtils;
import neat.pool.PooledArrayList;
import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.RenderLayer;

/**
 * Effect that shows item sprites up to the current page and row, overlay
 * strips clipped to an area that scrolls with an eased timer, rising
 * particles and a staged hint animation.
 */
public class PageFlipper
		extends BaseEffect
		implements SpotNames, Animatable, Updatable, SpriteOwner, ItemListener {

	/**
	 * Hint sequence states. Their numeric order matters because isTransitioning and isBonusEnded
	 * compare with >=, so STATE_FINISHED counts as both.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_SLIDE_START = 10;
	private static final int STATE_SLIDE_ACTIVE = 20;
	private static final int STATE_HINT_START = 30;
	private static final int STATE_HINT_SHOW = 31;
	private static final int STATE_HINT_HOLD = 32;
	private static final int STATE_HINT_FADE = 33;
	private static final int STATE_BONUS_SHOW = 34;
	private static final int STATE_BONUS_HOLD = 35;
	private static final int STATE_BONUS_END = 36;
	private static final int STATE_FINISHED = 40;

	/**
	 * Phases of the slide fade; updateSlide acts only in PHASE_ACTIVE (fade in) and PHASE_DONE
	 * (fade out), and leaves the alpha alone in the other two.
	 */
	private static final int PHASE_IDLE = 0;
	private static final int PHASE_ACTIVE = 1;
	private static final int PHASE_PAUSED = 2;
	private static final int PHASE_DONE = 3;

	/**
	 * The pool is built for a class resolved once through loadClass and stored in cachedClass;
	 * cachedClass has no initializer of its own, so the value assigned here stays even though it
	 * is declared later.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			PageFlipper.cachedClass != null ? PageFlipper.cachedClass : (PageFlipper.cachedClass =
					loadClass(decodeText(""))));


	/**
	 * Set by requestRefresh, setPosition and reuse; refresh clears it and does the work on the
	 * next lateUpdate.
	 */
	private boolean dirty;

	// Item rows shown up to the current page and row.
	private boolean itemsBuilt;
	private PooledArrayList leftSprites = null;
	/**
	 * Not-paused flag the items were last built for; buildItems reads stageTrack only when it is
	 * true, so a change forces a rebuild.
	 */
	private boolean mirrored;
	/**
	 * Indexed by the integer parsed from each placement key, so entries can be missing where keys
	 * skip numbers.
	 */
	private PooledArrayList rightSprites = null;

	// Overlay strips clipped to the scrolling area.
	private boolean layoutDirty;
	/**
	 * leftOverlays hold sprites from topTrack, rightOverlays from bottomTrack, topOverlays from
	 * leftTrack and bottomOverlays from rightTrack; each list has one sprite per row, clipped
	 * against its own Bounds.
	 */
	private boolean overlaysBuilt;
	private PooledArrayList leftOverlays = null;
	private PooledArrayList rightOverlays = null;
	private Bounds leftClip = null;
	private Bounds rightClip = null;
	private PooledArrayList topOverlays = null;
	private PooledArrayList bottomOverlays = null;
	private RenderLayer badgeSprite = null;
	private Bounds topClip = null;
	private Bounds bottomClip = null;
	private PooledArrayList frameSprites = null;
	private Bounds frameClip = null;
	private RenderLayer counterSprite = null;

	/**
	 * Elapsed milliseconds that advanceFrame divides by counterStep to pick the counter frame.
	 */
	private int spinTicks;

	// Rising particles.
	private PooledArrayList2 particles = null;
	/**
	 * Milliseconds until the next particle spawn; it goes negative within a step and spawning
	 * catches up until it is positive again.
	 */
	private int spawnTimer;

	// Hint sequence state.
	private boolean hintReady;
	private RenderLayer hintSprite = null;
	/**
	 * Height of the hint sprite read when it is resolved; it caps the visible height in clip mode.
	 */
	private int hintHeight;
	private int state;
	private int stateTime;
	/**
	 * Vertical offset of the hint below areaTop + hintOffset, driven by the swing curves in
	 * updateState.
	 */
	private float offsetX;
	/**
	 * Degrees fed to cosine curves; in STATE_SLIDE_ACTIVE a negative value means the swing has not
	 * started yet.
	 */
	private float angle;
	private float swingRange;
	private float swingCenter;
	/**
	 * Negative means updateHint clips the hint sprite; zero or more is used as the hint sprite's
	 * frame index.
	 */
	private float scrollTarget;
	private float fadeAlpha;
	private Spawner hintAnimation = null;
	private RenderLayer hintOverlay = null;
	/**
	 * 0 to 1 progress of the marker's arc from the hint to the current item.
	 */
	private float pulse;
	private Spawner overlayAnimation = null;
	private TextBuffer slideTimeline = null;
	private int slidePhase;
	private int slideTicks;
	private float slideProgress;

	/**
	 * Both are kept within 0 and their counts by setPosition; a value equal to the count shows
	 * every sprite in that row.
	 */
	private int pageRow;
	private int pageIndex;

	// Progress timeline in milliseconds, eased by the physics step to
	// produce a smooth display value.
	private int targetTime;
	/**
	 * displayTime and physicsTime follow targetTime through stepPhysics; displayTime is what
	 * computeOffset reads, physicsTime keeps the fractional position, and velocity is in
	 * milliseconds per millisecond.
	 */
	private int displayTime;
	private int durationTime;
	private double physicsTime;
	private double velocity;
	/**
	 * Acceleration factor chosen by setTargetTime: scaleY for animateTo, scaleX for seekTo and
	 * jumpTo.
	 */
	private double easeRate;

	public void requestRefresh() {
		dirty = true;
	}

	/**
	 * Shows the sprites with an index below the page or row, rebuilding first when needed; for
	 * example page 2 over five left sprites enables indices 0 and 1 and disables the rest.
	 */
	private void refresh() {
		if (!dirty) {
			return;
		}
		dirty = false;
		// With an inactive controller the items are released and dirty stays cleared, so they come
		// back only after another refresh request.
		if (!getController().isActive()) {
			clearItems();
			return;
		}
		boolean notPaused = !getController().isPaused();
		if (notPaused != mirrored) {
			clearItems();
			mirrored = notPaused;
		}
		if (!itemsBuilt) {
			buildItems();
			// buildItems leaves itemsBuilt false when pageCount is zero or baseTrack is null; in
			// that case no right-row sprites are built either.
			if (!itemsBuilt) {
				return;
			}
		}

		// Show the left row's sprites up to the current page.
		int leftCount = leftSprites.size();
		int page = getPage();
		for (int i = 0; i < leftCount; i++) {
			RenderLayer sprite = (RenderLayer) leftSprites.get(i);
			if (sprite != null) {
				sprite.setEnabled(i < page);
			}
		}

		// Show the right row's sprites up to the current row.
		int rightCount = rightSprites.size();
		int row = getRow();
		for (int i = 0; i < rightCount; i++) {
			RenderLayer sprite = (RenderLayer) rightSprites.get(i);
			if (sprite != null) {
				sprite.setEnabled(i < row);
			}
		}
	}

	/**
	 * Right-row sprite at the current row, or {@code null} if there is none.
	 */
	private RenderLayer currentItem() {
		if (!itemsBuilt) {
			return null;
		}
		int rightCount = rightSprites.size();
		int row = getRow();
		// The row may equal rowCount after setPosition clamps it, and the list may be shorter than
		// rowCount, so the size is checked before get.
		if (row >= rightCount) {
			return null;
		}
		return (RenderLayer) rightSprites.get(row);
	}

	/**
	 * Resolves one sprite per page from baseTrack and, when not paused, one per placement entry;
	 * every sprite starts disabled so that refresh alone decides what is visible.
	 */
	private void buildItems() {
		if (itemsBuilt) {
			return;
		}
		WorldEffect model = (WorldEffect) getHandle();
		PlacementMap placements = null;
		if (mirrored) {
			placements = model.stageTrack;
		}
		// If this fails, the method returns without setting itemsBuilt, so a later refresh tries
		// again.
		if (model.pageCount != 0 && model.baseTrack != null) {
			if (model.baseTrack != null) {
				for (int i = 0; i < model.pageCount; i++) {
					// Each page gets its own overlay from the same track; a null result throws
					// with the track appended to the message.
					RenderLayer sprite = ownerScene
							.resolveOverlay(model.baseTrack);
					if (sprite == null) {
						throw new RuntimeException(new StringBuffer(
								decodeText(""))
								.append(model.baseTrack).toString());
					}
					// Pages are laid out in a row; with baseX 10 and baseStepX 30, page 2 goes at
					// x 70.
					sprite.setSize(model.baseX + model.baseStepX * i, model.baseY);
					sprite.setEnabled(false);
					leftSprites.set(i, sprite);
				}
			}
			if (placements != null) {
				Poolable keys = placements.keys();
				while (keys.isInUse()) {
					TextBuffer key = (TextBuffer) keys.getValue();
					// Keys must parse as non-negative integers; the fallback -1 marks a failed
					// parse and throws.
					int index = Errors.parseInt(key, -1);
					if (index < 0) {
						throw new RuntimeException(new StringBuffer(
								decodeText(""))
								.append(key).toString());
					}
					// A slot that is already filled means two keys map to the same index, which
					// throws.
					if (index < rightSprites.size()
							&& rightSprites.get(index) != null) {
						throw new RuntimeException(new StringBuffer(
								decodeText(""))
								.append(index).toString());
					}
					PlacementData data = (PlacementData) placements.lookup(key);
					// Entries without a key are skipped, which leaves that slot empty.
					if (data.key == null) {
						continue;
					}
					RenderLayer sprite = ownerScene
							.resolveOverlay(data.key);
					if (sprite == null) {
						throw new RuntimeException(new StringBuffer(
								decodeText(""))
								.append(data.key).toString());
					}
					sprite.setSize(data.x, data.y);
					// A frame is applied only to sprites that have frames.
					if (sprite.getFrameCount() > 0) {
						sprite.setFrame(data.frame);
					}
					sprite.setEnabled(false);
					rightSprites.set(index, sprite);
				}
				// The key iterator is a pooled object and is returned once the walk ends.
				keys.delete();
			}
			itemsBuilt = true;
			return;
		}
	}

	/**
	 * Returns every item sprite to the scene and empties both lists; itemsBuilt is cleared first
	 * so a later refresh rebuilds from scratch.
	 */
	private void clearItems() {
		if (!itemsBuilt) {
			return;
		}
		itemsBuilt = false;
		Poolable leftIter = leftSprites.iterator();
		while (leftIter.isInUse()) {
			ownerScene.releaseOverlay( (RenderLayer) leftIter.getValue());
		}
		leftIter.delete();
		leftSprites.clear();
		leftSprites.setSize(0);
		Poolable rightIter = rightSprites.iterator();
		while (rightIter.isInUse()) {
			ownerScene.releaseOverlay( (RenderLayer) rightIter.getValue());
		}
		rightIter.delete();
		rightSprites.clear();
		rightSprites.setSize(0);
	}

	private void markLayoutDirty() {
		layoutDirty = true;
	}

	/**
	 * Offset that moves from the end offset toward the start offset as the
	 * displayed time approaches the duration.
	 */
	private int computeOffset() {
		// Integer interpolation that multiplies before dividing; with start 0, end 200, duration
		// 10000 and displayed 2500 it gives 200*7500/10000 = 150. A zero duration returns
		// endOffset and avoids the division.
		WorldEffect model = (WorldEffect) getHandle();
		if (durationTime == 0) {
			return model.endOffset;
		}
		return model.startOffset + (model.endOffset - model.startOffset)
				* (durationTime - displayTime) / durationTime;
	}

	/**
	 * Clamps a sprite's row to its clip rectangle and the area, shifting its
	 * source region and keeping it below {@code minY}.
	 */
	private void clipSpriteToRect(RenderLayer sprite, Bounds bounds, int rowY, int shiftX, int shiftY, int minY) {
		// The row spans rowY to rowY + pageHeight and is first cut to the clip's vertical range
		// and the area's bottom. The target rectangle and the source region are then trimmed
		// together, so cutting one edge moves the matching edge of the other. For example, with
		// bounds y 100 and height 50, rowY 90, pageHeight 40 and shiftY 10, the row becomes
		// 100..130, the -10 source start moves the top to 110, and 20 pixels from source 0..20 are
		// drawn.
		WorldEffect model = (WorldEffect) getHandle();
		int rowBottom = rowY + model.pageHeight;
		if (rowY < bounds.y) rowY = bounds.y;
		if (rowBottom > model.originY + model.height) rowBottom = model.originY + model.height;
		if (rowBottom > bounds.y + bounds.height) rowBottom = bounds.y + bounds.height;
		if (rowY >= rowBottom) {
			sprite.setEnabled(false);
			return;
		}
		int srcX = bounds.x, dstY = rowY, srcEndX = bounds.x + bounds.width, dstEndY = rowBottom;
		// x0..x1 and y0..y1 are source coordinates inside the clip, moved back by the shifts.
		int x0 = -shiftX, y0 = rowY - bounds.y - shiftY, x1 = bounds.width - shiftX, y1 = rowBottom - bounds.y - shiftY;
		if (x0 < 0) { srcX += -x0; x0 = 0; }
		if (x1 > bounds.width) { srcEndX += bounds.width - x1; x1 = bounds.width; }
		if (y0 < 0) { dstY += -y0; y0 = 0; }
		if (y1 > bounds.height) { dstEndY += bounds.height - y1; y1 = bounds.height; }
		// minY hides whatever lies above it and advances the source top by the same amount, so the
		// content does not stretch.
		if (dstY < minY) { y0 += minY - dstY; dstY = minY; }
		// Any empty extent hides the sprite instead of handing a zero or negative size to the
		// renderer.
		if (x0 >= x1 || y0 >= y1 || srcX >= srcEndX || dstY >= dstEndY) { sprite.setEnabled(false); return; }
		// setSize receives the top-left corner, setPosition the width and height, and setBounds
		// the source region.
		sprite.setSize(srcX, dstY);
		sprite.setPosition(srcEndX - srcX, dstEndY - dstY);
		sprite.setBounds(x0, y0, x1 - x0, y1 - y0);
		sprite.setEnabled(true);
	}

	/**
	 * Cuts the row vertically like clipSpriteToRect, then intersects it with the area moved by
	 * offsetX and offsetY; the source region is that intersection measured from the clip's origin.
	 */
	private void clipSpriteToBounds(RenderLayer sprite, Bounds bounds, int rowY, int offsetX, int offsetY) {
		WorldEffect model = (WorldEffect) getHandle();
		int rowBottom = rowY + model.pageHeight;
		if (rowY < bounds.y) rowY = bounds.y;
		if (rowBottom > model.originY + model.height) rowBottom = model.originY + model.height;
		if (rowBottom > bounds.y + bounds.height) rowBottom = bounds.y + bounds.height;
		if (rowY >= rowBottom) {
			sprite.setEnabled(false);
			return;
		}
		int srcX = bounds.x, dstY = rowY, srcRight = bounds.x + bounds.width, dstBottom = rowBottom;
		int areaLeft = model.originX + offsetX;
		int areaTop = model.originY + offsetY;
		int areaRight = areaLeft + model.width;
		int areaBottom = areaTop + model.height;
		if (srcX < areaLeft) srcX = areaLeft;
		if (srcRight > areaRight) srcRight = areaRight;
		if (dstY < areaTop) dstY = areaTop;
		if (dstBottom > areaBottom) dstBottom = areaBottom;
		if (srcX >= srcRight || dstY >= dstBottom) { sprite.setEnabled(false); return; }
		sprite.setSize(srcX, dstY);
		sprite.setPosition(srcRight - srcX, dstBottom - dstY);
		sprite.setBounds(srcX - bounds.x, dstY - bounds.y, srcRight - srcX, dstBottom - dstY);
		sprite.setEnabled(true);
	}

	/**
	 * Re-clips every overlay sprite row by row for the current offset.
	 */
	private void layoutItems() {
		// Runs only when the layout is marked dirty, building the overlays first if needed, and
		// re-clips every row for the current offset.
		if (!layoutDirty) {
			return;
		}
		layoutDirty = false;
		if (!overlaysBuilt) {
			buildOverlays();
			if (!overlaysBuilt) {
				return;
			}
		}
		WorldEffect model = (WorldEffect) getHandle();
		int zero = 0;
		int shift = computeOffset(), topOffset = 0, topCells = 0, bottomOffset = 0, bottomCells = 0, index, rowY;
		// The offset is rounded down to whole cells; shift 150 with topCellSize 40 gives 3 cells
		// and a topOffset of 120. The cell count goes in as the horizontal shift and the rounded
		// offset as the vertical one.
		if (model.topCellSize > 0) { topCells = shift / model.topCellSize; topOffset = topCells * model.topCellSize; }
		if (model.bottomCellSize > 0) { bottomCells = shift / model.bottomCellSize; bottomOffset = bottomCells * model.bottomCellSize; }
		index = 0; rowY = model.originY;
		// Rows start at originY and step by pageHeight while below the area bottom; with height
		// 100 and pageHeight 40 rows start at 0, 40 and 80. The do-while lays out at least one
		// row.
		do {
			// Each list is checked against its size because tracks left null during build leave
			// that list empty.
			if (index < leftOverlays.size()) {
				RenderLayer sprite = (RenderLayer) leftOverlays.get(index);
				if (sprite != null) clipSpriteToRect(sprite, leftClip, rowY, topCells, topOffset, model.originY + shift + model.topSlideY);
			}
			if (index < rightOverlays.size()) {
				RenderLayer sprite = (RenderLayer) rightOverlays.get(index);
				if (sprite != null) clipSpriteToRect(sprite, rightClip, rowY, -bottomCells, bottomOffset, model.originY + shift + model.bottomSlideY);
			}
			if (index < topOverlays.size()) {
				RenderLayer sprite = (RenderLayer) topOverlays.get(index);
				if (sprite != null) clipSpriteToBounds(sprite, topClip, rowY, zero, shift);
			}
			if (index < bottomOverlays.size()) {
				RenderLayer sprite = (RenderLayer) bottomOverlays.get(index);
				if (sprite != null) clipSpriteToBounds(sprite, bottomClip, rowY, zero, shift);
			}
			if (index < frameSprites.size()) {
				RenderLayer sprite = (RenderLayer) frameSprites.get(index);
				if (sprite != null) clipSpriteToRect(sprite, frameClip, rowY, zero, shift, model.originY + shift);
			}
			index++; rowY += model.pageHeight;
		} while (rowY < model.originY + model.height);
		// The counter sprite moves down with the same offset as the strips.
		if (counterSprite != null) {
			counterSprite.setSize(model.originX + model.counterOffsetX, model.originY + model.counterOffsetY + shift);
		}
	}

	/**
	 * Resolves one sprite per row for each configured track and also the badge and counter
	 * sprites.
	 */
	private void buildOverlays() {
		if (overlaysBuilt) {
			return;
		}
		WorldEffect model = (WorldEffect) getHandle();
		// A positive pageHeight keeps the row loop advancing; if any check fails overlaysBuilt
		// stays false and layoutItems tries again the next time the layout is marked dirty.
		if (model.width != 0 && model.height != 0
				&& model.pageHeight > 0
				&& model.startOffset < model.endOffset) {
			int index = 0, rowY = model.originY;
			do {
				if (model.topTrack != null) {
					RenderLayer sprite = ownerScene.resolveOverlay(model.topTrack);
					if (sprite == null) {
						throw new RuntimeException(new StringBuffer(decodeText(""))
								.append(model.topTrack).toString());
					}
					// The first row fixes the clip rectangle at the configured offset, sized from
					// the sprite's getX and getY.
					if (index == 0) {
						leftClip.set(model.originX + model.topOffsetX, model.originY + model.topOffsetY, sprite.getX(), sprite.getY());
					}
					// Rows are clipped here with no shift; layoutItems re-clips them with the real
					// offset.
					clipSpriteToRect(sprite, leftClip, rowY, 0, 0, model.originY);
					leftOverlays.set(index, sprite);
				}
				if (model.bottomTrack != null) {
					RenderLayer sprite = ownerScene.resolveOverlay(model.bottomTrack);
					if (sprite == null) {
						throw new RuntimeException(new StringBuffer(decodeText(""))
								.append(model.bottomTrack).toString());
					}
					if (index == 0) {
						rightClip.set(model.originX + model.bottomOffsetX, model.originY + model.bottomOffsetY, sprite.getX(), sprite.getY());
					}
					clipSpriteToRect(sprite, rightClip, rowY, 0, 0, model.originY);
					rightOverlays.set(index, sprite);
				}
				if (model.leftTrack != null) {
					RenderLayer sprite = ownerScene.resolveOverlay(model.leftTrack);
					if (sprite == null) {
						throw new RuntimeException(new StringBuffer(decodeText(""))
								.append(model.leftTrack).toString());
					}
					if (index == 0) {
						topClip.set(model.originX + model.leftOffsetX, model.originY + model.leftOffsetY, sprite.getX(), sprite.getY());
					}
					clipSpriteToBounds(sprite, topClip, rowY, 0, 0);
					topOverlays.set(index, sprite);
				}
				if (model.rightTrack != null) {
					RenderLayer sprite = ownerScene.resolveOverlay(model.rightTrack);
					if (sprite == null) {
						throw new RuntimeException(new StringBuffer(decodeText(""))
								.append(model.rightTrack).toString());
					}
					if (index == 0) {
						bottomClip.set(model.originX + model.rightOffsetX, model.originY + model.rightOffsetY, sprite.getX(), sprite.getY());
					}
					clipSpriteToBounds(sprite, bottomClip, rowY, 0, 0);
					bottomOverlays.set(index, sprite);
				}
				if (model.frameTrack != null) {
					RenderLayer sprite = ownerScene.resolveOverlay(model.frameTrack);
					if (sprite == null) {
						throw new RuntimeException(new StringBuffer(decodeText(""))
								.append(model.frameTrack).toString());
					}
					if (index == 0) {
						frameClip.set(model.originX + model.frameOffsetX, model.originY + model.frameOffsetY, sprite.getX(), sprite.getY());
					}
					clipSpriteToRect(sprite, frameClip, rowY, 0, 0, model.originY);
					frameSprites.set(index, sprite);
				}
				index++;
				rowY += model.pageHeight;
			} while (rowY < model.originY + model.height);
			if (model.frontTrack != null) {
				badgeSprite = ownerScene.resolveOverlay(model.frontTrack);
				if (badgeSprite == null) {
					throw new RuntimeException(new StringBuffer(decodeText(""))
							.append(model.frontTrack).toString());
				}
				badgeSprite.setSize(model.originX + model.badgeOffsetX, model.originY + model.badgeOffsetY);
				badgeSprite.setEnabled(true);
			}
			if (model.overlayTrack != null) {
				counterSprite = ownerScene.resolveOverlay(model.overlayTrack);
				if (counterSprite == null) {
					throw new RuntimeException(new StringBuffer(decodeText(""))
							.append(model.overlayTrack).toString());
				}
				counterSprite.setSize(model.originX + model.counterOffsetX, model.originY + model.counterOffsetY);
				counterSprite.setEnabled(true);
			}
			overlaysBuilt = true;
			// Marks the layout again so the next lateUpdate lays out once more with the current
			// offset.
			markLayoutDirty();
			return;
		}
	}

	/**
	 * Returns every overlay sprite to the scene and empties the lists; the five Bounds objects are
	 * kept and set again on the next build.
	 */
	private void clearOverlays() {
		if (!overlaysBuilt) {
			return;
		}
		overlaysBuilt = false;
		Poolable leftIter = leftOverlays.iterator();
		while (leftIter.isInUse()) {
			ownerScene.releaseOverlay( (RenderLayer) leftIter.getValue());
		}
		leftIter.delete();
		leftOverlays.clear();
		leftOverlays.setSize(0);
		Poolable rightIter = rightOverlays.iterator();
		while (rightIter.isInUse()) {
			ownerScene.releaseOverlay( (RenderLayer) rightIter.getValue());
		}
		rightIter.delete();
		rightOverlays.clear();
		rightOverlays.setSize(0);
		Poolable topIter = topOverlays.iterator();
		while (topIter.isInUse()) {
			ownerScene.releaseOverlay( (RenderLayer) topIter.getValue());
		}
		topIter.delete();
		topOverlays.clear();
		topOverlays.setSize(0);
		Poolable bottomIter = bottomOverlays.iterator();
		while (bottomIter.isInUse()) {
			ownerScene.releaseOverlay( (RenderLayer) bottomIter.getValue());
		}
		bottomIter.delete();
		bottomOverlays.clear();
		bottomOverlays.setSize(0);
		if (badgeSprite != null) {
			ownerScene.releaseOverlay(badgeSprite);
			badgeSprite = null;
		}
		Poolable frameIter = frameSprites.iterator();
		while (frameIter.isInUse()) {
			ownerScene.releaseOverlay( (RenderLayer) frameIter.getValue());
		}
		frameIter.delete();
		frameSprites.clear();
		frameSprites.setSize(0);
		if (counterSprite != null) {
			ownerScene.releaseOverlay(counterSprite);
			counterSprite = null;
		}
	}

	/**
	 * Advances the looping counter sprite's frame, wrapping around its
	 * frame count at the configured step.
	 */
	private void advanceFrame(int delta) {
		// Ticks accumulate even when counterStep is zero, which only skips the division. For
		// example, 950 ticks with step 100 over 4 frames gives frame 9 % 4 = 1.
		if (counterSprite == null) {
			return;
		}
		if (counterSprite.getFrameCount() <= 0) {
			return;
		}
		spinTicks += delta;
		WorldEffect model = (WorldEffect) getHandle();
		if (model.counterStep == 0) {
			return;
		}
		counterSprite.setFrame(spinTicks / model.counterStep
				% counterSprite.getFrameCount());
	}

	/**
	 * Current frame index of the looping counter sprite, or {@code -1} if
	 * it doesn't have one.
	 */
	private int currentFrame() {
		// STATE_SLIDE_ACTIVE polls this value to wait for frame 9 before it starts swinging.
		if (counterSprite == null) {
			return -1;
		}
		if (counterSprite.getFrameCount() <= 0) {
			return -1;
		}
		return counterSprite.getFrame();
	}

	/**
	 * Spawns particles on a randomized timer from one of up to three tracks,
	 * tried from a random start, then moves them upward with a random
	 * sideways drift and removes them once they rise above the floor line.
	 */
	private void updateParticles(int delta) {
		// A large delta can spawn several particles in one call because the timer is refilled in a
		// loop.
		spawnTimer -= delta;
		WorldEffect model = (WorldEffect) getHandle();
		while (spawnTimer <= 0) {
			int interval;
			if (getController().isActive()) {
				interval = model.activeSpawnInterval;
			} else {
				interval = model.idleSpawnInterval;
			}
			// A non-positive interval stops spawning for this call and leaves the timer at or
			// below zero.
			if (interval <= 0) {
				break;
			}
			// The refill is ownerScene.getTimeOf(interval) plus half the interval; it happens
			// before any track is chosen, so the loop still progresses when no track exists.
			spawnTimer += ownerScene.getTimeOf(interval) + interval / 2;
			TaskRequest request = null;
			int speed = 0;
			// The three tracks are tried in turn from a start taken from getTimeOf(3); a start of
			// 2 tries halo, then underlay, then glow, and the first non-null one is used.
			int start = ownerScene.getTimeOf(3);
			for (int attempt = 0; attempt < 3; attempt++) {
				switch ((attempt + start) % 3) {
				case 0:
					request = model.underlayTrack;
					speed = model.underlaySpeed;
					break;
				case 1:
					request = model.glowTrack;
					speed = model.glowSpeed;
					break;
				case 2:
					request = model.haloTrack;
					speed = model.haloSpeed;
					break;
				default:
				}
				if (request != null) {
					break;
				}
			}
			if (request == null) {
				continue;
			}
			Overlay overlay = Overlay.obtain(ownerScene);
			overlay.sprite = ownerScene.resolveOverlay(request);
			if (overlay.sprite == null) {
				throw new RuntimeException(new StringBuffer(decodeText(""))
						.append(request).toString());
			}
			overlay.sprite.setEnabled(true);
			// Spawns centred across the area, with its bottom one pixel above the area's bottom
			// edge.
			overlay.sheet.set(model.originX
							  + (model.width - overlay.sprite.getX()) / 2,
					model.originY + model.height
							- overlay.sprite.getY() - 1);
			// Negative y speed moves the particle up; speed 80 with getTime() at 0.5 gives -(80 +
			// 20*0.5) = -90 pixels per second, because dt below is in seconds.
			overlay.meta.set(0.0F, -(speed + speed / 4 * ownerScene.getTime()));
			particles.add(overlay);
		}
		// The removal line moves with the same offset as the strips.
		float floorY = model.originY + computeOffset() + model.particleFloor;
		float dt = delta / 1000.0F;
		Poolable iter = particles.iterator();
		while (iter.isInUse()) {
			Overlay overlay = (Overlay) iter.getValue();
			// The drift limit is a quarter of the rise speed, so a particle rising at 90 can drift
			// at most 22.5 either way; each step nudges the horizontal speed by up to a fifth of
			// that limit.
			float drag = -overlay.meta.y / 4.0F;
			overlay.meta.x += (2.0F * ownerScene.getTime() - 1.0F) * drag / 5.0F;
			if (overlay.meta.x < -drag) {
				overlay.meta.x = -drag;
			} else if (overlay.meta.x > drag) {
				overlay.meta.x = drag;
			}
			// A pooled vector holds speed times dt plus position, then is copied back and
			// returned.
			MutableVector2 move = MutableVector2.obtain();
			move.copyFrom(overlay.meta);
			move.scale(dt);
			move.add(overlay.sheet);
			overlay.sheet.copyFrom(move);
			move.delete();
			// A particle that rises past floorY calls the iterator's reset, and its overlay is
			// deleted.
			if (overlay.sheet.y < floorY) {
				iter.reset();
				overlay.delete();
				continue;
			}
			// Hitting either 15-pixel side margin pins the particle there and stops its sideways
			// drift.
			float minX = model.originX + 15;
			if (overlay.sheet.x < minX) {
				overlay.sheet.x = minX;
				overlay.meta.x = 0.0F;
			}
			float maxX = model.originX + model.width
					- overlay.sprite.getX() - 15;
			if (overlay.sheet.x > maxX) {
				overlay.sheet.x = maxX;
				overlay.meta.x = 0.0F;
			}
			overlay.sprite.setSize((int) overlay.sheet.x,
					(int) overlay.sheet.y);
			// 0.5 at the floor line, growing by 0.5 per area height below it; the negated value
			// minus 100 is passed to setScale.
			float alphaScale = (overlay.sheet.y - floorY) / model.height
					* 0.5F + 0.5F;
			overlay.sprite.setScale(-100.0F - alphaScale, 1.0F);
		}
		iter.delete();
	}

	/**
	 * Deletes every remaining particle overlay and returns the iterator, leaving the list for
	 * recycle to delete.
	 */
	private void clearParticles() {
		Poolable iter = particles.iterator();
		while (iter.isInUse()) {
			Overlay overlay = (Overlay) iter.getValue();
			iter.reset();
			overlay.delete();
		}
		iter.delete();
	}

	// === Hint / overlay lifecycle =============================================

	private void startHint() {
		// The hint sprite is resolved once from flareTrack; without that track nothing changes.
		// setState ignores a repeat of the current state, so calling this during STATE_SLIDE_START
		// does not restart the swing.
		WorldEffect model = (WorldEffect) getHandle();
		if (!hintReady) {
			if (model.flareTrack == null) {
				return;
			}
			hintSprite = ownerScene
					.resolveOverlay(model.flareTrack);
			if (hintSprite == null) {
				throw new RuntimeException(new StringBuffer(decodeText(""))
						.append(model.flareTrack).toString());
			}
			hintHeight = hintSprite.getY();
			hintReady = true;
		}
		hintSprite.setEnabled(false);
		setState(STATE_SLIDE_START);
		updateHint();
	}

	/**
	 * Releases the hint sprite, both spawners and the marker overlay; state is left as it is.
	 */
	private void stopHint() {
		if (!hintReady) {
			return;
		}
		hintReady = false;
		if (hintSprite != null) {
			ownerScene.releaseOverlay(hintSprite);
			hintSprite = null;
		}
		stopHintAnimation();
		if (hintAnimation != null) {
			ownerScene.deleteSprite((Sprite) hintAnimation);
			hintAnimation = null;
		}
		if (hintOverlay != null) {
			ownerScene.releaseOverlay(hintOverlay);
			hintOverlay = null;
		}
		if (overlayAnimation != null) {
			ownerScene.deleteSprite((Sprite) overlayAnimation);
			overlayAnimation = null;
		}
	}

	/**
	 * Pushes the state fields to the hint sprite and the marker overlay each lateUpdate.
	 */
	private void updateHint() {
		if (hintReady && hintSprite != null) {
			if (state == STATE_NONE) {
				hintSprite.setEnabled(false);
				if (hintOverlay != null) {
					hintOverlay.setEnabled(false);
				}
			} else {
				WorldEffect model = (WorldEffect) getHandle();
				if (scrollTarget < 0.0F) {
					// Clip mode: for example hintOffset 20, offsetX 30, hintLimit 120 and
					// hintHeight 60 give a top of areaTop+50 and a bottom capped from +120 to
					// +110, so 60 pixels show.
					int areaTop = model.originY + computeOffset();
					int hintTop = areaTop + model.hintOffset
							+ MathUtils.round(offsetX);
					int hintBottom = areaTop + model.hintLimit;
					if (hintBottom <= hintTop) {
						hintSprite.setEnabled(false);
						if (hintOverlay != null) {
							hintOverlay.setEnabled(false);
						}
						return;
					}
					if (hintBottom >= hintTop + hintHeight) {
						hintBottom = hintTop + hintHeight;
					}
					hintSprite.setSize(model.originX
									+ model.hintOffsetX, hintTop);
					int width = hintSprite.getX();
					int visibleHeight = hintBottom - hintTop;
					hintSprite.setPosition(width, visibleHeight);
					hintSprite.setBounds(0, 0, width, visibleHeight);
				} else {
					hintSprite.setFrame((int) scrollTarget);
				}
				// Full alpha resets the scale; during a fade the alpha and its complement go to
				// setScale.
				if (fadeAlpha == 1.0F) {
					hintSprite.resetScale();
				} else {
					hintSprite
							.setScale(fadeAlpha, 1.0F - fadeAlpha);
				}
				hintSprite.setEnabled(true);
				if (hintOverlay != null) {
					boolean markerVisible = false;
					// The marker is visible only in STATE_BONUS_SHOW and only while a current item
					// exists; otherwise it is hidden.
					if (state == STATE_BONUS_SHOW) {
						RenderLayer item = currentItem();
						if (item != null) {
							float startX = hintSprite.getWidth()
									+ model.markerOffsetX;
							float startY = hintSprite.getHeight()
									+ model.markerOffsetY;
							float endX = item.getWidth()
									+ item.getX()
									/ 2 - hintOverlay.getX()
									/ 2 - 20;
							float endY = item.getHeight()
									+ item.getY()
									/ 2 - hintOverlay.getY()
									/ 2 + 10;
							// Eased progress runs from 0 at pulse 0 to about 0.971 at pulse 1,
							// since cos(2.8) is about -0.942. The sine lift raises the midpoint of
							// the path by up to 100 pixels.
							float progress = 1.0F - ((float) Math
									.cos(2.8 * pulse) + 1.0F)
									/ 2.0F;
							float lift = (float) Math.sin(Math.PI
									* progress);
							hintOverlay
									.setSize((int) (startX + (endX - startX)
											* progress), (int) (startY + (endY - startY)
											* progress - lift * 100.0F));
							markerVisible = true;
						}
					}
					hintOverlay.setEnabled(markerVisible);
				}
			}
		}
	}

	// === Public control ======================================================

	/**
	 * Starts the hint sequence.
	 */
	public void beginTransition() {
		// Goes straight to STATE_HINT_SHOW without passing through STATE_HINT_START.
		setState(STATE_HINT_SHOW);
	}

	public void onReset() {
	}

	/**
	 * True once the hint sequence has started.
	 */
	public boolean isTransitioning() {
		// Stays true through the fade states and STATE_FINISHED, and turns false again when the
		// state returns to STATE_NONE.
		return state >= STATE_HINT_START;
	}

	/**
	 * Fades the hint out.
	 */
	public void finish() {
		// STATE_FINISHED fades the hint over 1250 ms, then drops to STATE_NONE.
		setState(STATE_FINISHED);
	}

	/**
	 * True while the hint is fading out.
	 */
	public boolean isBonusEnded() {
		return state >= STATE_BONUS_END;
	}

	// === Spawner control =====================================================

	private void startHintAnimation() {
		// The spark spawner is created lazily only when the controller is ready and sparkTrack is
		// set, with this as owner so that onSpriteRemoved can clear the field; it is activated on
		// every call.
		if (hintAnimation == null) {
			if (!getController().isReady()) {
				return;
			}
			WorldEffect model = (WorldEffect) getHandle();
			if (model.sparkTrack == null) {
				return;
			}
			hintAnimation = (Spawner) ownerScene
					.attachSprite(model.sparkTrack, this);
			if (hintAnimation == null) {
				return;
			}
		}
		hintAnimation.activate();
	}

	/**
	 * Finishes the spawner but keeps the reference so that it can be reactivated; stopHint deletes
	 * it.
	 */
	private void stopHintAnimation() {
		if (hintAnimation != null) {
			hintAnimation.finish();
		}
	}

	/**
	 * Places a spawned sprite at the hint sprite's getWidth and getHeight less the inset, plus
	 * getTimeOf of its getX plus twice the inset, on both axes.
	 */
	public void drawHintLayer(ScalingSprite sprite, int inset) {
		if (hintAnimation == null) {
			return;
		}
		if (hintReady && hintSprite != null) {
			sprite.placeAt(
					hintSprite.getWidth()
					- inset
					+ ownerScene.getTimeOf(hintSprite.getX()
									   + inset * 2),
					hintSprite.getHeight()
					- inset
					+ ownerScene.getTimeOf(hintSprite.getX()
									   + inset * 2));
			return;
		}
	}

	/**
	 * Same lazy pattern as the spark spawner, using smokeTrack.
	 */
	private void startOverlayAnimation() {
		if (overlayAnimation == null) {
			if (!getController().isReady()) {
				return;
			}
			WorldEffect model = (WorldEffect) getHandle();
			if (model.smokeTrack == null) {
				return;
			}
			overlayAnimation = (Spawner) ownerScene
					.attachSprite(model.smokeTrack, this);
			if (overlayAnimation == null) {
				return;
			}
		}
		overlayAnimation.activate();
	}

	private void stopOverlayAnimation() {
		if (overlayAnimation != null) {
			overlayAnimation.finish();
		}
	}

	/**
	 * Same placement as drawHintLayer, but relative to the marker overlay.
	 */
	public void drawOverlayLayer(ScalingSprite sprite, int inset) {
		if (overlayAnimation == null) {
			return;
		}
		if (hintReady && hintOverlay != null) {
			sprite.placeAt(hintOverlay.getWidth()
						   - inset
						   + ownerScene.getTimeOf(hintOverlay.getX()
											  + inset * 2),
					hintOverlay.getHeight()
					- inset
					+ ownerScene.getTimeOf(hintOverlay.getX()
									   + inset * 2));
			return;
		}
	}

	// === State machine =======================================================

	/**
	 * Switches the hint sequence to a new state and sets up that state's
	 * starting values.
	 */
	private void setState(int newState) {
		// Every transition zeroes stateTime, angle and the swing values, sets scrollTarget to -1
		// (clip mode) and sets fadeAlpha to 1 before the per-state setup.
		if (newState == state) {
			return;
		}
		state = newState;
		WorldEffect model = (WorldEffect) getHandle();
		stateTime = 0;
		float previousScroll = scrollTarget;
		angle = 0.0F;
		swingRange = 0.0F;
		swingCenter = 0.0F;
		scrollTarget = -1.0F;
		fadeAlpha = 1.0F;
		switch (state) {
		case STATE_SLIDE_START:
			// This start offset puts the hint's top exactly at hintLimit, so updateHint hides it
			// until the swing brings it up.
			offsetX = model.hintLimit - model.hintOffset;
			swingRange = offsetX - model.swingMin;
			swingCenter = model.swingMin;
			break;

		case STATE_SLIDE_ACTIVE:
			offsetX = model.swingMin;
			// -1 marks the swing as waiting; updateState starts it at counter frame 9.
			angle = -1.0F;
			swingRange = model.swingMax - model.swingMin;
			swingCenter = (model.swingMin + model.swingMax) / 2;
			break;

		case STATE_HINT_SHOW:
			startHintAnimation();
			startSlide();
			// Target offset where the hint's bottom sits exactly at hintLimit, so the whole sprite
			// shows; the range is measured from wherever the previous state left offsetX.
			swingCenter = model.hintLimit - model.hintOffset
						  - hintHeight;
			swingRange = swingCenter - offsetX;
			break;

		case STATE_HINT_HOLD:
			scrollTarget = 0.0F;
			break;

		case STATE_HINT_FADE:
			scrollTarget = hintSprite.getFrameCount() - 2;
			break;

		case STATE_BONUS_SHOW:
			stopHintAnimation();
			// Without a dust track or hint sprite there is no marker, so the sequence goes
			// straight on to STATE_BONUS_HOLD.
			if (model.dustTrack == null || hintSprite == null) {
				setState(STATE_BONUS_HOLD);
				return;
			}
			if (hintOverlay == null) {
				hintOverlay = ownerScene
						.resolveOverlay(model.dustTrack);
			}
			hintOverlay.setEnabled(false);
			pulse = 0.0F;
			startOverlayAnimation();
			scrollTarget = hintSprite.getFrameCount() - 1;
			break;

		case STATE_BONUS_HOLD:
			stopHintAnimation();
			stopOverlayAnimation();
			endSlide();
			// Moves the reveal forward one row, which requests a refresh so that the next item
			// appears.
			int row = getRow();
			if (row < getRowCount()) {
				setPosition(getPage(), row + 1);
			}
			if (hintOverlay != null) {
				ownerScene.releaseOverlay(hintOverlay);
				hintOverlay = null;
			}
			scrollTarget = hintSprite.getFrameCount() - 1;
			break;

		case STATE_BONUS_END:
			scrollTarget = hintSprite.getFrameCount() - 1;
			break;

		default:
			break;
		}
	}

	/**
	 * Advances the active state by elapsed time; nothing runs until the hint sprite exists.
	 */
	private void updateState(int delta) {
		if (hintReady && hintSprite != null) {
			WorldEffect model = (WorldEffect) getHandle();
			stateTime += delta;
			switch (state) {
			case STATE_SLIDE_START:
				// 90 degrees per second lowers offsetX from swingCenter + swingRange to
				// swingCenter over 2 seconds; at 90 degrees it is halfway.
				angle += 90.0F * (delta / 1000.0F);
				if (angle >= 180.0F) {
					setState(STATE_SLIDE_ACTIVE);
					break;
				}
				offsetX = swingCenter + swingRange
						* (((float) Math.cos(Angle.toRadians(angle))
								+ 1.0F) / 2.0F);
				break;

			case STATE_SLIDE_ACTIVE:
				float angleValue;
				// While waiting, offsetX stays near swingMin; once the counter reaches frame 9, or
				// there is no counter, it swings between swingMin and swingMax once per 1600 ms.
				if (angle < 0.0F) {
					int frame = currentFrame();
					if (frame < 0 || frame == 9) {
						angle = 0.0F;
					}
					angleValue = 0.0F;
				} else {
					angle += 360.0F * (delta / 1600.0F);
					angleValue = angle;
				}
				offsetX = swingCenter - swingRange * (float) Math
						.cos(Angle.toRadians(angle)) / 2.0F;
				break;

			case STATE_HINT_START:
				setState(STATE_HINT_SHOW);
				break;

			case STATE_HINT_SHOW:
				// Over one second offsetX eases from its start to swingCenter, then the frames
				// start playing.
				angle += 180.0F * (delta / 1000.0F);
				if (angle < 180.0F) {
					offsetX = swingCenter - swingRange
							* (((float) Math
									.cos(Angle.toRadians(angle))
									+ 1.0F) / 2.0F);
				} else {
					offsetX = swingCenter;
					setState(STATE_HINT_HOLD);
				}
				break;

			case STATE_HINT_HOLD:
				// Frames advance at 10 per second; with 12 frames the state moves on to fade after
				// about one second.
				scrollTarget += delta / 100.0F;
				if (scrollTarget >= hintSprite.getFrameCount()
									- 2) {
					setState(STATE_HINT_FADE);
					return;
				}
				break;

			case STATE_HINT_FADE:
				if (stateTime >= 1500) {
					setState(STATE_BONUS_SHOW);
				}
				break;

			// Holds for 1300 ms; pulse ramps to 1 over the first 1000 ms, then stays there.
			case STATE_BONUS_SHOW:
				if (stateTime >= 1300) {
					setState(STATE_BONUS_HOLD);
					return;
				}
				pulse = stateTime / 1000.0F;
				if (pulse > 1.0F) {
					pulse = 1.0F;
				}
				break;

			case STATE_BONUS_HOLD:
				if (stateTime >= 250) {
					setState(STATE_BONUS_END);
				}
				break;

			case STATE_BONUS_END:
			case STATE_FINISHED:
				int fadeTime = 1250;
				// Linear fade; at 500 ms fadeAlpha is 0.6, and at 1250 ms the state returns to
				// STATE_NONE, which hides the hint.
				fadeAlpha = 1.0F - (float) stateTime / fadeTime;
				if (stateTime >= fadeTime) {
					setState(STATE_NONE);
				}
				break;

			default:
				break;
			}
			return;
		}
	}

	/**
	 * Looks up the player for the duplicated timeline on each step, and stops the slide when the
	 * player is gone.
	 */
	private void updateSlide(int delta) {
		if (slideTimeline == null) {
			return;
		}
		EffectPlayer player = getController()
				.getPlayer(slideTimeline);
		if (player == null) {
			stopSlide();
			return;
		}
		WorldEffect model = (WorldEffect) getHandle();
		switch (slidePhase) {
		case PHASE_ACTIVE:
			float progress = 1.0F;
			slideTicks += delta;
			// A fadeInTime of 400 with 100 ticks gives alpha 0.25; once it is reached the phase
			// pauses with alpha 1, and a zero fadeInTime goes there at once without dividing.
			if (slideTicks >= model.fadeInTime) {
				slidePhase = PHASE_PAUSED;
			} else {
				progress = (float) slideTicks / model.fadeInTime;
				if (progress > 1.0F) {
					progress = 1.0F;
				}
			}
			player.setAlpha(progress);
			break;

		case PHASE_DONE:
			float base = 0.0F;
			slideTicks += delta;
			// Fade-out ends by stopping the slide, which stops the player and deletes the timeline
			// copy.
			if (slideTicks >= model.fadeOutTime) {
				stopSlide();
				return;
			}
			float alpha = 1.0F - (float) slideTicks
					/ model.fadeOutTime;
			if (alpha < 0.0F) {
				alpha = 0.0F;
			}
			player.setAlpha(alpha);
			break;

		default:
			break;
		}
	}

	// === Progress timeline (public API) =====================================

	public void clearAll() {
		// Duration is in seconds, so this sets 1,000,000 ms and jumps the target to its end; the
		// displayed time then equals the duration and computeOffset returns startOffset.
		setPosition(0, 0);
		setDuration(1000);
		jumpTo(1000);
	}

	/**
	 * Snaps the reveal position back to the first page and row and animates
	 * the timeline back to zero.
	 */
	public void resetPosition() {
		setPosition(0, 0);
		animateTo(0);
	}

	/**
	 * The refresh runs immediately so that the items match the position before the hint starts.
	 */
	public void restart() {
		animateTo(0);
		requestRefresh();
		refresh();
		startHint();
	}

	/**
	 * The upper clamp allows the count itself, meaning all shown; page 7 with 5 pages becomes 5. A
	 * refresh is requested only when something changes.
	 */
	public void setPosition(int page, int row) {
		if (page < 0) {
			page = 0;
		} else if (page >= getPageCount()) {
			page = getPageCount();
		}
		if (row < 0) {
			row = 0;
		} else if (row >= getRowCount()) {
			row = getRowCount();
		}
		if (pageIndex != page || pageRow != row) {
			pageIndex = page;
			pageRow = row;
			requestRefresh();
		}
	}

	public int getPage() {
		return pageIndex;
	}

	public int getPageCount() {
		return ((WorldEffect) getHandle()).pageCount;
	}

	public int getRow() {
		return pageRow;
	}

	public int getRowCount() {
		return ((WorldEffect) getHandle()).rowCount;
	}

	public void setDuration(int seconds) {
		if (seconds < 0) {
			throw new RuntimeException(new StringBuffer()
					.append(decodeText(""))
					.append(seconds).append("").toString());
		}
		// Each time value is clamped down so nothing lies past the new duration.
		int millis = seconds * 1000;
		if (durationTime != millis) {
			durationTime = millis;
			if (targetTime > durationTime) {
				targetTime = durationTime;
			}
			if (displayTime > durationTime) {
				displayTime = durationTime;
			}
			if (physicsTime > durationTime) {
				physicsTime = durationTime;
			}
			markLayoutDirty();
		}
	}

	public int getDuration() {
		return durationTime / 1000;
	}

	/**
	 * Converts to milliseconds and clamps to the duration; only the ease factor depends on snap.
	 */
	private void setTargetTime(int seconds, boolean snap) {
		if (seconds < 0) {
			throw new RuntimeException(new StringBuffer()
					.append(decodeText(""))
					.append(seconds).append("").toString());
		}
		int millis = seconds * 1000;
		if (millis > durationTime) {
			millis = durationTime;
		}
		if (targetTime != millis) {
			targetTime = millis;
		}
		WorldEffect model = (WorldEffect) getHandle();
		easeRate = snap ? model.scaleY : model.scaleX;
	}

	public void seekTo(int seconds) {
		setTargetTime(seconds, false);
	}

	/**
	 * Skips easing: the display and physics positions jump to the target and the velocity is
	 * cleared.
	 */
	public void jumpTo(int seconds) {
		setTargetTime(seconds, false);
		displayTime = targetTime;
		physicsTime = targetTime;
		velocity = 0.0;
		markLayoutDirty();
	}

	public void animateTo(int seconds) {
		setTargetTime(seconds, true);
	}

	/**
	 * Adds whole seconds to the target time, not to the displayed time; negative steps throw.
	 */
	public void advanceBy(int delta) {
		if (delta < 0) {
			throw new RuntimeException(new StringBuffer()
					.append(decodeText(""))
					.append(delta).append("").toString());
		}
		seekTo(getTime() + delta);
	}

	public int getTime() {
		return targetTime / 1000;
	}

	/**
	 * isTimeReached tests the target, while isDisplayFinished waits for the eased display to
	 * arrive.
	 */
	public boolean isTimeReached() {
		return targetTime >= durationTime;
	}

	public boolean isDisplayFinished() {
		return displayTime >= durationTime;
	}

	// === Physics step =======================================================

	private void stepPhysics(int deltaMs) {
		// Moves physicsTime toward targetTime with an accelerate-then-brake motion. The
		// accelerations scale with the duration, so covering a given fraction of the duration
		// takes the same time whatever the duration.
		displayTime = (int) physicsTime;
		if (displayTime == targetTime) {
			return;
		}
		double brakeLimit = easeRate * durationTime / 1000.0 * 1.0;
		double accel = easeRate * durationTime / 1000.0;
		double forwardAccel = easeRate * durationTime / 1000.0;
		double dt = deltaMs;
		double distance = targetTime - physicsTime;
		double direction = distance < 0.0 ? -1 : 1; // sign of distance to target
		double initial = 0.0;
		double acceleration;
		// Moving away from the target reverses at three times the base acceleration.
		if (distance * velocity < 0.0) {
			acceleration = accel * 3.0 * direction;
		} else {
			double brakeAccel = 0.0;
			if (distance != 0.0) {
				// v squared over 2d is the deceleration needed to stop at the target. With base
				// 0.01, v 1 and d 40 it is 0.0125, which is at least the limit, so it brakes.
				brakeAccel = velocity * velocity / (2.0 * distance);
			}
			if (brakeAccel < 0.0) {
				brakeAccel = -brakeAccel;
			}
			if (brakeAccel >= brakeLimit) {
				acceleration = brakeAccel * -direction;
			} else {
				acceleration = forwardAccel * direction;
			}
		}
		double oldVelocity = velocity;
		double newVelocity = oldVelocity + acceleration * dt;
		// A sign change clamps the velocity to zero rather than reversing within one step.
		if (newVelocity * oldVelocity < 0.0) {
			newVelocity = 0.0;
		}
		// Trapezoidal step using the average of the old and new velocity.
		physicsTime += (oldVelocity + newVelocity) / 2.0 * dt;
		velocity = newVelocity;
		if (physicsTime < 0.0) {
			physicsTime = 0.0;
		} else if (physicsTime > durationTime) {
			physicsTime = durationTime;
		}
		double remaining = targetTime - physicsTime;
		// Crossing the target, or coming within 1 ms of it, snaps to the target and stops.
		if (!(distance * remaining <= 0.0) && !(remaining * remaining <= 1.0)) {
			displayTime = (int) physicsTime;
		} else {
			displayTime = targetTime;
			physicsTime = displayTime;
			velocity = 0.0;
		}
		markLayoutDirty();
	}

	// === Object lifecycle ===================================================

	protected void loadFrom(BaseTile tile) {
		// Only WorldEffect tiles are accepted; every accessor casts getHandle to that type.
		super.loadFrom(tile);
		if (!( tile instanceof WorldEffect)) {
			throw new RuntimeException(new StringBuffer(decodeText(""))
					.append(tile).toString());
		}
		WorldEffect model = (WorldEffect) tile;
	}

	public void prepare() {
		clearAll();
	}

	/**
	 * stepPhysics runs first so updateParticles reads the new offset. updateState runs before
	 * updateSlide, so a slide started or ended by a transition is handled in the same step.
	 */
	public void step(int delta) {
		ownerScene.setSpritesDepth(this, delta);
		stepPhysics(delta);
		advanceFrame(delta);
		updateParticles(delta);
		updateState(delta);
		updateSlide(delta);
	}

	public void onShow() {
	}

	public void onHide() {
	}

	/**
	 * Items are refreshed before updateHint reads currentItem, and the layout before sprites are
	 * handed to the scene.
	 */
	public void lateUpdate() {
		refresh();
		layoutItems();
		updateHint();
		ownerScene.updateSprites((SpriteOwner) this);
	}

	/**
	 * The scene removes spawners through this callback; clearing the fields stops later calls from
	 * using removed sprites.
	 */
	public void onSpriteRemoved(Sprite sprite) {
		if (hintAnimation == sprite) {
			hintAnimation = null;
		}
		if (overlayAnimation == sprite) {
			overlayAnimation = null;
		}
	}

	/**
	 * Places a spawned item near whichever spawner is currently running.
	 */
	public void onItemChanged(ScalingSprite sprite, int inset) {
		if (hintAnimation != null && hintAnimation.isActive()) {
			drawHintLayer(sprite, inset);
			return;
		}
		if (overlayAnimation != null && overlayAnimation.isActive()) {
			drawOverlayLayer(sprite, inset);
			return;
		}
	}

	// === Slide animation (hint cue) =========================================

	private void startSlide() {
		// Duplicates lightTrack so that stopSlide deletes only its own copy; the player starts at
		// alpha 0 and is stepped once.
		stopSlide();
		WorldEffect model = (WorldEffect) getHandle();
		if (model.lightTrack == null) {
			return;
		}
		slideTimeline = model.lightTrack.duplicate();
		slidePhase = PHASE_ACTIVE;
		slideTicks = 0;
		slideProgress = 0.0F;
		EffectPlayer player = getController()
				.getPlayer(slideTimeline);
		if (player == null) {
			stopSlide();
			return;
		}
		player.setAlpha(slideProgress);
		player.nextFrame();
	}

	/**
	 * Starts the fade-out from zero ticks; it does nothing when no slide is running.
	 */
	private void endSlide() {
		if (slideTimeline == null) {
			return;
		}
		slidePhase = PHASE_DONE;
		slideTicks = 0;
	}

	private void stopSlide() {
		if (slideTimeline != null) {
			EffectPlayer player = getController()
					.getPlayer(slideTimeline);
			if (player != null) {
				player.stopAll();
			}
			slideTimeline.delete();
			slideTimeline = null;
		}
		slidePhase = PHASE_IDLE;
	}

	// === Pooling ===========================================================

	public static PageFlipper obtain() {
		return (PageFlipper) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * Allocates fresh pooled containers and sets both dirty flags so that the first lateUpdate
	 * builds everything.
	 */
	public void reuse() {
		super.reuse();
		dirty = true;
		itemsBuilt = false;
		leftSprites = PooledArrayList.obtain();
		mirrored = false;
		rightSprites = PooledArrayList.obtain();
		layoutDirty = true;
		overlaysBuilt = false;
		leftOverlays = PooledArrayList.obtain();
		rightOverlays = PooledArrayList.obtain();
		leftClip = Bounds.obtain();
		rightClip = Bounds.obtain();
		topOverlays = PooledArrayList.obtain();
		bottomOverlays = PooledArrayList.obtain();
		topClip = Bounds.obtain();
		bottomClip = Bounds.obtain();
		frameSprites = PooledArrayList.obtain();
		frameClip = Bounds.obtain();
		spinTicks = 0;
		particles = PooledArrayList2.obtain();
		spawnTimer = 0;
		hintReady = false;
		pageRow = 0;
		pageIndex = 0;
		durationTime = 0;
		targetTime = 0;
		displayTime = 0;
		physicsTime = 0.0;
		velocity = 0.0;
	}

	/**
	 * Each list is emptied and its sprites released before the list is deleted, because the clear
	 * methods iterate the lists. super.recycle comes last.
	 */
	public void recycle() {
		clearAll();
		clearItems();
		leftSprites.delete();
		leftSprites = null;
		rightSprites.delete();
		rightSprites = null;
		clearOverlays();
		leftOverlays.delete();
		leftOverlays = null;
		rightOverlays.delete();
		rightOverlays = null;
		leftClip.delete();
		leftClip = null;
		rightClip.delete();
		rightClip = null;
		topOverlays.delete();
		topOverlays = null;
		bottomOverlays.delete();
		bottomOverlays = null;
		topClip.delete();
		topClip = null;
		bottomClip.delete();
		bottomClip = null;
		frameSprites.delete();
		frameSprites = null;
		frameClip.delete();
		frameClip = null;
		clearParticles();
		particles.delete();
		particles = null;
		stopHint();
		hintAnimation = null;
		overlayAnimation = null;
		stopSlide();
		super.recycle();
	}

	/**
	 * Wraps ClassNotFoundException as NoClassDefFoundError so it can be used in a static
	 * initializer.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * XORs each character in place with one of five fixed keys chosen by its index modulo 5, and
	 * returns the result as a new String. The flag makes each outer pass handle one character
	 * before checking for the end, and applying it twice restores the input.
	 */
	private static String decodeText(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;
		int index = 0;
		int flag;
		if (length <= 1) {
			flag = 0;
		} else {
			flag = 1;
		}
		while (true) {
			if (flag != 0) {
				if (index >= length) {
					return new String(chars);
				}
				flag = 0;
				continue;
			}
			char[] chars1 = chars;
			int position = index;
			while (true) {
				char current = chars1[position];
				int key;
				switch (index % 5) {
				case 0:
					key = 77;
					break;
				case 1:
					key = 57;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 110;
					break;
				default:
					key = 65;
				}
				chars1[position] = (char) (current ^ key);
				index++;
				if (length != 0) {
					flag = 1;
					break;
				}
				chars1 = chars;
				position = length;
			}
		}
	}


	/**
	 * Class resolved by the pool's initializer and reused after that.
	 */
	private static Class cachedClass;


}
