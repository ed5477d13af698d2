/*
 * Gives pooled shadows an index and step; reuse resets them to 0 and 1.
 */
package app.model;

import core.data.shadow.PooledShadow;

public abstract class IndexedShadow extends PooledShadow {
    public int index;
    public int step;

    public void reuse() {
        super.reuse();
        index = 0;
        step = 1;
    }

    public void recycle() {
        super.recycle();
    }
}
