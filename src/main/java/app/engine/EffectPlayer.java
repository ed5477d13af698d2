/*
 * Plays an EffectDef as a set of painters that nextFrame cycles through, built by prepare once the
 * effect's asset is available. When the scene is flagged, prepare first goes through startLoading,
 * which either finds the asset in the host or starts a SoundRequest on companion data; step then
 * calls checkLoaded each tick, which stores the result under the asset key and resumes with
 * nextFrame or prepare. The loading flag covers assetKey, combinedKey, loadedAsset and loader, and
 * releaseResources frees them together. reuse must run first because it creates the painter list.
 */
package app.engine;

import app.core.Animatable;
import app.core.Node;
import app.core.event.BaseTile;
import app.engine.defs.EffectDef;
import neat.pool.Errors;
import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.pool.PooledStringBuilder;
import neat.system.PooledInstanceFactory;
import neat.system.applet.AppletHost2;
import neat.system.applet.ByteChunk;
import neat.system.applet.SoundRequest;
import neat.system.graphics.renderer.Painter;
import neat.system.graphics.renderer.Scene;
import neat.system.graphics.renderer.SourceInfo;

/**
 * Plays an effect made of several Painters, switching to the next one each
 * time nextFrame() is called, with an optional hold time between switches.
 *
 * Before the painters are created the effect's asset is loaded: when the
 * host does not have it yet, a companion data entry is looked up by name and
 * loaded with a SoundRequest, and the result is stored in the host under the
 * asset's key. Starting a load for an effect that keeps its asset loaded may
 * first reset the other such effects.
 */
public class EffectPlayer extends BaseWidget implements Animatable {

  public static final boolean VERBOSE = true;
  public static final boolean DEBUG = false;

  private boolean prepared;
  private PooledArrayList2 renderers = null;
  private int frameIndex;
  private int holdTimer;
  private boolean wasFlagged;
  private boolean enabled;
  private float alpha;
  private float scale;
  private boolean interruptOnStart;
  private boolean loading;
  private boolean pendingEnable;
  private TextBuffer assetKey = null;
  private TextBuffer combinedKey = null;
  private ByteChunk loadedAsset = null;
  private SoundRequest loader = null;


  /**
   * Returns true once painters exist or there is nothing to build, false while a load is in
   * progress; the argument says whether checkLoaded should advance a frame when that load
   * finishes.
   */
  public boolean prepare(boolean on) {
    if (prepared) return true;

    EffectDef def = (EffectDef) getHandle();
    if (def.source == null) {
      prepared = true;
      return true;
    }

    // Starts the asynchronous load when needed; returns false while it is
    // still running.
    if (!tryPrepare(on)) return false;

    Scene scene = ownerScene.getRenderer();
    AppletHost2 host = (AppletHost2) ownerScene.lookup(AppletHost2.contextKey);

    alpha = def.source.alpha;

    // Builds repeatCount painters, each drawn from the same source; with zero, no painters are
    // made and nextFrame does nothing.
    for (int i = 0; i < def.repeatCount; i++) {
      Painter renderer = scene.getPalette();
      renderer.draw(host, def.source, ownerScene.getKeyA());
      renderers.add(renderer);
    }
    // prepared is set before applyScale because applyScale skips unprepared effects.
    prepared = true;

    applyScale();

    return true;
  }

  /**
   * isDone and isRunning are exact opposites; ActionSequencer waits for isRunning to turn false.
   */
  public boolean isDone() {
    if (prepared) return true;
    return !isLoading();
  }

  public boolean isRunning() {
    if (prepared) return false;
    return isLoading();
  }

  private void resetState() {
    // Painters are stopped before being handed back to the scene's palette.
    stopAll();

    Scene scene = ownerScene.getRenderer();
    Poolable it = renderers.iterator();

    while (it.isInUse()) {
      Painter renderer = (Painter) it.getValue();
      scene.setPalette(renderer);
    }
    it.delete();
    renderers.clear();
    frameIndex = 0;
    holdTimer = 0;
    prepared = false;

    // Effects that keep their asset loaded drop it from the host here.
    if (!isRepeating()) return;
    reloadAsset();
  }

