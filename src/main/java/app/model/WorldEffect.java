/*
 * Pooled widget record that configures a PageFlipper, which getLayer obtains on each call. It
 * carries forty-six int layout and timing settings plus two floats, all zeroed by reuse. It also
 * owns seventeen sub-objects: fifteen TaskRequests passed to the inherited drop, plus a text
 * buffer and a PlacementMap deleted directly. recycle clears every owned field before the base
 * recycle runs.
 */
package app.model;

import app.core.Node;
import app.effects.PageFlipper;
import app.engine.data.WidgetData;
import effects.model.PlacementMap;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a PageFlipper: the page and row sprites, the scrolling overlay strips, the rising particles
 * and the hint sequence, with their offsets and timings.
 */
public class WorldEffect extends WidgetData {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(WorldEffect.class);
	/**
	 * Forty-six int settings are grouped six per line, and reuse zeroes them in the same grouping,
	 * so a field added here needs a matching reset there.
	 */
	public int originX, originY, width, height, pageHeight, pageCount;
	public int rowCount, baseX, baseY, baseStepX, startOffset, endOffset;
	public int topCellSize, bottomCellSize, topSlideY, bottomSlideY, topOffsetX, topOffsetY;
	public int bottomOffsetX, bottomOffsetY, leftOffsetX, leftOffsetY, rightOffsetX, rightOffsetY;
	public int frameOffsetX, frameOffsetY, badgeOffsetX, badgeOffsetY, counterOffsetX, counterOffsetY;
	public int counterStep, activeSpawnInterval, idleSpawnInterval, underlaySpeed, glowSpeed, haloSpeed;
	public int particleFloor, hintOffset, hintLimit, hintOffsetX, markerOffsetX, markerOffsetY;
	public int swingMin, swingMax, fadeInTime, fadeOutTime;
	/** ease rates of the timeline: seek, animate */
	public float scaleX, scaleY;
	/** page sprite, repeated baseStepX apart */
	public TaskRequest baseTrack = null;
	/** overlay strips clipped row by row to the scrolling area: top, bottom, left, right, frame */
	public TaskRequest topTrack = null;
	public TaskRequest bottomTrack = null;
	public TaskRequest leftTrack = null;
	public TaskRequest rightTrack = null;
	public TaskRequest frameTrack = null;
	/** badge */
	public TaskRequest frontTrack = null;
	/** looping counter */
	public TaskRequest overlayTrack = null;
	/** hint sprite */
	public TaskRequest flareTrack = null;
	/** hint marker */
	public TaskRequest dustTrack = null;
	/** rising particles: underlay, glow, halo */
	public TaskRequest underlayTrack = null;
	public TaskRequest glowTrack = null;
	public TaskRequest haloTrack = null;
	/** Spawners of the hint and of its marker */
	public TaskRequest sparkTrack = null;
	public TaskRequest smokeTrack = null;
	/** name of the EffectPlayer faded in with the hint */
	public TextBuffer lightTrack = null;
	/** row sprites by row index */
	public PlacementMap stageTrack = null;

	@Override
	public Node getLayer() {return PageFlipper.obtain();}

	@Override
	public void release() {pool.release(this);}

	public static Member newShadow() {return (Member) pool.acquire();}

	public static WorldEffect obtain() {return (WorldEffect) pool.acquire();}

	@Override
	public void reuse() {
		super.reuse();
		// Each chained assignment zeroes a whole line of fields at once; a field left out of these
		// chains keeps its value from the record's last use.
		originX = originY = width = height = pageHeight = pageCount = 0;
		rowCount = baseX = baseY = baseStepX = startOffset = endOffset = 0;
		topCellSize = bottomCellSize = topSlideY = bottomSlideY = topOffsetX = topOffsetY = 0;
		bottomOffsetX = bottomOffsetY = leftOffsetX = leftOffsetY = rightOffsetX = rightOffsetY = 0;
		frameOffsetX = frameOffsetY = badgeOffsetX = badgeOffsetY = counterOffsetX = counterOffsetY = 0;
		counterStep = activeSpawnInterval = idleSpawnInterval = underlaySpeed = glowSpeed = haloSpeed = 0;
		particleFloor = hintOffset = hintLimit = hintOffsetX = markerOffsetX = markerOffsetY = 0;
		swingMin = swingMax = fadeInTime = fadeOutTime = 0;
		// The two floats reset to 0.0, not 1.
		scaleX = scaleY = 0.0F;
	}

	@Override
	public void recycle() {
		// Each request field is replaced by the result of the inherited drop, one line per field
		// in declaration order.
		baseTrack = drop(baseTrack);
		topTrack = drop(topTrack);
		bottomTrack = drop(bottomTrack);
		leftTrack = drop(leftTrack);
		rightTrack = drop(rightTrack);
		frameTrack = drop(frameTrack);
		frontTrack = drop(frontTrack);
		overlayTrack = drop(overlayTrack);
		flareTrack = drop(flareTrack);
		dustTrack = drop(dustTrack);
		underlayTrack = drop(underlayTrack);
		glowTrack = drop(glowTrack);
		haloTrack = drop(haloTrack);
		sparkTrack = drop(sparkTrack);
		smokeTrack = drop(smokeTrack);
		// The text buffer and the placement map are deleted directly and nulled, and the base
		// record recycles last.
		if (lightTrack != null) {
			lightTrack.delete();
			lightTrack = null;
		}
		if (stageTrack != null) {
			stageTrack.delete();
			stageTrack = null;
		}
		super.recycle();
	}
}
