/*
 * Pooled sequence step that owns two asset names and two item lists. Reuse sets a single run
 * without looping, and recycle deletes all four owned parts.
 */
package app.engine.defs;

import app.model.ItemList;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * One step of a SequenceDef: a main asset and list, a second asset and list,
 * how many main members go out per tick and which part comes first.
 */
public class ActionDef extends Member {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(ActionDef.class);

	public TextBuffer mainAsset = null;
	public TextBuffer secondAsset = null;
	public ItemList mainList = null;
	public ItemList secondList = null;
	public boolean loop;
	public int repeatCount;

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
		loop = false;
		// A record left at its defaults therefore asks for a single run with no loop.
		repeatCount = 1;
	}

	@Override
	public void recycle() {
		// Each owned part is deleted and its field cleared, so a pooled record never holds a
		// deleted buffer or list when it is handed out again.
		if (mainAsset != null) {
			mainAsset.delete();
			mainAsset = null;
		}
		if (secondAsset != null) {
			secondAsset.delete();
			secondAsset = null;
		}
		if (mainList != null) {
			mainList.delete();
			mainList = null;
		}
		if (secondList != null) {
			secondList.delete();
			secondList = null;
		}
		super.recycle();
	}
}