  /**
   * Watches the scene flag and counts the hold down: with holdMs 100 and 16 ms ticks the timer
   * reaches 4 after six ticks and is clamped to 0 on the seventh.
   */
  private void updateTimers(int deltaMs) {
    if (wasFlagged != ownerScene.isFlagged()) {
      wasFlagged = ownerScene.isFlagged();

      EffectDef def = (EffectDef) getHandle();
      // Stop the painters whenever the engine flag changes.
      if (def.loop) {
        Poolable it = renderers.iterator();
        while (it.isInUse()) {
          Painter renderer = (Painter) it.getValue();
          if (wasFlagged) {
            renderer.end();
          }
          renderer.end();
        }
        it.delete();
      }
    }

    if (holdTimer > 0) {
      holdTimer -= deltaMs;
      if (holdTimer < 0) holdTimer = 0;
    }
  }

  /**
   * Starts the next painter. Nothing happens while disabled, loading or holding; frameIndex moves
   * before begin, so with three painters successive calls after prepare start indexes 1, 2, 0, 1.
   */
  public void nextFrame() {
    if (!enabled) return;

    // prepare(true) records that a frame should be advanced when a pending load completes.
    if (!prepare(true)) return;

    if (holdTimer > 0) return;

    if (renderers.isEmpty()) return;

    frameIndex++;
    if (frameIndex >= renderers.count()) frameIndex = 0;
    ((Painter) renderers.get(frameIndex)).begin();

    EffectDef def = (EffectDef) getHandle();
    // A hold of zero or less lets the next call advance at once.
    if (def.holdMs > 0) holdTimer = def.holdMs;
  }

  public void stopAll() {
    Poolable it = renderers.iterator();
    while (it.isInUse()) {
      Painter renderer = (Painter) it.getValue();
      renderer.end();
    }
    it.delete();
    holdTimer = 0;
  }

  /**
   * Reports the definition's autoStart flag.
   */
  public boolean isLooped() {
    EffectDef def = (EffectDef) getHandle();
    if (def.autoStart) return true;
    return false;
  }

  /**
   * Reports keepLoaded; such effects keep their asset in the host until reset, and ActionSequencer
   * removes them at once instead of waiting.
   */
  public boolean isRepeating() {
    EffectDef def = (EffectDef) getHandle();
    if (def.keepLoaded) return true;
    return false;
  }

