/*
 * Declares access to code and document base URLs, URL-keyed TextBuffer storage, and an active
 * flag.
 */
package neat.system.applet;

import java.net.URL;

import neat.pool.TextBuffer;

public
  interface AppletContext2

{
  URL getCodeBase();
  URL getDocumentBase();
  void store(URL key, TextBuffer data);
  TextBuffer getBuffer();
  boolean isActive();
}
