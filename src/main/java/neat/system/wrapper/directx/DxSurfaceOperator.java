/*
 * A drawing contract shared by DxSurface and DxSprite: choose a target, read or write a pixel
 * through a DxColor, fill a rectangle, or copy from a source surface.
 */
package neat.system.wrapper.directx;

public interface DxSurfaceOperator {


	public void surfaceSetTarget(DxSurfaceOperator target);


	public void surfaceSetPixel(int x, int y, DxColor color);


	public void surfaceGetPixel(int x, int y, DxColor color);


	public void surfaceFill(float left, float top, float right, float bottom, DxColor color);


	public void surfaceCopy(float toX, float toY, float toX2, float toY2, DxSurface source, float fromX, float fromY, float fromX2, float fromY2);
}
