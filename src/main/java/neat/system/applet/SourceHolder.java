/*
 * Declares what a host exposes to applet code: listener registration, its AWT component, an applet
 * service, root URL and path, and whether it runs natively.
 */
package neat.system.applet;

import java.awt.Component;
import java.net.URL;
import java.util.EventListener;

import neat.pool.TextBuffer;

public interface SourceHolder {

    public void addListener(EventListener listener);
    public void removeListener(EventListener listener);
    public Component getComponent();
    public AppletContext2 getAppletService();
    public URL getRootURL();
    public TextBuffer getRootPath();
    public boolean isNative();
}
