/*
 * Callbacks a Worker relies on: task source, start notice, step permission, suspend and failure
 * notices.
 */
package neat.system;

import neat.system.applet.SourceHolder;

public abstract interface WorkerListener {

    public abstract SourceHolder getTask();

    public abstract void onBegin(Worker w);

    public boolean canStep(Worker w);

    public void onSuspend();

    public void onFail();
}
