/*
 * Widget tile base that resets the depth tag on reuse and offers drop helpers for deleting owned
 * parts.
 */
package app.engine.data;

import app.core.event.BaseTile;

import neat.loader.TaskRequest;
import neat.pool.TextBuffer;

/**
 * Base of every tile whose node is a BaseWidget; tag is the node's depth.
 */
public abstract class WidgetData extends BaseTile {

	public int tag;

	@Override
	public void reuse() {
		super.reuse();
		tag = 0;
	}

	/**
	 * Deletes a loaded part, if any; gives null for the field that held it.
	 */
	protected static TaskRequest drop(TaskRequest part) {
		// Returning null lets a caller clear a field in one step, as in field = drop(field); a
		// null part is ignored.
		if (part != null) {
			part.delete();
		}
		return null;
	}

	protected static TextBuffer drop(TextBuffer part) {
		if (part != null) {
			part.delete();
		}
		return null;
	}
}
