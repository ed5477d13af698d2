/*
 * Pooled model tile without fields of its own. getLayer yields a node from
 * app.effects.Panel.obtain, and obtain and newShadow take instances from the class's pool, to
 * which release returns them.
 */
package app.model;

import app.core.Node;
import app.effects.model.ModelData;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a Panel.
 */
public class PanelTile extends ModelData {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(PanelTile.class);

    public Node getLayer() {
        return app.effects.Panel.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static PanelTile obtain() {
        return (PanelTile) pool.acquire();
    }
}
