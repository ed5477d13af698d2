/*
 * Abstract state segment that adds two ints to BaseState. reuse sets layer to 0 and priority to
 * -1, the negative value the field comment treats as none.
 */
package app.model;

import app.engine.base.BaseState;

/**
 * Tile of a tweened sprite: one segment of a tweened sequence.
 */
public abstract class TweenData extends BaseState {
    /**
     * Length of the segment.
     */
    public int layer;
    /**
     * Effect count of the segment, none if negative.
     */
    public int priority;

    public void reuse() {
        super.reuse();
        layer = 0;
        priority = -1;
    }
}
