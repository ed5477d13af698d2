/*
 * Adds an owned label and appear/remove animation values to the widget tile base, resetting them
 * on reuse and deleting the label on recycle.
 */
package app.effects.model;

import app.engine.data.WidgetData;

import neat.pool.TextBuffer;

/**
 * Base tile of every Widget node: its label and the appear/remove animation
 * (duration in ms, initial fade and initial scale; below 0 = none).
 */
public abstract class ModelData extends WidgetData {

	public TextBuffer label = null;
	public int duration;
	public float animStart;
	public float animEnd;

	@Override
	public void reuse() {
		super.reuse();
		duration = 0;
		// Minus one is the "none" value for both animation values.
		animStart = -1;
		animEnd = -1;
	}

	@Override
	public void recycle() {
		if (label != null) {
			label.delete();
			label = null;
		}
		super.recycle();
	}
}
