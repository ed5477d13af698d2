/*
 * Writes a debug log to a file, prefixing String and Object println lines with the milliseconds
 * elapsed since this class was initialized. Output depends on the static enabled flag, and the
 * write overloads also check the per-instance active flag that enable and disable set. openLog
 * always returns a writer, falling back to one over a NullOutputStream when logging is off or the
 * file cannot be opened.
 */
package neat.system.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

public
class DebugPrintWriter
  extends PrintWriter

{
  protected static boolean enabled = false;
  protected static final boolean AUTO_FLUSH = true;
  static public boolean verbose;

  static
  long startTime = System.currentTimeMillis();

  // fields for enable()/disable() API:
  boolean active;   // NOT static!

  public
  static
  DebugPrintWriter openLog(String outputPath) 
    throws IOException

  {
    // Checked before the enabled flag, so a null path fails even when logging is off.
    if (outputPath == null)
      throw new RuntimeException(decode(""));

    DebugPrintWriter result = null;
    if (enabled)
      {
        try
          {
            // Appends the decoded suffix only when the path lacks it, so a path already ending
            // with it is used unchanged.
            if ( ! outputPath.endsWith(decode("")))
              outputPath = outputPath + decode("");

            // CREATE THE OUTPUT STREAM:
            FileOutputStream fos = new FileOutputStream(outputPath);

            // WRAP A PRINTWRITER AROUND IT:
            result = new DebugPrintWriter(fos);

            // SET THE STATE FLAG:
            result.active = true;
          }
        catch (Throwable e) 
          {
            // Any failure is only printed to stderr; result stays null and the fallback below
            // supplies the writer.
            e.printStackTrace(System.err);
          }
      }
    // Reached when logging is disabled or opening failed; the caller still gets a non-null writer
    // whose bytes are discarded.
    if (result == null)
      {
        result = new DebugPrintWriter(new NullOutputStream());
        result.active = false;
      }
    return result;
  }

  // APIS TO ENABLE AND DISABLE EVEN WHEN "enabled" ARE TRUE:
  public void enable() { active = true; }
  public void disable() { active = false; }

  /**
   * The write overloads are where the active flag is checked; the print and println overrides test
   * only the enabled flag.
   */
  public void write(int c) { if (enabled && active) super.write(c); }

  public void write(char[] buf, int off, int len) { if (enabled && active) super.write(buf, off, len); }

  public void write(String s, int off, int len) { if (enabled && active) super.write(s, off, len); }

  public void println() { if (enabled) super.println(); }
  public void println(boolean x) { if (enabled) super.println(x); }
  public void println(char x) { if (enabled) super.println(x); }
  public void println(int x) { if (enabled) super.println(x); }
  public void println(long x) { if (enabled) super.println(x); }
  public void println(float x) { if (enabled) super.println(x); }
  public void println(double x) { if (enabled) super.println(x); }
  public void println(char x[]) { if (enabled) super.println(x); }
  public void println(String x) { if (enabled) { printElapsed(); super.println(x); } }
  public void println(Object x) { if (enabled) { printElapsed(); super.println(x); } }

  public void printSeparator() { if (enabled) { for (int i=0; i<80; ++i) print(decode("")); println(); } }

  public void print(long x) { if (enabled) super.print(x); }
  public void print(int x) { if (enabled) super.print(x); }
  public void print(Object x) { if (enabled) super.print(x); }
  public void print(String x) { if (enabled) super.print(x); }

  private void printElapsed() { if (enabled) print(String.valueOf(System.currentTimeMillis() - startTime) + decode("")); }

  public PrintStream printStream;

  /**
   * The PrintWriter and printStream both wrap the same stream with auto-flush on, so text from
   * either ends up in os.
   */
  DebugPrintWriter(OutputStream os)
  {
    super(os, AUTO_FLUSH);
    printStream = new PrintStream(os, AUTO_FLUSH);
  }

  // Decodes an obfuscated string literal.
  private static String decode(String s)
  {
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; ++i)
      {
        int key;
        switch (i % 5)
          {
          case 0: key = 123; break;
          case 1: key = 78; break;
          case 2: key = 5; break;
          case 3: key = 65; break;
          default: key = 125; break;
          }
        cs[i] = (char)(cs[i] ^ key);
      }
    return new String(cs);
  }
}
