package neat.system.wrapper.directx;

/**
 * To use DX-objects paintable interface.
 *
 */
public interface DxPaintable {

	public void paint(DxControl context);
}
