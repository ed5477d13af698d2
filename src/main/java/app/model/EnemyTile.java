/*
 * Pooled model tile whose getLayer yields an app.effects.Enemy. It owns a sound text buffer and an
 * emitter request and holds two float direction components. reuse zeroes the direction and recycle
 * deletes the owned members, so the tile can go back to the pool between uses.
 */
package app.model;

import app.core.Node;
import app.effects.model.ModelData;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of an Enemy: the sound of its burst, its direction of travel and the
 * emitter it shows.
 */
public class EnemyTile extends ModelData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(EnemyTile.class);
    public TextBuffer burstSound = null;
    public float dirX;
    public float dirY;
    public TaskRequest emitterRef = null;

    public Node getLayer() {
        return app.effects.Enemy.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static EnemyTile obtain() {
        return (EnemyTile) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // Both components become 0, so a reused tile has the zero vector (0, 0) rather than the
        // values of its previous use.
        dirX = 0;
        dirY = 0;
    }

    public void recycle() {
        if (burstSound != null) {
            burstSound.delete();
            burstSound = null;
        }
        if (emitterRef != null) {
            emitterRef.delete();
            emitterRef = null;
        }
        super.recycle();
    }
}
