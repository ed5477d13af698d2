/*
 * Declares open, which returns a ResourceProvider, paired with close.
 */
package neat.system.applet;

public interface Source
{
    ResourceProvider open();
    void close();
}