  /**
   * Disabling stops all painters; enabling starts none until the next nextFrame.
   */
  public void setEnabled(boolean on) {
    if (enabled == on) return;
    enabled = on;
    if (!enabled) stopAll();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setAlpha(float a) {
    alpha = a;
    applyScale();
  }

  public void setScale(float s) {
    scale = s;
    applyScale();
  }

  /**
   * Sends the eased product of alpha and scale to the painters; alpha 0.5 with scale 1 gives 0.9.
   */
  private void applyScale() {
    if (!prepared) return;
    float eased = easeCurve(alpha * scale);
    Poolable it = renderers.iterator();

    while (it.isInUse()) {
      Painter renderer = (Painter) it.getValue();
      renderer.setAlpha(eased);
    }
    it.delete();
  }

  /**
   * Piecewise linear: exactly 0 and 1 map to themselves, values below 0.5 rise from 0.6 toward 0.9
   * (0.25 gives 0.75), values from 0.5 rise from 0.9 toward 1 (0.75 gives 0.95), and inputs above
   * 1 exceed 1 (2 gives 1.2).
   */
  private float easeCurve(float t) {
    if (t == 0) return 0f;
    if (t == 1f) return 1f;
    float knee = 0.5f;
    float buildAtKnee = 0.6f;
    float target = 0.9f;
    if (t < knee) return buildAtKnee + (target - buildAtKnee) * (t / knee);
    return target + (1f - target) * (t - knee) / knee;
  }

  public void reset() {
    resetState();
  }

  private void interruptOthers() {
    stopOtherEffects();
  }

  public void setInterruptOnStart(boolean on) {
    if (interruptOnStart == on) return;
    interruptOnStart = on;
  }

  private boolean tryPrepare(boolean on) {
    return startLoading(on);
  }

  private void release() {
    releaseResources();
  }

  private void onFrame(int deltaMs) {
    checkLoaded(deltaMs);
  }

  private void reloadAsset() {
    reload();
  }

  public boolean isLoading() {
    return hasPendingLoad();
  }

  /**
   * Resets the other keepLoaded EffectPlayers in the scene, which drops their assets from the
   * host.
   */
  private void stopOtherEffects() {
    Poolable it = ownerScene.nodeIterator();
    while (it.isInUse()) {
      Node obj = (Node) it.getValue();
      if (!(obj instanceof EffectPlayer)) continue;
      EffectPlayer player = (EffectPlayer) obj;
      if (player == this) continue;
      if (!player.isRepeating()) continue;
      player.reset();
    }
    it.delete();
  }

  /**
   * Returns true when painters can be built now and false while a load runs. Nothing loads when
   * the scene is not flagged, and a repeat call during a load only updates the frame request.
   */
  private boolean startLoading(boolean on) {
    if (!ownerScene.isFlagged()) return true;
    if (loading) {
      pendingEnable = on;
      return false;
    }
    if (interruptOnStart && isRepeating()) interruptOthers();

    EffectDef def = (EffectDef) getHandle();

    if (def.source == null) return true;

    ownerScene.getRenderer();
    AppletHost2 host = (AppletHost2) ownerScene.lookup(AppletHost2.contextKey);

    // loading is set before the exits below so that releaseResources, which acts only while
    // loading, frees assetKey on each early return.
    loading = true;
    pendingEnable = on;
    assetKey = Errors.combine(def.source.texture, ownerScene.getKeyA());

    // An asset the host already holds as a layer or as data needs no load.
    if (host.findLayer(assetKey) != null) {
      releaseResources();
      return true;
    }

    if (host.findData(assetKey) != null) {
      releaseResources();
      return true;
    }

    // Build the key of the companion entry from the key without its extension.
    PooledStringBuilder path = PooledStringBuilder.obtain();
    // The extension starts at the last dot and a key without one is used whole, so "fx/spark.png"
    // becomes "fx/spark" followed by the suffix.
    int dotPos = assetKey.lastIndexOf('.');
    if (dotPos < 0) {
      path.append(assetKey);
    }else {
      TextBuffer name = assetKey.substring(0, dotPos);
      path.append(name);
      name.delete();
    }
    path.append(unscramble5(""));
    combinedKey = path.snapshot();

    loadedAsset = host.findData(combinedKey);

    // Without companion data the painters are built from whatever the host has.
    if (loadedAsset == null) {
      releaseResources();
      return true;
    }

    // The request runs on the companion bytes with a host layer as its target and is polled by
    // checkLoaded on later ticks.
    loader = SoundRequest.obtain();
    SourceInfo target = host.getLayer(10000);
    loader.start(loadedAsset.read(), loadedAsset.size(), false, 0, 0, target);

    return false;
  }

  /**
   * Frees all parts of a load and clears the flag; when no load is pending it does nothing.
   */
  private void releaseResources() {
    if (!loading) return;
    loading = false;
    if (assetKey != null) {
      assetKey.delete();
      assetKey = null;
    }
    if (combinedKey != null) {
      combinedKey.delete();
      combinedKey = null;
    }
    if (loadedAsset != null) {
      loadedAsset.release();
      loadedAsset = null;
    }
    if (loader != null) {
      loader.delete();
      loader = null;
    }
  }

  /**
   * A stopped request is dropped without storing anything, so the next prepare call starts the
   * load again.
   */
  private void checkLoaded(int deltaMs) {
    if (!loading) return;
    if (loader.isStopped()) {
      releaseResources();
      return;
    }
    if (!loader.isLoaded()) return;
    AppletHost2 host = (AppletHost2) ownerScene.lookup(AppletHost2.contextKey);

    // Effects that do not keep their asset loaded drop the companion data.
    if (!isRepeating()) {
      if (loadedAsset != null) {
        loadedAsset.release();
        loadedAsset = null;
      }

      // The companion entry is removed while combinedKey is still alive, before releaseResources
      // deletes it.
      host.remove(combinedKey);
    }

    SourceInfo target = loader.takeTarget();
    // Stored under assetKey before releaseResources frees that key.
    host.put(assetKey, target);

    boolean on = pendingEnable;

    releaseResources();

    // Resumes what the caller asked for: a frame advance, or only building the painters.
    if (on) nextFrame();

    else prepare(false);
  }

  /**
   * Cancels any load and removes the asset from the host, so the next prepare does not find it
   * there.
   */
  private void reload() {
    releaseResources();
    EffectDef def = (EffectDef) getHandle();
    if (def.source == null) return;
    AppletHost2 host = (AppletHost2) ownerScene.lookup(AppletHost2.contextKey);
    TextBuffer path = Errors.combine(def.source.texture, ownerScene.getKeyA());
    host.remove(path);
    path.delete();
  }

  public boolean hasPendingLoad() {
    return loading;
  }

  // ---------- lifecycle ----------

  protected void attachHandle(BaseTile definition) {
    super.attachHandle(definition);
    // Rejects any definition other than an EffectDef.
    if (!(definition instanceof EffectDef)) {
      throw new RuntimeException(new StringBuffer(unscramble5(""))
          .append(definition).toString());
    }
    EffectDef def = (EffectDef) definition;
  }

  public void prepare() {
  }

  /**
   * Timers run before the load check, so a load finishing this tick calls nextFrame with the hold
   * already counted down.
   */
  public void step(int deltaMs) {
    updateTimers(deltaMs);
    onFrame(deltaMs);
  }

  public int getPriority() {
    return 0;
  }

  // ---------- pool ----------

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Class loadedClass;

  /**
   * XORs the characters with one of five keys chosen by position modulo 5.
   */
  private static String unscramble5(String s) {
    char[] c = s.toCharArray();
    int n = c.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0: key = 86; break;
        case 1: key = 104; break;
        case 2: key = 75; break;
        case 3: key = 93; break;
        default: key = 61; break;
      }
      c[i] = (char) ((int) c[i] ^ key);
      i++;
    } while (i < n);
    return new String(c);
  }

  /**
   * The pool is built once, at class initialisation, from the class found by name.
   */
  private static PooledInstanceFactory POOL = new PooledInstanceFactory(loadedClass != null ? loadedClass : (loadedClass = loadClass(unscramble5(""))));

  public static EffectPlayer obtain() {
    return (EffectPlayer) POOL.acquire();
  }

  public void delete() {
    POOL.release(this);
  }

  /**
   * Creates the painter list that most methods read; effects start enabled, at full alpha and
   * scale, and set to interrupt other keepLoaded effects on start.
   */
  public void reuse() {
    super.reuse();
    prepared = false;
    renderers = PooledArrayList2.obtain();
    frameIndex = 0;
    wasFlagged = false;
    enabled = true;
    alpha = 1f;
    scale = 1f;
    interruptOnStart = true;
  }

  /**
   * Painters go back to the scene and any load is freed before the list itself is deleted.
   */
  public void recycle() {
    resetState();
    release();
    renderers.delete();
    renderers = null;
    super.recycle();
  }
}
