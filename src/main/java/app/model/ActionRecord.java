/*
 * Pooled record of six int settings, a boolean flag, two ItemLists and one request. reuse returns
 * every primitive to zero or false, while the three owned members are deleted and nulled in
 * recycle, so a recycled record keeps no lists or request.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

/**
 * The rules of a round: its mode, limits, durations and piece types.
 */
public class ActionRecord extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ActionRecord.class);
    public int mode;
    public int maxPieces;
    public int roundDuration;
    public int typeCount;
    public int maxProgress;
    public int timeLimit;
    public boolean resetDelay;
    public ItemList standalone = null;
    public ItemList pieceTypes = null;
    public TaskRequest pieceType = null;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static ActionRecord obtain() {
        return (ActionRecord) pool.acquire();
    }

    /**
     * Only the primitives are reset here. standalone, pieceTypes and pieceType are left to
     * recycle, whose null checks skip any of them that was never set.
     */
    public void reuse() {
        super.reuse();
        mode = 0;
        maxPieces = 0;
        roundDuration = 0;
        typeCount = 0;
        maxProgress = 0;
        timeLimit = 0;
        resetDelay = false;
    }

    public void recycle() {
        if (standalone != null) {
            standalone.delete();
            standalone = null;
        }
        if (pieceTypes != null) {
            pieceTypes.delete();
            pieceTypes = null;
        }
        if (pieceType != null) {
            pieceType.delete();
            pieceType = null;
        }
        super.recycle();
    }
}
