/*
 * Renderer backend contract. It creates, copies, adds and removes drawables from sprites or
 * positions. It holds the root item, render state, overlay layer, painter and texture cache. It
 * also exposes flush and present, size, enabled state, colour helpers and dirty tracking.
 */
package neat.system.graphics.renderer;

import java.awt.Image;

import neat.pool.TextBuffer;

public interface RendererFactory
{
	public RenderObject getState();
	public void setState(RenderObject state);
	public Drawable getRootItem();
	public Drawable createItem(RenderSprite sprite);
	public void addItem(Drawable drawable);

	public RenderLayer getOverlay();
	public void setOverlay(RenderLayer allOverlayInfo);

	public Drawable createItemAt(int x, int y);
	public Drawable createItemAt(int zOrder, int z, int shape);
	
	public Drawable createItemCopy(RenderSprite drawable);
	public void removeItem(Drawable sprite);

	public boolean isReady();
	
	public void flush();
	public void present();

	public int getWidth();
	public int getHeight();
	
	public void setEnabled(boolean enabled);
	public boolean isEnabled();

	public Painter getPainter();
	public void setPainter(Painter painter);
	public RenderContext getTextureCache();
	public void setTextureCache(RenderContext sdlSurface);
	
	/**
	 * Textures load from an AWT image, raw ARGB bytes with offset and length, an asset buffer,
	 * encoded data or a hardware handle; each yields a SourceInfo handle that deleteTexture
	 * accepts.
	 */
	public SourceInfo loadTexture(Image img, int whiteKey, int whiteFrom, int whiteUpto);
	public SourceInfo loadTexture(byte[] argbBuffer, int off, int len, int width, int height);
	public SourceInfo loadTexture(TextBuffer assetBuffer, byte[] argbBuffer, int off, int len);
	public SourceInfo loadTexture(byte[] data, int masterProfile);
	public SourceInfo loadTexture(Object hwTexture);
	public void deleteTexture(SourceInfo source);
	public void setClearColor(TextBuffer color);
	public void setFogColor(TextBuffer color);
	public TextBuffer blendColor(TextBuffer color);
	public void copyColor(TextBuffer from, TextBuffer to);
	public boolean isDirty();
	public void invalidate();
}
