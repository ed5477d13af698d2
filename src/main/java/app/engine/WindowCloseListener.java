/*
 * On window close, sets the host's stopped flag under the host lock, then blocks in waitForStop
 * until that loop returns.
 */
package app.engine;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
    private final AppletHost host;

    public void windowClosing(WindowEvent e) {
        synchronized (AppletHost.getLock(host)) {
            AppletHost.setStopped(host, true);
        }
        AppletHost.awaitStop(host);
    }

    WindowCloseListener(AppletHost host) {
        this.host = host;
    }
}
