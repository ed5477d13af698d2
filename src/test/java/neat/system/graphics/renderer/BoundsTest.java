/*
 * Checks Bounds rectangle rules: intersect keeps the overlap or unsets, union takes the enclosing
 * box and skips an unset side, equality and hash go by value, and validate flips negative sizes.
 */
package neat.system.graphics.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * The rectangle rules the renderer's clip and dirty regions run on. Bounds.obtain()
 * needs a pool, and making any pool decodes a hidden string, so the rectangles are
 * made directly; RenderLayer and RenderObject take theirs from the pool and are not
 * reachable here.
 */
class BoundsTest {

	private static Bounds rect(int x, int y, int width, int height) {
		Bounds bounds = new Bounds();
		bounds.set(x, y, width, height);
		return bounds;
	}

	@Test
	void intersectClipsToTheOverlapAndEmptiesWhenApart() {
		Bounds clip = rect(0, 0, 10, 10);
		clip.intersect(rect(5, 3, 10, 4));
		// Overlap is x 5 to 10 and y 3 to 7, so width 5 and height 4.
		assertEquals(rect(5, 3, 5, 4), clip);

		Bounds touching = rect(0, 0, 10, 10);
		// Right edges are exclusive, so rectangles sharing only x = 10 do not intersect.
		assertFalse(touching.intersects(rect(10, 0, 5, 5)));
		touching.intersect(rect(10, 0, 5, 5));
		assertFalse(touching.isSet());
	}

	@Test
	void unionGrowsToTheBoxAroundBothAndIgnoresAnEmptySide() {
		Bounds dirty = new Bounds();
		dirty.union(rect(4, 4, 2, 2));
		assertEquals(rect(4, 4, 2, 2), dirty);

		dirty.union(new Bounds());
		assertEquals(rect(4, 4, 2, 2), dirty);

		dirty.union(rect(-1, 5, 2, 10));
		// x from -1 to 6 gives width 7, y from 4 to 15 gives height 11.
		assertEquals(rect(-1, 4, 7, 11), dirty);
	}

	@Test
	void equalityIsByValueSoOverlapResolutionCanSettle() {
		Bounds before = new Bounds();
		Bounds clip = rect(2, 3, 4, 5);
		before.copyFrom(clip);
		assertEquals(before, clip);
		assertEquals(before.hashCode(), clip.hashCode());

		clip.intersect(rect(0, 0, 4, 4));
		assertNotEquals(before, clip);
	}

	@Test
	void validateTurnsANegativeSizeAround() {
		Bounds frame = rect(10, 10, -4, -6);
		frame.validate();
		// x 10 with width -4 becomes x 6, width 4; y 10 with height -6 becomes y 4, height 6.
		assertEquals(rect(6, 4, 4, 6), frame);
	}
}
