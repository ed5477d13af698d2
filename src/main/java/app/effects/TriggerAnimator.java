/*
 * Runs an on-screen overlay driven by an OverlayEffect. A trigger starts from a DialogConfig found
 * by key, either when the cursor dwells inside a zone listed in the scene's leftBand or, after an
 * idle period, from a marker picked out of rightBand. While it animates, pooled render layers, an
 * optional child Button and a text snapshot are laid out around the bubble position, then slid and
 * faded each frame. Every tick, step() runs advanceTime, checkHover and tickIdle in that order.
 * Input events first update the cursor and are consumed only inside the laid-out bounds. Instances
 * come from a shared pool.
 */
package app.effects;

import app.config.LayerRenderer;
import app.config.TextLabel;
import app.config.dialog.DialogConfig;
import app.core.Animatable;
import app.core.CommandHandler;
import app.core.KeyHandler;
import app.core.Node;
import app.core.TouchHandler;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.model.SceneEffect;
import app.model.ShapeNode;
import app.effects.model.TriggerData;
import app.engine.Button;
import app.engine.SpriteListener;
import app.engine.data.ButtonData;
import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;
import neat.system.applet.PooledMouseEventA;
import neat.system.applet.PooledMouseEventB;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.graphics.renderer.RenderObject;

public class TriggerAnimator extends BaseEffect
  implements Animatable, Updatable, CommandHandler,
    TouchHandler, KeyHandler, SpriteListener {
  // object pool
  private static PooledInstanceFactory pool = new
    PooledInstanceFactory(TriggerAnimator.lookupClass != null ?
    TriggerAnimator.lookupClass :
    (TriggerAnimator.lookupClass = loadClass(decodeString("")))
  );
  // renderer state
  private LayerRenderer spriteFactory = null;
  /**
   * Set by pause() and cleared by resume(). isActive() returns it unless a forced-help trigger or
   * an active controller screen decides first.
   */
  private boolean active;
  /**
   * True only while recycle() runs reset(), so isActive() skips the screen check during teardown.
   * reuse() clears it.
   */
  private boolean recycling;
  // queue state
  private OverlayEffect trigger = null;
  /**
   * Text snapshot created by spriteFactory in layoutSprites. It must go back through
   * spriteFactory.releaseSnapshot, which is why the renderer has to outlive it.
   */
  private TextLabel overlay = null;
  /**
   * Holds the flag passed to startFrom. reuse() clears it.
   */
  private boolean forward;
  // sprite state
  private RenderLayer frontSprite = null;
  private RenderLayer backSprite = null;
  /**
   * One pooled layer per bubble slot (getBubbleSize). It stays null when the shape has no frameB.
   */
  private PooledArrayList2 spriteList = null;
  private RenderLayer iconSprite = null;
  /**
   * Duplicated name of the child button. The button is looked up by this peer key on every use
   * instead of being held directly.
   */
  private TextBuffer childKey = null;
  /**
   * Set by onEnter from the child button and consumed by the next advanceTime.
   */
  private boolean childReady;
  // sprite geometry
  private int offsetX;
  /**
   * Slide displacement already applied to every piece. applyProgress moves pieces only by the
   * difference from this value, so repeated calls never accumulate.
   */
  private int offsetY;
  /**
   * Last fade level applied to the layers. clearSprites resets it to 1.0 (full) so the next
   * applyProgress compares against an unfaded state.
   */
  private float scale;
  /**
   * Union of the rectangles of every attached piece. It drives the fit check in updateFrame,
   * hitTest and the slide distance in applyProgress.
   */
  private Bounds bounds = null;
  // gesture state
  private boolean hovering;
  /**
   * Set when a hover-started trigger is closed, so checkHover will not reopen a zone until the
   * cursor moves again.
   */
  private boolean suppressed;
  /**
   * Key into scene.leftBand for the zone under the cursor. hoverX/hoverY hold that zone's resolved
   * top-left corner and are -1 when cleared.
   */
  private TextBuffer hoverKey = null;
  private int hoverX;
  private int hoverY;
  private int cursorX;
  private int cursorY;
  /**
   * Dwell time counted in checkHover since the cursor last moved while not hovering.
   */
  private int idleTicks;
  // idle autoplay state
  private boolean stepArmed;
  /**
   * Ticks counted toward scene.fadeTime before autoplay picks a rightBand marker.
   */
  private int idleAccum;
  /**
   * Index of the rightBand marker autoplay last launched, or -1 for none, so the same marker is
   * not picked twice in a row.
   */
  private int lastStepIndex;

  /**
   * reset() runs first so any earlier trigger, sprites and renderer are released before a new
   * renderer is built from cameraTrack. A cameraTrack that yields no renderer throws. With no
   * cameraTrack, spriteFactory stays null.
   */
  public void load() {
    reset();
    SceneEffect scene = (SceneEffect)getHandle();
    if(scene.cameraTrack == null)
      { }
    else {
      spriteFactory = ownerScene.createNode(scene.cameraTrack);
      if(spriteFactory == null)
        throw new RuntimeException(
          decodeString("") +
          scene.cameraTrack);
    }
    getController().resetInput();
  }

  /**
   * stop() must run before the renderer is released. It rebuilds the frame, and clearSprites hands
   * any snapshot back through spriteFactory, which would fail once spriteFactory is null.
   */
  public void reset() {
    stop();
    clearCursor();
    resetAll();
    if(spriteFactory == null)
      { }
    else {
      ownerScene.releaseLayer(spriteFactory);
      spriteFactory = null;
    }
  }

  /**
   * Selects the given font key on the renderer before layoutSprites creates a snapshot.
   * refreshState below selects the scene's lightTrack instead when the trigger supplies no font.
   */
  void applyState(TextBuffer key) {
    spriteFactory.selectKey(ownerScene, key);
  }

  void refreshState() {
    SceneEffect scene = (SceneEffect)getHandle();
    spriteFactory.selectKey(ownerScene, scene.lightTrack);
  }

  /**
   * Calling it again has no effect. The frame is rebuilt because isAnimating, and so whether
   * sprites are shown, depends on isActive().
   */
  public void pause() {
    if(active) return;
    active = true;
    updateState();
  }

  public void resume() {
    if(!active) return;
    active = false;
    updateState();
  }

  /**
   * A trigger that forces help always counts as active. Otherwise an active controller screen
   * forces false, except while recycling. Only then does the stored flag decide.
   */
  public boolean isActive() {
    if(trigger != null && trigger.isForceHelp())
      return true;
    if(recycling)
      { }
    else {
      Screen screen = getController().getScreen();
      if(screen != null && screen.isActive())
        return false;
    }
    return active;
  }

  private void updateState() {
    updateFrame();
  }

  /**
   * Returns null without starting anything when the key is null, the scene has no shadowTrack, or
   * the key has no entry in it.
   */
  public OverlayEffect startTrigger(TextBuffer key, boolean immediate) {
    if(key == null)
      return null;
    SceneEffect scene = (SceneEffect)getHandle();
    if(scene.shadowTrack == null)
      return null;
    TaskRequest request =
      (TaskRequest)scene.shadowTrack.lookup(key);
    if(request == null)
      return null;
    return startFromKey(request, immediate);
  }

  /**
   * The next member of the request must be a DialogConfig, otherwise this throws. Pending work on
   * the request is cleared even when startFrom refuses because a trigger is already running.
   */
  public OverlayEffect startFromKey(TaskRequest request,
    boolean immediate) {
    if(request == null)
      return null;
    Member member = request.pollNext();
    if(!(member instanceof DialogConfig))
      throw new RuntimeException(
        decodeString("") +
        member);
    OverlayEffect effect =
      startFrom((DialogConfig)member, immediate);
    request.clearPending();
    return effect;
  }

  /**
   * Only one trigger runs at a time. A config arriving while one is loaded is deleted here and
   * null is returned, so the caller must not use the config afterwards.
   */
  public OverlayEffect startFrom(DialogConfig config,
    boolean value) {
    if(trigger != null) {
      config.delete();
      return null;
    }
    // create and initialize the active item
    trigger = OverlayEffect.create(this);
    forward = value;
    trigger.load(config);
    trigger.setVisible(true);
    return trigger;
  }

  /**
   * Deleting the trigger before updateFrame makes isAnimating false, so the frame rebuild only
   * clears sprites. Resetting the counters clears stepArmed, which lets idle autoplay count again.
   * The pointer is told it lost focus even when nothing was running.
   */
  public void stop() {
    if(trigger != null) {
      trigger.delete();
      trigger = null;
      updateFrame();
    }
    clearPending();
    resetCounters();
    PointerController pointer = getController().getPointer();
    if(pointer != null)
      pointer.onFocusLost();
  }

  public boolean isLoaded() {
    return trigger != null;
  }

  /**
   * True only while the effect is active, a trigger is loaded and that trigger has a bubble set.
   * Every layout, slide and hit test checks it.
   */
  public boolean isAnimating() {
    if(!isActive() || trigger == null)
      return false;
    return trigger.hasBubbleSet();
  }

  /**
   * A trigger that stops animating after its update is torn down at once, and the method returns
   * before the child report is read. A childReady report closes the trigger only while it still
   * animates, and the pointer gets focus before stop() runs.
   */
  private void advanceTime(int ticks) {
    if(trigger == null)
      { }
    else {
      trigger.update(ticks);
      if(!isAnimating()) {
        stop();
        return;
      }
    }
    // the child button has reported in; close the trigger
    if(!childReady)
      { }
    else {
      childReady = false;
      if(isAnimating()) {
        PointerController pointer = getController().getPointer();
        if(pointer != null)
          pointer.onFocusGained();
        stop();
      }
    }
  }

  /**
   * Always starts from a cleared layout. The bubble target is tried first and dropped if its
   * bounds leave the selected root. For example, root x 0 width 100 and bounds x 90 width 20 give
   * a right edge of 110 > 100, so it is dropped. The reserved alternate is then used without any
   * fit check.
   */
  void updateFrame() {
    clearSprites();
    if(!isAnimating())
      return;
    boolean shown = false;
    TextBuffer key = trigger.getBubbleTarget();
    if(key != null && layoutSprites(key)) {
      shown = true;
      RenderObject root = ownerScene.findSelectedRenderable();
      // drop the layout when it does not fit inside the root object
      if(root != null && (bounds.x < root.getX() ||
          bounds.y < root.getY() ||
          bounds.x+bounds.getWidth() > root.getX()+root.getWidth() ||
          bounds.y+bounds.getHeight() > root.getY()+root.getHeight())) {
        shown = false;
        clearSprites();
      }
    }
    if(!shown) {
      TextBuffer alternate = trigger.getBubbleReserved();
      if(alternate != null && layoutSprites(alternate))
        shown = true;
    }
    if(shown)
      applyProgress();
  }

  /**
   * Each piece is released and its field nulled, so calling this twice is harmless. A child button
   * still in the scene is removed, and the key is deleted here only when no button is found.
   */
  private void clearSprites() {
    if(frontSprite == null)
      { }
    else {
      ownerScene.releaseOverlay(frontSprite);
      frontSprite = null;
    }
    if(backSprite == null)
      { }
    else {
      ownerScene.releaseOverlay(backSprite);
      backSprite = null;
    }
    if(spriteList == null)
      { }
    else {
      Poolable it = spriteList.iterator();
      while(it.isInUse()) {
        RenderLayer sprite =
          (RenderLayer)it.getValue();
        ownerScene.releaseOverlay(sprite);
      }
      it.delete();
      spriteList.delete();
      spriteList = null;
    }
    if(iconSprite == null)
      { }
    else {
      ownerScene.releaseOverlay(iconSprite);
      iconSprite = null;
    }
    if(childKey == null)
      { }
    else {
      Button button =
        (Button)ownerScene.getNodeByPeer(childKey);
      if(button != null)
        ownerScene.removeNode(button);
      else {
        childKey.delete();
        childKey = null;
      }
    }
    if(bounds != null) {
      bounds.delete();
      bounds = null;
    }
    if(overlay != null) {
      spriteFactory.releaseSnapshot(ownerScene, overlay);
      overlay = null;
    }
    // reset the sprite geometry
    offsetX = 0;
    offsetY = 0;
    // Offsets go back to zero and scale back to full, matching freshly laid-out sprites.
    scale = 1.0f;
  }

  /**
   * Places each frame of the ShapeNode relative to the bubble base position and grows bounds with
   * each piece. It returns false only when the key has no shape. Sprite-set entries step along the
   * shape's origin axis, and the accumulated shift then moves the icon, optionally the button, and
   * widens the snapshot clip.
   */
  private boolean layoutSprites(TextBuffer key) {
    TextBuffer animKey = trigger.getShowTarget();
    int count = trigger.getBubbleSize();
    int baseX = trigger.getBubbleX();
    int baseY = trigger.getBubbleY();
    SceneEffect scene = (SceneEffect)getHandle();
    ShapeNode shape = (ShapeNode)scene.rootTrack.lookup(key);
    if(shape == null)
      return false;
    // A shape may step its sprite set along at most one axis. Having both originX and originY
    // nonzero throws.
    if(shape.originX != 0 && shape.originY != 0)
      throw new RuntimeException(
        decodeString("") +
        shape);
    // Fresh bounds for this layout. clearSprites deletes them. Each piece below unions a temporary
    // Bounds that is deleted right after.
    bounds = Bounds.obtain();
    // attach sprites
    if(shape.frameD == null)
      { }
    else {
      frontSprite = ownerScene.resolveOverlay(shape.frameD);
      if(frontSprite == null)
        { }
      else {
        frontSprite.setSize(
          baseX+shape.rotation, baseY+shape.scaleX);
        frontSprite.setEnabled(true);
        Bounds part = Bounds.obtain();
        part.set(frontSprite.getWidth(),
          frontSprite.getHeight(), frontSprite.getX(),
          frontSprite.getY());
        bounds.union(part);
        part.delete();
      }
    }
    // attach sprites
    if(shape.frameA == null)
      { }
    else {
      backSprite = ownerScene.resolveOverlay(shape.frameA);
      if(backSprite == null)
        { }
      else {
        backSprite.setSize(
          baseX+shape.widthA, baseY+shape.heightA);
        backSprite.setEnabled(true);
        Bounds part = Bounds.obtain();
        part.set(backSprite.getWidth(),
          backSprite.getHeight(), backSprite.getX(),
          backSprite.getY());
        bounds.union(part);
        part.delete();
      }
    }
    // initialize the shared layout
    int shiftX = 0;
    int shiftY = 0;
    // attach a sprite set
    if(shape.frameB == null)
      { }
    else {
      spriteList = PooledArrayList2.obtain();
      for(int i = 0; i < count; i++) {
        RenderLayer sprite =
          ownerScene.resolveOverlay(shape.frameB);
        if(sprite == null)
          { }
        else {
          sprite.setSize(baseX+
            shape.colorA+shiftX, baseY+
            shape.colorB+shiftY);
          sprite.setEnabled(true);
          Bounds part = Bounds.obtain();
          part.set(sprite.getWidth(),
            sprite.getHeight(), sprite.getX(),
            sprite.getY());
          bounds.union(part);
          part.delete();
          // Each sprite pushes the next one back by its own X times originX. With originX 1,
          // originY 0, three sprites each with getX() 10, shiftX goes 0, -10, -20, -30, so the
          // icon lands at baseX + alphaA - 30.
          shiftX -= sprite.getX()*shape.originX;
          shiftY -= sprite.getY()*shape.originY;
          spriteList.add(sprite);
        }
      }
    }
    // attach sprites
    if(shape.frameC == null)
      { }
    else {
      iconSprite = ownerScene.resolveOverlay(shape.frameC);
      if(iconSprite == null)
        { }
      else {
        iconSprite.setSize(
          baseX+shape.alphaA+shiftX,
          baseY+shape.alphaB+shiftY);
        iconSprite.setEnabled(true);
        Bounds part = Bounds.obtain();
        part.set(iconSprite.getWidth(),
          iconSprite.getHeight(), iconSprite.getX(),
          iconSprite.getY());
        bounds.union(part);
        part.delete();
      }
    }
    if(shape.frameE == null)
      { }
    else {
      // frameE must yield ButtonData, otherwise this throws. The name is duplicated before the
      // button is created so listener callbacks can be matched against childKey.
      Member member = shape.frameE.pollNext();
      if(!(member instanceof ButtonData))
        throw new RuntimeException(
          decodeString("") +
          member);
      childKey = member.getName().duplicate();
      Button button = (Button)ownerScene.
        createEntity((ButtonData)member);
      if(button == null)
        { }
      else {
        button.addListener(this);
        button.setEnabled(true);
        // shape.visible decides whether the button follows the sprite-set shift or stays at its
        // fixed tint offset.
        if(shape.visible)
          button.setOrigin(baseX+
            shape.tintA+shiftX, baseY+
            shape.tintB+shiftY);
        else
          button.setOrigin(
            baseX+shape.tintA, baseY+shape.tintB);
      }
    }
    // attach a text snapshot
    if(animKey == null)
      { }
    else {
      TextBuffer font = trigger.getFont();
      if(font == null)
        refreshState();
      else
        applyState(font);
      // The clip starts at the shape's size and grows by the magnitude of the shift. A negative
      // shift also moves the left or top edge. Example: baseX 50, scaleY 5, skewY 100, shiftX -30
      // gives left 25 and width 130.
      int left = baseX+shape.scaleY;
      int top = baseY+shape.skewX;
      int w = shape.skewY;
      int h;
      if(shiftX >= 0)
        w += shiftX;
      else {
        w += -shiftX;
        left += shiftX;
      }
      h = shape.depth;
      if(shiftY >= 0)
        h += shiftY;
      else {
        h += -shiftY;
        top += shiftY;
      }
      // Any snapshot from an earlier layout goes back to the renderer before a new one is created.
      if(overlay != null)
        spriteFactory.releaseSnapshot(ownerScene, overlay);
      overlay = spriteFactory.createSnapshot(ownerScene);
      overlay.setPosition(ownerScene, left, top);
      overlay.setClip(ownerScene, left, top, w, h);
      overlay.setText(ownerScene, animKey);
      overlay.show(ownerScene);
      overlay.centerIn(ownerScene, true, true);
      overlay.setSelected(ownerScene, true);
      bounds.union(overlay.getTextBounds());
    }
    // fogTrack plays every time a layout succeeds, including the alternate layout.
    if(scene.fogTrack == null)
      { }
    else
      getController().playTrack(scene.fogTrack);
    return true;
  }

  /**
   * Slides and fades the laid-out pieces for the current trigger progress. When scrolling, the
   * target nx/ny puts bounds just outside the root on the side given by the origin sign. Example:
   * originX > 0, root x 0, bounds x 40 width 60, baseX 50 gives nx -50, and progress 0.5 gives dx
   * -25. For scroll-in, progress is reversed so pieces start fully offset.
   */
  void applyProgress() {
    if(!isAnimating())
      return;
    SceneEffect scene = (SceneEffect)getHandle();
    int baseX = trigger.getBubbleX();
    int baseY = trigger.getBubbleY();
    TextBuffer key = trigger.getBubbleTarget();
    if(key == null)
      return;
    ShapeNode shape =
      (ShapeNode)scene.rootTrack.lookup(key);
    if(shape == null)
      return;
    int dx = 0;
    int dy = 0;
    if(!trigger.isScrolling())
      { }
    else {
      RenderObject root = ownerScene.findSelectedRenderable();
      if(root != null) {
        Bounds rootBounds = root.getBounds();
        float progress = trigger.getScrollProgress();
        if(trigger.isScrollIn())
          progress = 1.0f-progress;
        if(progress < 0.0f)
          progress = 0.0f;
        else if(progress > 1.0f)
          progress = 1.0f;
        int nx = baseX;
        if(shape.originX > 0)
          nx = rootBounds.getX()-
            (bounds.getX()+
            bounds.getWidth()-baseX);
        else if(shape.originX < 0)
          nx = rootBounds.getX()+
            rootBounds.getWidth()-
            (bounds.getX()-baseX);
        int ny = baseY;
        if(shape.originY > 0)
          ny = rootBounds.getY()-
            (bounds.getY()+
            bounds.getHeight()-baseY);
        else if(shape.originY < 0)
          ny = rootBounds.getY()+
            rootBounds.getHeight()-
            (bounds.getY()-baseY);
        dx = (int)((nx-baseX)*progress);
        dy = (int)((ny-baseY)*progress);
      }
    }
    // Pieces move only by the change since the last call. mx = dx - offsetX keeps them from
    // drifting when the same progress is applied twice.
    if(offsetX == dx && offsetY == dy)
      { }
    else {
      int mx = dx-offsetX;
      int my = dy-offsetY;
      if(frontSprite == null)
        { }
      else
        frontSprite.setSize(frontSprite.
          getWidth()+ mx, frontSprite.getHeight()+ my);
      if(backSprite == null)
        { }
      else
        backSprite.setSize(backSprite.
          getWidth()+ mx, backSprite.getHeight()+ my);
      if(spriteList == null)
        { }
      else {
        Poolable it = spriteList.iterator();
        while(it.isInUse()) {
          RenderLayer sprite =
            (RenderLayer)it.getValue();
          sprite.setSize(sprite.getWidth()+mx,
            sprite.getHeight()+my);
        }
        it.delete();
      }
      if(iconSprite == null)
        { }
      else
        iconSprite.setSize(iconSprite.getWidth()+
          mx, iconSprite.getHeight()+my);
      if(overlay == null)
        { }
      else
        overlay.move(ownerScene, mx, my);
      offsetX = dx;
      offsetY = dy;
    }
    // Fade level is 1.0 unless fading. It is reversed for fade-out and clamped to 0..1.
    float alpha = 1.0f;
    if(trigger.isFading()) {
      alpha = trigger.getFadeProgress();
      if(!trigger.isFadeIn())
        alpha = 1.0f-alpha;
      if(alpha < 0.0f)
        alpha = 0.0f;
      else if(alpha > 1.0f)
        alpha = 1.0f;
    }
    // apply the fade level to the sprites
    if(!getController().isReady())
      { }
    else if(scale == alpha)
      { }
    else {
      scale = alpha;
      if(frontSprite == null)
        { }
      else
        frontSprite.setScale(
          scale, 1.0f-scale);
      if(backSprite == null)
        { }
      else
        backSprite.setScale(
          scale, 1.0f-scale);
      if(spriteList == null)
        { }
      else {
        Poolable it = spriteList.iterator();
        while(it.isInUse()) {
          RenderLayer sprite =
            (RenderLayer)it.getValue();
          sprite.setScale(scale, 1.0f-scale);
        }
        it.delete();
      }
      if(iconSprite == null)
        { }
      else
        iconSprite.setScale(
          scale, 1.0f-scale);
      // apply the fade level to the snapshot
      float f2 = scale;
      if(f2 < 1.0f) {
        f2 = 1.0f-(1.0f-f2)*2.0f;
        if(f2 < 0.0f)
          f2 = 0.0f;
      }
      if(overlay == null)
        { }
      else
        overlay.setShadowOffset(ownerScene, f2, 1.0f-f2);
      if(childKey == null)
        { }
      else {
        Button button =
          (Button)ownerScene.getNodeByPeer(childKey);
        if(button != null)
          button.setOffset(f2, 1.0f-f2);
      }
    }
  }

  /**
   * Passes the skip flag to the trigger's interaction check and does nothing when no trigger is
   * loaded.
   */
  private void tryStep(boolean skip) {
    if(trigger == null)
      { }
    else if(trigger.consumeInteract(skip))
      { }
  }

  /**
   * Uses a half-open rectangle. With bounds x 10 width 20, x 29 hits and x 30 misses. It is false
   * whenever nothing animates or the bounds were never set.
   */
  private boolean hitTest(int x, int y) {
    if(!isAnimating())
      return false;
    if(bounds == null)
      return false;
    if(!bounds.isSet())
      return false;
    int left = bounds.getX();
    int top = bounds.getY();
    int right = left+bounds.getWidth();
    int bottom = top+bounds.getHeight();
    if(x < left || y < top || x >= right || y >= bottom)
      return false;
    return true;
  }

  /**
   * Called from lateUpdate, so the snapshot refreshes after every update step of the frame.
   */
  private void releaseOverlay() {
    if(overlay == null)
      { }
    else
      overlay.refreshOverlay(ownerScene);
  }

  /**
   * Does nothing without a trigger. Otherwise it asks the running trigger to finish.
   */
  public void skip() {
    if(trigger == null) return;
    trigger.finish();
  }

  // gesture control

  private void clearPending() {
    // Closing a hover-started trigger plays skyTrack and sets suppressed, so the same dwell cannot
    // reopen it until the cursor moves. The dwell count restarts in every case.
    if(hovering) {
      // playback suppression on hover exit
      suppressed = true;
      SceneEffect scene =
        (SceneEffect)getHandle();
      getController().playTrack(scene.skyTrack);
    }
    hovering = false;
    idleTicks = 0;
  }

  private void clearCursor() {
    if(hoverKey != null) {
      hoverKey.delete();
      hoverKey = null;
    }
    hoverX = -1;
    hoverY = -1;
  }

  /**
   * Returns the leftBand entry for hoverKey. When there is no key or the key is missing from
   * leftBand, it also clears hover state as a side effect. With no leftBand at all, it returns
   * null and clears nothing.
   */
  private TriggerData currentMarker() {
    SceneEffect scene =
      (SceneEffect)getHandle();
    if(scene.leftBand == null)
      return null;
    if(hoverKey != null) {
      TriggerData data = (TriggerData)
        scene.leftBand.lookup(hoverKey);
      if(data != null)
        return data;
    }
    clearPending();
    return null;
  }

  private void resetCounters() {
    stepArmed = false;
    idleAccum = 0;
  }

  private void resetAll() {
    resetCounters();
    lastStepIndex = -1;
  }

  // event handlers

  private void onCursorMoved(int x, int y) {
    // While hovering, leaving both the zone rectangle and the trigger's art asks the trigger to
    // consume the interaction, and hover ends only if it accepts. While not hovering, any movement
    // restarts the dwell count and lifts suppression.
    boolean changed = (x != cursorX || y != cursorY);
    if(changed) {
      cursorX = x;
      cursorY = y;
    }
    if(hovering) {
      // nothing loaded any more: end the hover
      if(!isLoaded()) {
        clearPending();
        return;
      }
      if(!changed)
        { }
      else {
        // check gesture zone boundaries
        TriggerData data = currentMarker();
        if(data == null)
          { }
        else {
          if(x < hoverX || y < hoverY ||
              x >= hoverX+data.width ||
              y >= hoverY+data.height) {
            // outside the zone and the trigger art: try to close it
            if(hitTest(x, y))
              { }
            else if(trigger.consumeInteract(false))
              clearPending();
          }
        }
      }
    }
    else {
      // the cursor moved: restart the dwell timer
      if(!changed)
        { }
      else {
        idleTicks = 0;
        suppressed = false;
      }
    }
  }

  /**
   * Once the cursor has dwelt for scene.zoomLevel ticks with nothing loaded, this looks for a zone
   * under the cursor. Fixed leftBand entries are checked first, then scene ItemSources whose label
   * names a leftBand entry. Whatever is found is started at the cursor position.
   */
  private void checkHover(int ticks) {
    // zone entry from dwell gate
    if(hovering || suppressed) {
    }
    else {
      idleTicks += ticks;
      SceneEffect scene =
        (SceneEffect)getHandle();
      if(isLoaded() || idleTicks < scene.zoomLevel)
        { }
      else {
        clearCursor();
        if(!isActive() || scene.leftBand == null)
          { }
        else {
          // scan interaction tracks for a zone match
          if(hoverKey == null) {
            Poolable it = scene.leftBand.iterator();
            while(it.isInUse()) {
              TriggerData data =
                (TriggerData)it.getValue();
              // Only entries with non-negative x and y are fixed zones here. Negative coordinates
              // mark zones placed relative to an ItemSource in the second pass.
              if(data.x < 0 ||
                data.y < 0 ||
                cursorX < data.x ||
                cursorY < data.y ||
                cursorX >= data.x+data.width ||
                cursorY >= data.y+data.height)
                continue;
              // evaluate condition flags
              boolean condition = false;
              // Kind -1 always matches, kind 4 needs checkD to be false, and 0, 1, 3, 5 and 6 use
              // their controller checks. Any other kind, such as 2, leaves the condition false, so
              // that entry never matches.
              switch(data.kind) {
              case -1:
                condition = true;
                break;
              case 0:
                condition = getController().checkA();
                break;
              case 1:
                condition = getController().checkB();
                break;
              case 3:
                condition = getController().checkC();
                break;
              case 4:
                condition = !getController().checkD();
                break;
              case 5:
                condition = getController().checkD();
                break;
              case 6:
                condition = getController().checkE();
                break;
              }
              if(!condition)
                { }
              else {
                // capture and break match loop
                hoverKey = scene.
                  leftBand.keyAt(it.getSize()).
                    duplicate();
                hoverX = data.x;
                hoverY = data.y;
                break;
              }
            }
            it.delete();
          }
          // resolve zone from scene items
          if(hoverKey != null)
            { }
          else {
            Poolable it = ownerScene.nodeIterator();
            while(it.isInUse()) {
              Node node = (Node)it.getValue();
              if(!(node instanceof ItemSource))
                continue;
              // look up the interaction zone
              ItemSource source =
                (ItemSource)node;
              TextBuffer name = source.getLabel();
              if(name == null)
                continue;
              TriggerData data = (TriggerData)
                scene.leftBand.lookup(name);
              if(data == null)
                continue;
              // determine the horizontal offset
              int fx = data.x;
              // A negative coordinate centres the zone on the source. Example: x -1, width 40,
              // centerX 100 gives fx 80, covering 80 to 119.
              if(fx < 0)
                fx = source.getCenterX()-data.width/2;
              // determine the vertical offset
              int fy = data.y;
              if(fy < 0)
                fy = source.getCenterY()-data.height/2;
              if(cursorX < fx || cursorY < fy ||
                cursorX >= fx+data.width ||
                cursorY >= fy+data.height)
                continue;
              // capture the resolved zone
              hoverKey = name.duplicate();
              hoverX = fx;
              hoverY = fy;
              break;
            }
            it.delete();
          }
        }
        // resolve and launch the active marker
        TriggerData marker = currentMarker();
        if(marker == null)
          { }
        else {
          OverlayEffect effect = startTrigger(
            marker.key, true);
          if(effect == null)
            { }
          else {
            // hovering is set only when a trigger actually started, so a failed start leaves the
            // dwell logic to try again next tick.
            hovering = true;
            effect.setBubblePosition(
              cursorX, cursorY);
          }
        }
      }
    }
  }

  /**
   * Autoplay counts only while nothing is loaded and no autoplay step is armed. stepArmed stays
   * set until stop() resets the counters. A failed condition or missing key still resets
   * idleAccum, so the next attempt waits another full fadeTime.
   */
  private void tickIdle(int ticks) {
    if(stepArmed || isLoaded())
      idleAccum = 0;
    else {
      idleAccum += ticks;
      SceneEffect scene =
        (SceneEffect)getHandle();
      if(scene.rightBand == null ||
        idleAccum < scene.fadeTime)
        return;
      // reset the countdown timer
      idleAccum = 0;
      // select a random interaction marker
      int size = scene.rightBand.size();
      int index = ownerScene.getTimeOf(size);
      // A repeat of the last index moves to the next one, wrapping at the end. With size 3 and
      // last 2, index 2 becomes 3, which wraps to 0. With last 1, index 1 becomes 2.
      if(index == lastStepIndex &&
        ++index >= size)
        index = 0;
      // check marker condition flags
      TriggerData data = (TriggerData)
        scene.rightBand.get(index);
      boolean condition = false;
      switch(data.kind) {
      case -1:
        condition = true;
        break;
      case 0:
        condition = getController().checkA();
        break;
      case 1:
        condition = getController().checkB();
        break;
      case 3:
        condition = getController().checkC();
        break;
      case 4:
        condition = !getController().checkD();
        break;
      case 5:
        condition = getController().checkD();
        break;
      case 6:
        condition = getController().checkE();
        break;
      }
      if(!condition)
        return;
      // read the marker key
      if(scene.rightBand.keyAt(index) == null)
        return;
      // launch the marker overlay
      if(startTrigger(data.key, true) != null) {
        stepArmed = true;
        lastStepIndex = index;
      }
    }
  }

  /**
   * The tile must be a SceneEffect, otherwise this throws, because every other method casts the
   * handle to SceneEffect.
   */
  protected void loadFrom(BaseTile tile) {
    super.loadFrom(tile);
    if(!(tile instanceof SceneEffect))
      throw new RuntimeException(
        decodeString("") +
        tile);
    SceneEffect scene = (SceneEffect)tile;
  }

  // lifecycle

  public void prepare() {
    load();
  }

  /**
   * The trigger advances before hover and autoplay checks, so a trigger stopped this tick lets
   * hover and idle logic see nothing loaded right away.
   */
  public void step(int ticks) {
    advanceTime(ticks);
    checkHover(ticks);
    tickIdle(ticks);
  }

  public void lateUpdate() {
    releaseOverlay();
  }

  /**
   * The cursor is updated before the hit test so hover and dwell logic see every event. Events
   * inside the trigger's bounds are consumed, and forwarded to the child button when one exists.
   * The three handlers below follow the same pattern for their event types.
   */
  public boolean handleTouchStart(PooledMouseEventC event) {
    onCursorMoved(event.x, event.y);
    if(!isAnimating() || !hitTest(event.x, event.y))
      return false;
    if(childKey == null)
      { }
    else {
      Button button = (Button)ownerScene.
        getNodeByPeer(childKey);
      if(button != null)
        button.handleTouchStart(event);
    }
    return true;
  }

  public boolean handle(PooledMouseEventD event) {
    onCursorMoved(event.x, event.y);
    if(!isAnimating() || !hitTest(event.x, event.y))
      return false;
    if(childKey == null)
      { }
    else {
      Button button = (Button)ownerScene.
        getNodeByPeer(childKey);
      if(button != null)
        button.handle(event);
    }
    return true;
  }

  public boolean handleKeyUp(PooledMouseEventA event) {
    onCursorMoved(event.x, event.y);
    if(!isAnimating() || !hitTest(event.x, event.y))
      return false;
    if(childKey == null)
      { }
    else {
      Button button = (Button)ownerScene.
        getNodeByPeer(childKey);
      if(button != null)
        button.handleKeyUp(event);
    }
    return true;
  }

  public boolean handleKeyDown(PooledMouseEventB event) {
    onCursorMoved(event.x, event.y);
    if(!isAnimating() || !hitTest(event.x, event.y))
      return false;
    if(childKey == null)
      { }
    else {
      Button button = (Button)ownerScene.
        getNodeByPeer(childKey);
      if(button != null)
        button.handleKeyDown(event);
    }
    return true;
  }

  /**
   * Only the button matching childKey counts. The flag is acted on by the next advanceTime.
   */
  public void onEnter(Button button) {
    if(!(button.getPeer().equals(childKey)))
      return;
    childReady = true;
  }

  public void onExit(Button button) {
  }

  /**
   * A change from the matching button drops the key, so later lookups and clearSprites skip the
   * button.
   */
  public void onChange(Button button) {
    if(!(button.getPeer().equals(childKey)))
      return;
    childKey.delete();
    childKey = null;
  }

  // factory methods

  public static TriggerAnimator getInstance() {
    // Instances come from the shared pool and go back through delete(). reuse() and recycle()
    // reset their state between uses.
    return (TriggerAnimator)pool.acquire();
  }

  public void delete() {
    pool.release(this);
  }

  /**
   * Cursor starts at -1 so the first real position counts as movement and restarts the dwell
   * count.
   */
  public void reuse() {
    super.reuse();
    active = false;
    recycling = false;
    forward = false;
    hovering = false;
    stepArmed = false;
    lastStepIndex = -1;
    cursorX = -1;
    cursorY = -1;
  }

  /**
   * recycling is set before reset() so isActive() ignores the screen during teardown.
   */
  public void recycle() {
    recycling = true;
    reset();
    super.recycle();
  }

  // reflection support
  private static Class lookupClass;
  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, which needs no throws
   * clause in the static pool initializer.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // string decoding
  private static String decodeString(String text) {
    // Each character is XORed with one of five keys chosen by its position modulo 5, and the
    // result is built from the changed array.
    char[] chars = text.toCharArray();
    int length = chars.length;
    int index = 0;
    for(boolean more = (length > 1); more ? index < length : true; ) {
      more = false;
      char[] working = chars;
      int start = index;
      while(true) {
        char c = working[start];
        int key;
        switch(index % 5) {
        case 0:
          key = 23;
          break;
        case 1:
          key = 22;
          break;
        case 2:
          key = 32;
          break;
        case 3:
          key = 33;
          break;
        default:
          key = 79;
          break;
        }
        working[start] = (char)(c ^ key);
        ++index;
        if(length != 0) {
          more = true;
          break;
        }
        working = chars;
        start = length;
      }
    }
    return new String(chars);
  }
}
