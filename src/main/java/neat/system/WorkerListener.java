package neat.system;

import neat.system.applet.AppletHost;

public abstract interface WorkerListener {

    public abstract AppletHost getTask();

    public abstract void onBegin(Worker w);

    public boolean canStep(Worker w);

    public void onSuspend();

    public void onFail();

    public void onResume();
}
