/*
 * Discards every byte written; serves as DebugPrintWriter's sink when no log file is opened.
 */
package neat.system.log;

import java.io.OutputStream;

class NullOutputStream
  extends OutputStream

{
  NullOutputStream() { init(); }
  private final void init() { }
  public void write(int b) {}
}
