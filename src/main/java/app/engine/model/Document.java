/*
 * Pooled holder of a text buffer and a BlockList. Instances come from newShadow and go back
 * through release, and recycle deletes whatever the two fields still hold before handing on to
 * Member.recycle.
 */
package app.engine.model;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * The document of the page shown: its text and its tables.
 */
public class Document extends Member {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(Document.class);

	public TextBuffer text = null;
	public BlockList blockList = null;

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	@Override
	public void recycle() {
		if (text != null) {
			text.delete();
			text = null;
		}
		if (blockList != null) {
			blockList.delete();
			blockList = null;
		}
		super.recycle();
	}
}
