/*
 * Pooled level record; reuse zeroes the interval and slice, and recycle deletes the owned request
 * and attachment list before the base recycle.
 */
package app.engine.level;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.loader.RequestList;
import neat.system.PooledInstanceFactory;

/**
 * A level: logic tick interval, frame slice, the font/active node request and
 * the initial entity tiles.
 */
public class LevelSpec extends Member {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(LevelSpec.class);

	public int world;
	public long sliceSize;
	public TaskRequest request = null;
	public RequestList attachment = null;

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
		world = 0;
		// Both numbers start at zero, so a level whose data sets neither keeps zero for interval
		// and slice.
		sliceSize = 0L;
	}

	@Override
	public void recycle() {
		if (request != null) {
			request.delete();
			request = null;
		}
		if (attachment != null) {
			attachment.delete();
			attachment = null;
		}
		super.recycle();
	}
}
