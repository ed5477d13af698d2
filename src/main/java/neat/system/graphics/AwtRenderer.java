/*
 * Renders through an AWT component, using a double-buffered offscreen image and turning raw or
 * encoded image bytes into textures. beginFrame replaces the offscreen buffer each frame, surfaces
 * created afterwards draw into it, and drawOffscreen copies its dirty area to a Graphics and then
 * waits on the shared Scene. Each texture loader builds an AWT Image, sometimes copying it into a
 * component-made image through createImage2, and wraps the result in a pooled ImageBuffer. Image
 * building is retried up to three times with garbage collection and pauses between tries. The
 * pooled helpers come from static obtain calls and are released through their delete methods.
 */
package neat.system.graphics;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

import neat.pool.Errors;
import neat.pool.TextBuffer;
import neat.system.Actor;
import neat.system.applet.AppletHost2;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.Painter;
import neat.system.graphics.renderer.RenderContext;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.graphics.renderer.RenderObject;
import neat.system.graphics.renderer.RenderSprite;
import neat.system.graphics.renderer.Renderer;
import neat.system.graphics.renderer.Scene;
import neat.system.graphics.renderer.SourceInfo;
import neat.system.wrapper.awt.AwtComponentService;

public class AwtRenderer
extends Renderer
{


	/**
	 * Scene resolved from the actor in the constructor; it is resized to each new offscreen buffer
	 * and awaited after every blit.
	 */
	private Scene renderState;
	/**
	 * Settings resolved from the actor and handed to every surface and offscreen renderer this
	 * class creates.
	 */
	private AppletHost2 settings;
	/**
	 * Supplies the AWT component, the drawing size and the active state.
	 */
	private AwtComponentService host;
	/**
	 * Replaced on every beginFrame and left null after beginFrame(false), so drawOffscreen and
	 * getOffscreenImage need a prior beginFrame(true).
	 */
	private ImageRenderer offscreen;


	/**
	 * Falls back to the default toolkit while the host has no component, so image decoding still
	 * works then.
	 */
	private Toolkit getToolkit()
	{
		Component awtComponent = host.getComponent();
		return ( awtComponent != null ) ? 
			awtComponent.getToolkit() : Toolkit.getDefaultToolkit();
	}

	/**
	 * Makes a component-backed image of the given size, returning null without retrying when there
	 * is no component. A failure such as running out of memory is retried: the first two failures
	 * each run the collector and sleep about a second, and the third leaves the loop and throws
	 * with the size and the cause.
	 */
	public Image createImage2( int min, int max ){
		
		int i = 0;
		Image image = null; 
		Throwable t;
		
		while(true) try{

			Component awtComponent = host.getComponent();
			if( awtComponent == null ) 
				return image;

			return awtComponent.createImage( min, max );			

		} catch(Throwable t2){
			t = t2; 
			i++;
			if( i >= 3 ) break;
			try{
				System.gc();
				Thread.yield();
				Thread.sleep(500);
				System.gc();
				Thread.yield();
				Thread.sleep(500);
			} catch(Throwable t3){ }
		}
		
		throw new RuntimeException( 
			decodeString("") 
			+ min + decodeString("") + max + decodeString("") 
			+ Errors.describe(t) 
		);

	}
	
	
	/** Waits until the image has loaded a frame or all bits, or has failed; returns whether it loaded. */
	private boolean waitForImage( Image image )
	{
	
		Toolkit tk = getToolkit();
		// With -1 sizes the image is prepared at its natural size; a true result means it is
		// already complete and the loop is skipped.
		boolean b = tk.prepareImage( image, -1, -1, null );
		
		for( int l = 0; !b; )
		{
			// The first poll runs at once, polls two to four yield first, and from the fifth on
			// each poll also sleeps 50 ms.
			if( l >= 1 ) Thread.yield();
			if( l >= 4 ) try
			{
				Thread.sleep(50);
			} catch( InterruptedException exception ) { }
			l++; 
			int i = tk.checkImage( image, -1, -1, null );
			// FRAMEBITS also counts as loaded, so an animated image is accepted after its first
			// frame.
			b = ( i&(ImageObserver.FRAMEBITS|ImageObserver.ALLBITS) ) != 0;
			// On error or abort the loop stops and returns whatever the last check set.
			if(( i&(ImageObserver.ERROR|ImageObserver.ABORT) ) != 0 ) break;
		}

		return b;

	}
	
	
	
	
	
	
	
	
	/**
	 * Each getter here obtains a pooled object, and the matching setter, add or remove method
	 * releases what it is given by calling delete, so the caller must not use an object after
	 * passing it back.
	 */
	public RenderObject getState(){
	
		return PooledNode.obtain();
		
	}
	
	
	public void setState( RenderObject state ){
	
		state.delete();
		
	}
	
	
	
	
	
	
	/**
	 * Sized to the host's current size and drawing into whatever offscreen holds, which is null
	 * after beginFrame(false).
	 */
	public Drawable getRootItem(){
	
		DrawerSurface item = DrawerSurface.obtain( 
			settings, getWidth(), getHeight() 
		);

		item.setDrawer( offscreen );
		return item;
		
	}
	
	
	public Drawable createItem( RenderSprite parent ){
	
		DrawerSurface item = DrawerSurface.obtain( settings, parent );
		item.setDrawer( offscreen );
		return item;
		
	}
	
	
	public void addItem( Drawable item ){
	
		item.delete();
		
	}
	
	
	
	public RenderLayer getOverlay(){
	
		return VertexPool.obtain();
		
	}
	
	
	public void setOverlay( RenderLayer overlay ){
	
		overlay.delete();
		
	}
	
	
	
	/**
	 * Makes a standalone image surface of the given size that does not draw into the offscreen
	 * buffer.
	 */
	public Drawable createItemAt( int width, int height ){
	
		return ImageSurface.obtain( settings, width, height );
		
	}
	
	
	public Drawable createItemAt( int width, int height, int zOrder ){
	
		return null;
		
	}
	
	
	public Drawable createItemCopy( RenderSprite parent ){
	
		return ImageSurface.obtain( host, parent );
		
	}
	
	
	public void removeItem( Drawable item ){
	
		item.delete();
		
	}
	
	
	
	
	
	
	public boolean isReady(){ return false; }
	
	
	public void flush(){ }
	
	
	public void present(){ }
	
	
	/**
	 * Read from the host on every call, so each beginFrame picks up a resized component.
	 */
	public int getWidth(){ return host.getWidth(); }
	
	
	public int getHeight(){ return host.getHeight(); }
	
	
	public void setEnabled( boolean enable ){ }
	
	
	public boolean isEnabled(){ return false; }
	
	
	/**
	 * The old buffer is deleted first so that every frame gets a buffer matching the current size.
	 * The result is true in both modes.
	 */
	public boolean beginFrame( boolean doubleBuffer ){
	
		if( offscreen != null ){
			offscreen.delete();
			offscreen = null;
		}
		
		if( !doubleBuffer ) return true;
		
		offscreen = ImageRenderer.create( 
			settings, 
			getWidth(), 
			getHeight() 
		);
		
		// Keeps the scene's size in step with the new buffer.
		renderState.setSize( offscreen );
		
		return true;
		
	}
	
	
	
	public Image getOffscreenImage(){ return offscreen.getImage(); }
	boolean isOffscreenDirty(){ return offscreen.consumeDirty(); }
	
	
	
	/**
	 * Copies the offscreen image to the given graphics at identical coordinates, either just the
	 * dirty rectangle or the whole buffer when clear is set. For bounds x=10, y=20, width 30,
	 * height 40, both source and destination span (10,20) to (40,60), a one-to-one copy.
	 */
	void drawOffscreen( Graphics graphics, boolean clear ){
	
		if( graphics == null ) return;
		
		if( clear || isOffscreenDirty() ){
		
			Bounds bounds = Bounds.obtain();
			// The dirty bounds are read even on a clear, before the full-size rectangle overrides
			// them.
			offscreen.flushDirtyTo( bounds );
			int x1 = bounds.x;
			int y1 = bounds.y;
			int x2 = bounds.x + bounds.width;
			int y2 = bounds.y + bounds.height;
			bounds.delete();
			
			if( clear ){
				x1 = y1 = 0;
				x2 = offscreen.getWidth();
				y2 = offscreen.getHeight();
			}
			
			graphics.drawImage( 
				offscreen.getImage(), 
				x1, 
				y1, 
				x2, 
				y2, 
				x1, 
				y1, 
				x2, 
				y2, 
				null 
			);
		
		}
		
		// Runs whether or not anything was copied, but it is skipped when graphics is null.
		renderState.awaitIdle();
		
	}
	
	
	
	
	
	
	public Painter getPainter(){
		
		return PlaybackRequest.obtain();
		
	}
	
	
	public void setPainter( Painter painter ){
		
		painter.delete();
		
	}
	
	
	
	public RenderContext getTextureCache(){
	
		throw new RuntimeException( decodeString("") );
		
	}
	
	
	
	public void setTextureCache( RenderContext meter ){
	
		throw new RuntimeException( decodeString("") );
		
	}
	
	
	
	public SourceInfo loadTexture( Image image, int w, int h, int alpha )
	{
	
		// Only the image is used here; w, h and alpha are not read by this overload.
		if( image == null ) return null;
	
		ImageBuffer imageBuffer = ImageBuffer.obtain();
		imageBuffer.setImage( image );
		return imageBuffer;
		
	}
	
	
	
	/** Creates a texture from packed RGB pixel data, 3 bytes per pixel. */
	public SourceInfo loadTexture( byte[] data, int length, int w, int h, int alpha )
	{
	
		// Needs three bytes per pixel, so w=2, h=2 needs at least 12 bytes, and any bytes beyond
		// that are ignored.
		if( length < w*h*3 ) throw new RuntimeException( 
			decodeString("") 
			+ length + decodeString("") + w + decodeString("") + h + "" 
		);
	
		int index = 0;
		int[] pixels = new int[ w*h ];
		
		// Packs the bytes as 0xRRGGBB with full alpha, so 0x12, 0x34, 0x56 becomes 0xFF123456.
		for( int l = 0; l < pixels.length; l++ )
			pixels[ l ] = 
				  ((data[ index++ ]&0xFF)<<16) 
				| ((data[ index++ ]&0xFF)<<8) 
				| (data[ index++ ]&0xFF) 
				| 0xFF000000;

		Image image = null;		
		Throwable t;
		int i = 0;
		
		while(true){
			try{

				// The color model has only RGB masks, so the alpha byte set above is not read
				// through it.
				MemoryImageSource 
				imageSource = new MemoryImageSource( 
					w, 
					h, 
					new DirectColorModel( 
						32, 
						0xFF0000, 
						0xFF00, 
						0xFF 
					), 
					pixels, 
					0, 
					w
				);

				imageSource.setAnimated( true );
				image = getToolkit().createImage( imageSource );

				if( image == null ) return null;

				// Copies the memory-backed image into a component image; without a component the
				// memory-backed image is kept.
				Image image2 = createImage2( 
					image.getWidth( null ), 
					image.getHeight( null ) 
				);
				
				if( image2 != null ){
					image2.getGraphics().drawImage( image, 0, 0, null );
					try{
						image.flush();
					} catch(Throwable t2){ }
					image = image2;
				}

			} catch(Throwable t2){
				i++;
				t = t2;
				if( i >= 3 ) break;
				try{
					System.gc();
					Thread.yield();
					Thread.sleep(500);
					System.gc();
					Thread.yield();
					Thread.sleep(500);
				} catch(Throwable t3){ }
				continue;
			}
			
			// The retry loop rebuilds the image source from the same pixel array on each attempt,
			// and only a successful attempt reaches this return.
			return loadTexture( image, w, h, alpha );
		}
		
		throw new RuntimeException( 
			decodeString("") 
			+ length + decodeString("") 
			+ Errors.describe(t)
		);
		
	}
	
	
	
	/**
		
		Creates a texture from image data of the given type: either an
		encoded image read by the toolkit, or a raw paletted image made of
		a 16-bit big-endian width and height, a palette size byte (0 means
		256), the RGB palette entries and one palette index per pixel.
		Pixels equal to a non-negative alpha color stay transparent.
		Returns null for other types or malformed raw data.
	
	*/
	public SourceInfo loadTexture( TextBuffer classData, byte[] source, int length, int alpha )
	{
	
		// A type ending in Scene.firstKey is decoded by the toolkit from the first length bytes of
		// source.
		if( classData.endsWith( Scene.firstKey ) )
		{
		
			Image image = null;
			Throwable t;
			int i = 0;
			
			while(true){
				try{
									
					image = getToolkit().createImage( source, 0, length );
					if( image == null ) return null;
					// Waits so the width and height read below are known; the returned flag is not
					// checked.
					waitForImage( image );
					// With a negative alpha the decoded image is copied into a component image;
					// with alpha of zero or more the decoded image is kept as it is.
					if( alpha < 0 ){
						Image image2 = createImage2( 
							image.getWidth( null ), 
							image.getHeight( null ) 
						);
						if( image2 != null ){
							image2.getGraphics().drawImage( image, 0, 0, null );
							try{
								image.flush();
							} catch(Throwable t2){ }
							image = image2;
						}
					}
		
				} catch(Throwable t2){
					i++;
					t = t2;
					if( i >= 3 ) break;
					try{
						System.gc();
						Thread.yield();
						Thread.sleep(500);
						System.gc();
						Thread.yield();
						Thread.sleep(500);
					} catch(Throwable t3){ }
					continue;
				}
				
				return loadTexture( 
					image, 
					image.getWidth( null ), 
					image.getHeight( null ), 
					alpha 
				);				
			}

			throw new RuntimeException( 
				decodeString("")  
				+ classData + decodeString("") 
				+ length + decodeString("") 
				+ Errors.describe(t)
			);

		}
	
	
		if( classData.endsWith( Scene.thirdKey ) )
		{
		
			// Five bytes cover the header: two for width, two for height and one for palette size.
			if( length < 5 ) return null;
		
			int index = 0; 
			// Big-endian, so the bytes 0x01, 0x40 give 320.
			int w = 
				((source[index++]&0xFF)<<8)
				| (source[index++]&0xFF);
			int h = 
				((source[index++]&0xFF)<<8)
				| (source[index++]&0xFF);
			if( w <= 0 || h <= 0 ) return null;
			int paletteSize = (source[index++]&0xFF);
			// A size byte of 0 stands for 256 entries, so palettes hold 1 to 256 colors.
			if( paletteSize == 0 ) paletteSize = 0x100;
			if( paletteSize <= 0 ) return null;
			
			int paletteIndex = index;
			// Pixel indices start right after the palette, at byte 5 + 3 × paletteSize.
			index += paletteSize*3;
			
			// Checks that palette and pixels fit: w=2, h=2 with a 4-color palette needs 5 + 12 + 4
			// = 21 bytes.
			if( index + w*h > length ) return null;

			int[] pixels = new int[ w*h ];
			for( int l = 0; l < pixels.length; l++ ){
			
				int paletteEntry = source[ index++ ] & 0xFF;
				// An index past the palette falls back to entry 0.
				if( paletteEntry >= paletteSize ) 
					paletteEntry = 0x0;
				paletteEntry = paletteIndex + paletteEntry*3;
				int pixel = 
					0
					| ((source[ paletteEntry ] & 0xFF)<<16)
					| ((source[ paletteEntry + 1 ] & 0xFF)<<8)
					| ( source[ paletteEntry + 2 ] & 0xFF);

				// The key is compared with the bare 0xRRGGBB value: with alpha 0xFF00FF a pixel
				// 0xFF00FF stays 0x00FF00FF and is transparent, while black becomes 0xFF000000. A
				// key above 0xFFFFFF matches no pixel.
				if( alpha >= 0 && pixel != alpha )
					pixel |= 0xFF000000;
					
				pixels[ l ] = pixel;
			}
			
			Image image = null;
			Throwable t;
			int i = 0;
			
			while(true){
				try{
				
					// With a negative alpha the RGB-only model ignores the missing alpha byte;
					// otherwise the default model reads the alpha bytes set above.
					MemoryImageSource 
					imageSource = ( alpha < 0 )
						? new MemoryImageSource( 
							w, 
							h, 
							new DirectColorModel( 
								32, 
								0xFF0000, 
								0xFF00, 
								0xFF 
							), 
							pixels, 
							0, 
							w
						) 
						: new MemoryImageSource( 
							w, 
							h, 
							pixels, 
							0, 
							w
						);

					imageSource.setAnimated( true );

					image = getToolkit().createImage( imageSource );
					if( image == null ) return null;
					if( alpha < 0 ){
						Image image2 = createImage2( 
							image.getWidth( null ), 
							image.getHeight( null ) 
						);
						if( image2 != null ){
							image2.getGraphics().drawImage( image, 0, 0, null );
							try{
								image.flush();
							} catch(Throwable t2){ }
							image = image2;
						}
					}

				} catch(Throwable t2){
					t = t2;
					i++;
					if( i >= 3 ) break;
					try{
						System.gc();
						Thread.yield();
						Thread.sleep(500);
						System.gc();
						Thread.yield();
						Thread.sleep(500);
					} catch(Throwable t3){ }
					continue;
				}
				
				return loadTexture( image, w, h, alpha );
			}

			throw new RuntimeException( 
				decodeString("")  
				+ classData + decodeString("") 
				+ length + decodeString("") 
				+ Errors.describe(t)
			);

		} else return null;
		
	}

	
	
	
	
	
	public SourceInfo loadTexture( byte[] source, int subType )
	{
	
		ImageBuffer imageBuffer = ImageBuffer.obtain();
		// The bytes and subType are handed to the buffer unchanged.
		imageBuffer.setData( source, subType );
		return imageBuffer;
		
	}
	
	
	public SourceInfo loadTexture( Object classData )
	{
	
		// Anything other than an AudioClip gives null.
		if( !( classData instanceof AudioClip ) ) return null;
	
		ImageBuffer imageBuffer = ImageBuffer.obtain();
		imageBuffer.setAudioClip( (AudioClip) classData );
		return imageBuffer;
		
	}
	

	
	/** Disposes any memory held by a texture. */
	public void deleteTexture( SourceInfo texture ){
	
		((ImageBuffer) texture).delete();
		
	}
	
	
	public void setClearColor( TextBuffer colorDesc ){
	
		System.exit(0);
		
	}
	
	
	public void setFogColor( TextBuffer colorDesc ){
		
		;
		
	}
	
	
	public TextBuffer blendColor( TextBuffer buffer ){
		return null;
	}
	
	
	public void copyColor( TextBuffer dest, TextBuffer source ){
	
		;
		
	}
	
	
	/**
	 * Tracks whether the host applet is active.
	 */
	public boolean isDirty(){ return host.isAppletActive(); }
	
	
	public void invalidate(){ ; }
	
	
	
	
	
	
	/**
	 * Both dependencies are looked up from the actor by their keys, and host must be non-null
	 * because size, component and state all come from it.
	 */
	AwtRenderer( AwtComponentService host, Actor actor ){
	
		this.host = host;

		settings = (AppletHost2) actor.resolve( 
			AppletHost2.contextKey 
		);
		
		renderState = (Scene) actor.resolve( 
			Scene.poolKey 
		);
	
	}
	
	
/** Reverses the XOR obfuscation of string literals. */
private static String decodeString(String encoded)
{ char[] chars = encoded.toCharArray();
 int count = chars.length;
 int i = 0;
 // Each character is XORed with one of five fixed values chosen by its position modulo 5, so
 // applying the method twice gives back the input.
 do { chars[i] ^= ((i%5)==0) ? 123 : ((i%5)==1) ? 64 : ((i%5)==2) ? 55 : ((i%5)==3) ? 31 : 124; i++; } while(i < count);
 return new String(chars); }


}
