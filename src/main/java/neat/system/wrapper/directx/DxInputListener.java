/*
 * Callback through which DirectXService passes each input event from DxControl; extending
 * EventListener lets it go through the generic addListener and removeListener.
 */
package neat.system.wrapper.directx;

import java.util.EventListener;

public interface DxInputListener extends EventListener
{
    public void dxEventHappened(DxInputEvent _event);
}
