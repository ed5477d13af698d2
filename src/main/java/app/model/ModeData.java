/*
 * Pooled widget definition whose getLayer yields a ModeController. It owns ten requests and one
 * text buffer and holds two ints. reuse resets only the ints to 0, and recycle deletes each owned
 * member that is set, then runs WidgetData's recycle.
 */
package app.model;

import app.core.Node;
import app.effects.ModeController;
import app.engine.data.WidgetData;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Tile of a ModeController: the animations of its states (i, j, l, m, n, o, p), the
 * overlays shown when a marker appears (q left, r right) or the time runs low (s), and
 * the effect shown then (t) at the position u, v.
 */
public class ModeData extends WidgetData {

    private static PooledInstanceFactory pool = new PooledInstanceFactory(ModeData.class);

    public TaskRequest i = null;
    public TaskRequest j = null;
    public TaskRequest l = null;
    public TaskRequest m = null;
    public TaskRequest n = null;
    public TaskRequest o = null;
    public TaskRequest p = null;
    public TaskRequest q = null;
    public TaskRequest r = null;
    public TaskRequest s = null;
    public TextBuffer t = null;
    public int u;
    public int v;

    public Node getLayer() {
        return ModeController.obtain();
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static ModeData obtain() {
        return (ModeData) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        // u and v both become 0, so a reused tile holds (0, 0) until they are assigned again.
        u = 0;
        v = 0;
    }

    public void recycle() {
        // All eleven owned members are deleted in field order, each behind a null check so a tile
        // with only some members loaded can still be recycled. Nulling each field means a repeated
        // recycle deletes nothing twice.
        if (i != null) {
            i.delete();
            i = null;
        }
        if (j != null) {
            j.delete();
            j = null;
        }
        if (l != null) {
            l.delete();
            l = null;
        }
        if (m != null) {
            m.delete();
            m = null;
        }
        if (n != null) {
            n.delete();
            n = null;
        }
        if (o != null) {
            o.delete();
            o = null;
        }
        if (p != null) {
            p.delete();
            p = null;
        }
        if (q != null) {
            q.delete();
            q = null;
        }
        if (r != null) {
            r.delete();
            r = null;
        }
        if (s != null) {
            s.delete();
            s = null;
        }
        // t is the only text buffer among them and is deleted the same way as the ten requests.
        if (t != null) {
            t.delete();
            t = null;
        }
        super.recycle();
    }
}
