/*
 * An IOException subtype with only a message constructor, so callers can catch it as IOException.
 */
package neat.system.applet;

import java.io.IOException;

public class InputException
  extends IOException
{
  public InputException(String message)
  {
    super(message);
  }
}
