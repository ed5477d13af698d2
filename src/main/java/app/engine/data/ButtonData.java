/*
 * Pooled button definition whose layer comes from Button.getInstance. Reuse zeroes the timing,
 * mode and box fields, and recycle deletes the three owned parts before the base recycle.
 */
package app.engine.data;

import app.core.Node;
import app.engine.Button;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Definition of one Button: its graphic, its hit box, how it holds and
 * blinks, and the effect nodes it triggers when pressed and released.
 */
public class ButtonData extends WidgetData {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(ButtonData.class);

	public int holdTime;
	public int period;
	public int mode;
	public boolean inverted;
	public boolean latched;
	public int baseX;
	public int baseY;
	public int width;
	public int height;
	/**
	 * Owned by this record and deleted on recycle, like the two key buffers below.
	 */
	public TaskRequest initMember = null;
	public TextBuffer pressKey = null;
	public TextBuffer releaseKey = null;

	@Override
	public Node getLayer() {
		return Button.getInstance();
	}

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	@Override
	public void reuse() {
		super.reuse();
		// Every numeric field and flag goes back to zero or false, so a reused record keeps
		// nothing of its previous button.
		holdTime = 0;
		period = 0;
		mode = 0;
		inverted = false;
		latched = false;
		baseX = 0;
		baseY = 0;
		width = 0;
		height = 0;
	}

	@Override
	public void recycle() {
		if (initMember != null) {
			initMember.delete();
			initMember = null;
		}
		if (pressKey != null) {
			pressKey.delete();
			pressKey = null;
		}
		if (releaseKey != null) {
			releaseKey.delete();
			releaseKey = null;
		}
		super.recycle();
	}
}
