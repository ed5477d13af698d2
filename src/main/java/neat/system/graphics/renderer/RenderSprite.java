/*
 * Builds pooled sprites holding a SourceInfo image that is loaded by name through a
 * ResourceProvider, created blank, or supplied directly, plus an optional AnimShadow loaded
 * alongside it. When the shadow marks the resource as an animation, the sprite holds a list of
 * per-frame sprites and reports the current frame's image instead. Drawables using the sprite
 * register through attachItem and must all detach before delete returns it to the pool.
 * sharedDrawable decides whether recycle deletes the image.
 */
package neat.system.graphics.renderer;

import neat.loader.Member;
import neat.loader.ObjectLoader;
import neat.pool.PooledArrayList;
import neat.pool.PooledArrayList2;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.applet.PackRequest;
import neat.system.applet.ResourceProvider;
import neat.system.graphics.TextureData;

public class RenderSprite
  implements Recyclable
{
  /**
   * Caches the result of loadClass so the class is resolved once.
   */
  private static Class loadedClass;
  private static PooledInstanceFactory pool;
  static int instanceCount = 0;
  static PooledArrayList2 sharedTable = null;
  TextBuffer resource = null;
  AnimShadow shadow = null;
  /**
   * Drawables currently using this sprite; adding a duplicate or removing an unknown one throws.
   */
  private PooledArrayList2 handle = null;
  private SourceInfo drawable = null;
  private boolean animated;
  private PackRequest animator = null;
  private int frameIndex;
  private PooledArrayList frames = null;
  /**
   * When false, the sprite owns its SourceInfo and recycle deletes it; when true, the image
   * belongs to a cache or to another sprite.
   */
  private boolean sharedDrawable;

  /**
   * Resolves the pooled class by name and builds the factory that acquire and release go through.
   */
  static 
  {
    Class localClass;
    
    localClass = loadedClass!=null ? loadedClass : (loadedClass = loadClass(decodeString("")));
    pool = new PooledInstanceFactory(localClass);
  }

  void attachItem(Drawable paramDrawable) { if (paramDrawable == null) {
      throw new RuntimeException(decodeString(""));
    }
    if (this.handle.contains(paramDrawable)) {
      throw new RuntimeException(decodeString(""));
    }
    this.handle.add(paramDrawable);
  }
  void detachItem(Drawable paramDrawable) {
    if (paramDrawable == null) {
      throw new RuntimeException(decodeString(""));
    }
    if (!this.handle.contains(paramDrawable)) {
      throw new RuntimeException(decodeString(""));
    }
    this.handle.remove(paramDrawable); } 
  /**
   * Returns the sprite to the pool once no drawable uses it; otherwise it stays.
   */
  public void deleteIfEmpty() {
    if (this.handle.isEmpty()) {
      delete();
    }
  }

  /**
   * Reports 0 while no image is set, as is the case during createShadow in createKeeping.
   */
  public int getDrawableWidth() {
    if (this.drawable == null) {
      return 0;
    }
    return this.drawable.getWidth(); } 
  public int getDrawableHeight() {
    if (this.drawable == null) {
      return 0;
    }
    return this.drawable.getHeight(); } 
  /**
   * For animations this returns the selected frame's image, not the stored field.
   */
  public SourceInfo getDrawable() {
    if (this.animated)
    {
      return currentFrame().getDrawable();
    }
    return this.drawable; } 
  public TextBuffer getResource() {
    return this.resource;
  }
  /**
   * Animations never report transparency; a plain sprite reports it only through its shadow.
   */
  boolean hasTransparency() {
    if (this.animated) {
      return false;
    }
    if (this.shadow == null) {
      return false;
    }
    return this.shadow.hasTransparency; } 
  /**
   * Defaults differ: -1 for animations, 0 when there is no shadow.
   */
  int getTransparencyColor() {
    if (this.animated) {
      return -1;
    }
    if (this.shadow == null) {
      return 0;
    }
    return this.shadow.transparencyColor;
  }

  /**
   * Builds a lookup name from the resource name plus a fixed suffix and loads it with a temporary
   * ObjectLoader. It returns the result only if it is an AnimShadow, and null otherwise; all
   * temporaries are deleted first.
   */
  private AnimShadow createShadow(ResourceProvider paramResourceProvider, TextBuffer paramTextBuffer) {
    AnimShadow localAnimShadow = null;

    PooledStringBuilder localPooledStringBuilder = PooledStringBuilder.obtain();
    localPooledStringBuilder.append(paramTextBuffer);
    localPooledStringBuilder.append(decodeString(""));
    TextBuffer localTextBuffer1 = localPooledStringBuilder.snapshot();

    TextBuffer localTextBuffer2 = TextBuffer.obtainFrom(decodeString(""));

    ObjectLoader localObjectLoader = 
      ObjectLoader.obtain();
    Member localMember = localObjectLoader.loadWithListener(
      paramResourceProvider, null, localTextBuffer1, localTextBuffer2);
    localObjectLoader.delete();
    localTextBuffer1.delete();
    localTextBuffer2.delete();

    if ((localMember instanceof AnimShadow)) {
      localAnimShadow = (AnimShadow)localMember;
      // Frame sizes come from this sprite's image, so they are 0 when no image is set yet.
      if (localAnimShadow.frames != null) {
        localAnimShadow.setFrameSize(getDrawableWidth(), getDrawableHeight());
      }
    }
    return localAnimShadow;
  }

  protected boolean isAnimated() {
    return this.animated;
  }
  /**
   * Ignored for non-animated sprites; otherwise the value is clamped, e.g. with 5 frames, 7
   * becomes 4 and -1 becomes 0.
   */
  protected void setFrameIndex(int paramInt) {
    if (!this.animated) return;
    if (paramInt < 0)
      paramInt = 0;
    else if (paramInt >= this.frames.size()) {
      paramInt = this.frames.size() - 1;
    }

    this.frameIndex = paramInt;
  }
  private RenderSprite currentFrame() {
    if (!this.animated) return null;
    return (RenderSprite)this.frames.get(this.frameIndex);
  }
  protected int getFrameCount() {
    if (!this.animated) return 0;
    return this.frames.size(); } 
  protected int getFrameIndex() {
    if (!this.animated) return -1;
    return this.frameIndex; } 
  /**
   * Keep mode -1 lets the shadow decide whether the image is shared.
   */
  public static RenderSprite create(ResourceProvider paramResourceProvider, TextBuffer paramTextBuffer, int paramInt) {
    return createKeeping(paramResourceProvider, paramTextBuffer, paramInt, -1);
  }
  /**
   * Maps the flag to keep mode 1 (shared image) or 0 (owned image).
   */
  public static RenderSprite createLooping(ResourceProvider paramResourceProvider, TextBuffer paramTextBuffer, int paramInt, boolean paramBoolean) {
    return createKeeping(paramResourceProvider, paramTextBuffer, paramInt, paramBoolean ? 1 : 0);
  }
  /**
   * Keep mode -1 or 1 loads a shared cached image; any other value gives an owned image that
   * recycle deletes. A shadow flagged as a raw animation switches to building per-frame sprites,
   * and in that path the transparency argument is not used.
   */
  public static RenderSprite createKeeping(ResourceProvider paramResourceProvider, TextBuffer paramTextBuffer, int paramInt1, int paramInt2) {
    if (TextureData.tracking) {
      TextureData.traceTag = decodeString("")+paramTextBuffer+decodeString("")+paramInt2;
    }

    RenderSprite localRenderSprite = (RenderSprite)pool.acquire();
    localRenderSprite.resource = paramTextBuffer.duplicate();
    localRenderSprite.shadow = localRenderSprite.createShadow(paramResourceProvider, paramTextBuffer);
    // Only -1 defers to the shadow; e.g. create with a shadow whose keepingResource is 0 ends with
    // an owned image.
    if ((paramInt2 == -1) && (localRenderSprite.shadow != null)) {
      paramInt2 = localRenderSprite.shadow.keepingResource;
    }
    boolean bool = (paramInt2 == -1) || (paramInt2 == 1);
    boolean bool1 = false;
    if (localRenderSprite.shadow != null) bool1 = localRenderSprite.shadow.isRAWAnim;

    if (bool1) {
      localRenderSprite.animated = bool1;

      // The animator entry is loaded here and unloaded in recycle.
      localRenderSprite.animator = paramResourceProvider.getCacheEntry(paramTextBuffer);
      localRenderSprite.animator.load();

      // Forces at least one frame and a first index of at least 0; e.g. frameNumber 0 and
      // frameFirst 3 give one frame named with the number 3.
      int i = localRenderSprite.shadow.frameNumber;
      if (i <= 0) i = 1;
      int j = localRenderSprite.shadow.frameFirst;
      if (j < 0) j = 0;

      if (localRenderSprite.frames == null) localRenderSprite.frames = PooledArrayList.obtain();
      localRenderSprite.frames.setSize(i);

      for (int k = 0; k < i; k++) {
        PooledStringBuilder localPooledStringBuilder = PooledStringBuilder.obtain();
        localPooledStringBuilder.append(paramTextBuffer);
        // Frame k is named by the resource name, then k plus the first index, then a fixed suffix.
        localPooledStringBuilder.append(k + j);
        localPooledStringBuilder.append(decodeString(""));
        TextBuffer localTextBuffer = localPooledStringBuilder.snapshot();

        if (TextureData.tracking) TextureData.traceTag = new StringBuffer(decodeString(""))
            .append(localTextBuffer).toString();

        SourceInfo localSourceInfo = localRenderSprite.animator.getOrCreateLayer(paramResourceProvider, localRenderSprite.shadow, localTextBuffer);
        // The first missing layer truncates the list to the frames built so far and stops the
        // loop.
        if (localSourceInfo == null) {
          localRenderSprite.frames.setSize(k);
          break;
        }
        // Each frame is its own sprite wrapping the layer as a shared image.
        RenderSprite localRenderSprite1 = createFromDrawable(paramResourceProvider, localTextBuffer, localSourceInfo);

        localTextBuffer.delete();
        localRenderSprite.frames.set(k, localRenderSprite1);
      }

      localRenderSprite.frameIndex = 0;
      // getDrawable already sees animated as true, so this stores frame 0's image; sharedDrawable
      // true keeps recycle from deleting an image the frame holds.
      localRenderSprite.drawable = localRenderSprite.getDrawable();
      localRenderSprite.sharedDrawable = true;
      return localRenderSprite;
    }if (localRenderSprite.shadow != null) {
      // A shadow overrides the caller's transparency: its colour if it has transparency, and -1
      // otherwise.
      if (localRenderSprite.shadow.hasTransparency)
        paramInt1 = localRenderSprite.shadow.transparencyColor;
      else {
        paramInt1 = -1;
      }
    }
    localRenderSprite.drawable = paramResourceProvider.loadLayerCached(paramTextBuffer, paramInt1, bool);
    if (localRenderSprite.drawable == null) {
      throw new RuntimeException(new StringBuffer(decodeString(""))
        .append(paramTextBuffer).toString());
    }
    // The shadow was created before any image was set, so its frame size is set again now that the
    // real size is known.
    if ((localRenderSprite.shadow != null) && (localRenderSprite.shadow.frames != null)) {
      localRenderSprite.shadow.setFrameSize(localRenderSprite.getDrawableWidth(), localRenderSprite.getDrawableHeight());
    }
    localRenderSprite.sharedDrawable = bool;
    return localRenderSprite;
  }
  /**
   * Creates a blank image of the given size, owned by the sprite.
   */
  public static RenderSprite createSized(ResourceProvider paramResourceProvider, int paramInt1, int paramInt2) {
    if (TextureData.tracking) {
      TextureData.traceTag = decodeString("")+paramInt1+decodeString("")+paramInt2;
    }

    RenderSprite localRenderSprite = (RenderSprite)pool.acquire();
    localRenderSprite.drawable = paramResourceProvider.createLayer(paramInt1, paramInt2);
    localRenderSprite.sharedDrawable = false;
    return localRenderSprite;
  }
  /**
   * Creates its image with createLayerSized from three arguments; the image is also owned by the
   * sprite.
   */
  public static RenderSprite createTiled(ResourceProvider paramResourceProvider, int paramInt1, int paramInt2, int paramInt3) {
    if (TextureData.tracking) {
      TextureData.traceTag = decodeString("")+paramInt1+decodeString("")+paramInt2;
    }

    RenderSprite localRenderSprite = (RenderSprite)pool.acquire();
    localRenderSprite.drawable = paramResourceProvider.createLayerSized(paramInt1, paramInt2, paramInt3);
    localRenderSprite.sharedDrawable = false;
    return localRenderSprite;
  }

  /**
   * Wraps an existing image as shared; unlike createKeeping, the image is set before createShadow,
   * so shadow frame sizes use its real size.
   */
  public static RenderSprite createFromDrawable(ResourceProvider paramResourceProvider, TextBuffer paramTextBuffer, SourceInfo paramSourceInfo) {
    if (TextureData.tracking) {
      TextureData.traceTag = new StringBuffer(decodeString("")).append(paramTextBuffer).toString();
    }

    RenderSprite localRenderSprite = (RenderSprite)pool.acquire();
    localRenderSprite.resource = paramTextBuffer.duplicate();
    localRenderSprite.drawable = paramSourceInfo;
    localRenderSprite.shadow = localRenderSprite.createShadow(paramResourceProvider, paramTextBuffer);
    if (localRenderSprite.drawable == null) {
      throw new RuntimeException(new StringBuffer(decodeString(""))
        .append(paramTextBuffer).toString());
    }
    localRenderSprite.sharedDrawable = true;
    return localRenderSprite;
  }

  /**
   * Throws while any drawable is still attached.
   */
  public void delete() {
    if (!this.handle.isEmpty()) {
      throw new RuntimeException(decodeString(""));
    }
    pool.release(this);
  }
  public static void warmUp() {
  }
  /**
   * Only the attached-drawable list is obtained fresh here; frames, animator and resource are
   * released in recycle.
   */
  public void reuse() {
    this.shadow = null;
    this.handle = PooledArrayList2.obtain();
    this.animated = false;
    this.frameIndex = 0;
    this.sharedDrawable = true;
  }
  /**
   * Releases in order the drawable list, the shadow, the owned image, the frame sprites, the
   * animator's load, and the copy of the resource name.
   */
  public void recycle() {
    if (this.handle != null) {
      this.handle.delete();
      this.handle = null;
    }
    if (this.shadow != null) {
      this.shadow.delete();
      this.shadow = null;
    }
    
    if (!this.sharedDrawable) {
      this.drawable.delete();
    }
    this.drawable = null;
    if (this.frames != null) {
      this.frames.deleteAll();
      this.frames.delete();
      this.frames = null;
    }
    if (this.animator != null) {
      this.animator.unload();
      this.animator = null;
    }
    if (this.resource != null) {
      this.resource.delete();
      this.resource = null;
    }
  }
  /**
   * A missing class is rethrown as NoClassDefFoundError, an Error, so the static initializer fails
   * with that error.
   */
  static Class loadClass(String paramString)
  {
    try {
      return Class.forName(paramString);
    }
    catch (ClassNotFoundException cfe) {
      throw new NoClassDefFoundError(cfe.getMessage());
    }
  }

  // XOR-decodes an obfuscated string with a repeating five-value key.
  private static String decodeString(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    int i = 0;
    do {
      int j;
      switch (i % 5) {
      case 0:
        j = 38;
        break;
      case 1:
        j = 54;
        break;
      case 2:
        j = 14;
        break;
      case 3:
        j = 126;
        break;
      default:
        j = 12;
      }
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ j);
      i++;
    } while (i < arrayOfChar.length);
    return new String(arrayOfChar);
  }
}
