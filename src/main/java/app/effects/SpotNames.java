/*
 * Shared text constants, built once when the interface initializes. The two names append the spot
 * suffix, so the first becomes "mapBorderBlocker#spot".
 */
package app.effects;

import neat.pool.TextBuffer;

public interface SpotNames {
	TextBuffer SPOT = TextBuffer.obtainFrom("#spot");
	TextBuffer MAP_BORDER_BLOCKER = TextBuffer.obtainFrom(new StringBuffer("mapBorderBlocker").append(SPOT.toString())
			.toString());
	TextBuffer TESTER_SPOT = TextBuffer.obtainFrom(new StringBuffer("testerSpotForDealer").append(SPOT.toString())
			.toString());
}
