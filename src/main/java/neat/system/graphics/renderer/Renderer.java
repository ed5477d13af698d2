/*
 * Declares the abstract rendering backend. It covers beginning, flushing and presenting frames;
 * creating, adding and removing Drawable items; and holding an overlay RenderLayer, a Painter and
 * a RenderContext texture cache. It also covers dirty tracking, loading textures from images, byte
 * arrays, text buffers or plain objects into SourceInfo handles, and setting colours given as
 * TextBuffer values. Every method is abstract, so all behaviour comes from subclasses.
 */
package neat.system.graphics.renderer;

import java.awt.Image;

import neat.pool.TextBuffer;

public abstract class Renderer implements RendererFactory {

    public abstract boolean beginFrame(boolean paramBoolean);

    public abstract RenderObject getState();

    public abstract void setState(RenderObject paramRenderObject);

    public abstract Drawable getRootItem();

    /**
     * createItem and createItemCopy both turn a RenderSprite into a Drawable, while createItemAt
     * builds one from two or three ints instead.
     */
    public abstract Drawable createItem(RenderSprite paramRenderSprite);

    public abstract void addItem(Drawable paramDrawable);

    public abstract Drawable createItemCopy(RenderSprite paramRenderSprite);

    public abstract void removeItem(Drawable paramDrawable);

    public abstract RenderLayer getOverlay();

    public abstract void setOverlay(RenderLayer paramRenderLayer);

    public abstract Drawable createItemAt(int paramInt1, int paramInt2);

    public abstract Drawable createItemAt(int paramInt1, int paramInt2,
                                          int paramInt3);

    public abstract boolean isReady();

    public abstract void flush();

    public abstract void present();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setEnabled(boolean paramBoolean);

    public abstract boolean isEnabled();

    public abstract Painter getPainter();

    public abstract void setPainter(Painter paramPainter);

    public abstract RenderContext getTextureCache();

    public abstract void setTextureCache(RenderContext paramRenderContext);

    public abstract boolean isDirty();

    public abstract void invalidate();

    /**
     * Five loadTexture overloads each return a SourceInfo, and deleteTexture takes one back.
     */
    public abstract SourceInfo loadTexture(Image paramImage,
                                           int paramInt1, int paramInt2,
                                           int paramInt3);

    public abstract SourceInfo loadTexture(byte[] paramArrayOfByte,
                                           int paramInt1, int paramInt2,
                                           int paramInt3, int paramInt4);

    public abstract SourceInfo loadTexture(TextBuffer paramTextBuffer,
                                           byte[] paramArrayOfByte,
                                           int paramInt1, int paramInt2);

    public abstract SourceInfo loadTexture(byte[] paramArrayOfByte, int paramInt);

    public abstract SourceInfo loadTexture(Object paramObject);

    public abstract void deleteTexture(SourceInfo paramSource);

    public abstract void setClearColor(TextBuffer paramTextBuffer);

    public abstract void setFogColor(TextBuffer paramTextBuffer);

    public abstract TextBuffer blendColor(TextBuffer paramTextBuffer);

    public abstract void copyColor(TextBuffer paramTextBuffer1,
                                   TextBuffer paramTextBuffer2);

    /**
     * Protected, so only subclass constructors and classes in this package can call it.
     */
    protected Renderer() {}
}
