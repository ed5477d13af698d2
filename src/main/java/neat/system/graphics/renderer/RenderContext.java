/*
 * Declares a recyclable context that is bound to a ResourceProvider and a TaskRequest, loads data
 * from a provider and an Overlay into a TextBuffer, and lets callers read, flush or clear that
 * data and check whether it is loaded.
 */
package neat.system.graphics.renderer;

import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.Recyclable;
import neat.system.applet.ResourceProvider;

public abstract interface RenderContext extends Recyclable
{
  public abstract void bind(ResourceProvider paramResourceProvider, TaskRequest paramTaskRequest);

  public abstract void loadFrom(ResourceProvider paramResourceProvider, Overlay paramOverlay, TextBuffer paramTextBuffer);

  public abstract TextBuffer getData();

  public abstract void flushData();

  public abstract void clearData();

  public abstract boolean isLoaded();
}
