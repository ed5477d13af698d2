/*
 * Abstract actor base that passes the pool lifecycle calls on to PageHolder and leaves delete to
 * subclasses.
 */
package app.effects;

public abstract class BaseActor extends PageHolder {
    public static final boolean SUPPRESSED = false;

    protected void onReplanned() {
        super.onReplanned();
        // After replanning, an actor that is open is opened again while its controller is paused
        // or halted.
        if ((this.getController().isPaused() || this.getController().isHalted()) && this.isOpen()) {
            this.open();
        }
    }

    public void prepare() {
        super.prepare();
    }

    public void step(int i) {
        super.step(i);
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
    }

    public abstract void delete();
}
