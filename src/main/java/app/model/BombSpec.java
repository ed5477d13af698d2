/*
 * Pooled model tile whose getLayer yields a BombEffect from BombEffect.obtain. It owns one text
 * buffer and one request, both deleted in recycle, and has no reuse override because it has no
 * primitive fields to reset.
 */
package app.model;

import app.core.Node;
import app.effects.BombEffect;
import app.effects.model.ModelData;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a BombEffect: the part added when the bomb goes off and the particle
 * panel (a PooledIcon) of its blast.
 */
public class BombSpec extends ModelData {

    private static PooledInstanceFactory pool = new PooledInstanceFactory(BombSpec.class);

    public TextBuffer effect = null;

    public TaskRequest icon = null;

    public Node getLayer() {
        return BombEffect.obtain();
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static BombSpec obtain() {
        return (BombSpec) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    /**
     * Each field is nulled after delete, so a later recycle of the same pooled instance finds
     * nothing left to delete.
     */
    public void recycle() {
        if (effect != null) {
            effect.delete();
            effect = null;
        }
        if (icon != null) {
            icon.delete();
            icon = null;
        }
        super.recycle();
    }
}
