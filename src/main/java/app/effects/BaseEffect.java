/*
 * Abstract base for world nodes. It finds the scene's game controller and turns the tile attach
 * call into a virtual loadFrom chain. A subclass overrides loadFrom, calls super first, and the
 * chain ends in the base attach that stores the handle.
 */
package app.effects;

import app.core.event.BaseTile;
import app.engine.BaseWidget;

/**
 * Base of the game's world nodes. Gives them the game controller of their scene and
 * routes the attached tile through the loadFrom hook chain of the subclasses.
 */
public abstract class BaseEffect extends BaseWidget {

	/** The scene's game-play controller, kept by the scene as its dialog node. */
	protected PlayController getController() {
		// Casts the scene's dialog node, so a scene whose dialog is another node type throws
		// ClassCastException.
		return (PlayController) ownerScene.getDialog();
	}

	/** NodeManager attaches the tile here; the most derived loadFrom receives it. */
	protected void attachHandle(BaseTile tile) {
		// The call dispatches to the most derived override. Each override must call
		// super.loadFrom, or the base attach below never runs.
		loadFrom(tile);
	}

	/** End of the loadFrom chain: stores the handle and its tag. */
	protected void loadFrom(BaseTile tile) {
		super.attachHandle(tile);
	}

	public abstract void delete();
}
