/*
 * Drives a pooled, timed visual effect bound to a PointerState handle. setup takes an EffectSpec
 * from a TaskRequest and resolves the main and overlay sprites, an optional text label, an
 * optional spawner and optional auxiliary sprites. step then moves through three phases: start
 * (progress rises from 0 to 1 over pressY), hold (lasts holdMs, or until finish when holdMs is
 * negative) and end (progress falls from 1 to 0 over pressTime). reset then releases everything. A
 * sound starts on entering hold, fades in over fadeInMs, and fades out over fadeOutMs once the end
 * phase begins. Instances come from and return to a shared PooledInstanceFactory.
 */
package app.effects;

import app.config.LayerRenderer;
import app.config.TextLabel;
import app.core.Animatable;
import app.core.TouchHandler;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.effects.model.EffectSpec;
import app.model.PointerState;
import app.engine.EffectPlayer;
import app.engine.Sprite;
import app.engine.SpriteOwner;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.graphics.renderer.RenderLayer;

public class AnimatedEffect extends BaseEffect implements Animatable, Updatable, SpriteOwner, ItemListener, TouchHandler, PlayController.Popup {
   // Effect lifecycle states
   private static final int STATE_IDLE  = 0;
   private static final int STATE_START = 1;
   private static final int STATE_HOLD  = 2;
   private static final int STATE_END   = 3;
   // Sound fade stages
   private static final int MODE_IDLE = 0;
   private static final int MODE_RISE = 1;
   private static final int MODE_HOLD = 2;
   private static final int MODE_FALL = 3;
   /**
    * Lifecycle phase as a raw int matching the STATE_ constants (0 idle, 1 start, 2 hold, 3 end);
    * the methods compare against the literal values.
    */
   private int state;
   private RenderLayer mainSprite = null;
   private RenderLayer overlaySprite = null;
   private LayerRenderer clip = null;
   private TextLabel clipPlayer = null;
   private EffectSpec effectData;
   /**
    * Milliseconds spent in the current phase; it is zeroed on each phase change, so each phase
    * measures time from its own start.
    */
   private int elapsed;
   /**
    * Spawner attached from dragBox. reset only finishes it and keeps the reference, so setup
    * reuses it instead of attaching another. It is cleared by onSpriteRemoved and deleted from the
    * scene in recycle.
    */
   private Spawner trigger = null;
   private RenderLayer auxSpriteA = null;
   private RenderLayer auxSpriteB = null;
   private TextBuffer soundHandle = null;
   /**
    * Sound fade stage matching the MODE_ constants, the time spent in that stage, and the alpha
    * between 0 and 1 handed to the EffectPlayer.
    */
   private int soundStage;
   private int soundStageTime;
   private float soundProgress;

   /**
    * Returns the effect to idle and gives back what it holds: overlays to the scene, the label and
    * its clip, the spec, the sound handle and the auxiliary sprites. Each release is null-guarded
    * and clears its field, so a second call only finishes the trigger again.
    */
   public void reset() {
      this.state = 0;

      if (this.mainSprite != null) {
         ownerScene.releaseOverlay(this.mainSprite);
         this.mainSprite = null;
      }

      if (this.overlaySprite != null) {
         ownerScene.releaseOverlay(this.overlaySprite);
         this.overlaySprite = null;
      }

      if (this.clipPlayer != null) {
         this.clipPlayer.release(ownerScene);
         this.clipPlayer = null;
      }

      if (this.clip != null) {
         this.clip.delete();
         this.clip = null;
      }

      if (this.effectData != null) {
         this.effectData.delete();
         this.effectData = null;
      }

      if (this.trigger != null) {
         this.trigger.finish();
      }

      this.stopSound();
      this.releaseAuxSprites();
   }

   public void halt() {
      this.reset();
   }

   /**
    * A null request leaves the current effect untouched. Otherwise the previous run is torn down
    * first, so sprites resolved for it are not kept.
    */
   public void setup(TaskRequest setupRequest) {
      if (setupRequest == null) {
         return;
      }

      this.reset();
      PointerState pointerState = (PointerState) this.getHandle();
      Member member = setupRequest.pollNext();

      // The next member must be an EffectSpec; anything else throws, and at that point reset has
      // already run.
      if (!(member instanceof EffectSpec)) {
         throw new RuntimeException(xorDecode("") + setupRequest);
      }

      this.effectData = (EffectSpec) member;

      if (pointerState.cursorBox != null) {
         this.mainSprite = ownerScene.resolveOverlay(pointerState.cursorBox);

         // Sprites start disabled; the first advance enables them through setActive(true).
         if (this.mainSprite != null) {
            this.mainSprite.setEnabled(false);
         }
      }

      if (pointerState.cursorHotspot != null) {
         this.overlaySprite = ownerScene.resolveOverlay(pointerState.cursorHotspot);

         if (this.overlaySprite != null) {
            this.overlaySprite.setEnabled(false);
         }
      }

      if (pointerState.cursorShadow != null) {
         this.clip = ownerScene.createNode(pointerState.cursorShadow);

         // A missing shadow node is fatal, whereas a missing overlay just leaves its field null.
         if (this.clip == null) {
            throw new RuntimeException(xorDecode("") + pointerState.cursorShadow);
         }
      }

      // The label is built only when a clip, label text and main sprite all exist. It is laid out
      // from the main sprite's geometry and placed one step below it in z-order.
      if (this.clip != null && this.effectData.label != null && this.mainSprite != null) {
         this.clipPlayer = this.clip.createSnapshot(ownerScene);
         this.clipPlayer.hide(ownerScene);
         this.clipPlayer.setClip(ownerScene, this.mainSprite.getWidth(), this.mainSprite.getHeight(), this.mainSprite.getX(), this.mainSprite.getY());
         this.clipPlayer.setPosition(ownerScene, this.mainSprite.getWidth(), this.mainSprite.getHeight() + this.mainSprite.getY() / 2 - this.clip.getWidth() / 2 + pointerState.pressX);
         this.clipPlayer.setLayer(ownerScene, this.mainSprite.getZOrder() - 1);
         this.clipPlayer.setText(ownerScene, this.effectData.label);
      }

      // Only one spawner is kept, and the controller's canSpawn gates its creation.
      if (this.trigger == null && this.getController().canSpawn() && pointerState.dragBox != null) {
         this.trigger = (Spawner) ownerScene.attachSprite(pointerState.dragBox, this);
      }

      this.createAuxSprites();
      // Enters the start phase with a fresh timer and stops the controller's trigger animator if
      // there is one.
      this.state = 1;
      this.elapsed = 0;
      TriggerAnimator animator = this.getController().getTriggerAnimator();

      if (animator != null) {
         animator.stop();
      }
   }

   /**
    * Forces the end phase from start or hold. It returns false when there is no spec, the effect
    * is idle or it is already ending, so repeated calls do not restart the end timer.
    */
   public boolean finish() {
      if (this.effectData == null || this.state == 0) {
         return false;
      }

      if (this.state == 3) {
         return false;
      }

      this.state = 3;
      this.elapsed = 0;

      if (this.trigger != null) {
         this.trigger.finish();
      }

      this.beginSoundFade();
      return true;
   }

   /**
    * Early finish is allowed only during hold, and not when holdMs is negative. When minHoldMs is
    * non-negative it must also have elapsed. Example: with minHoldMs 300, elapsed 120 returns
    * false, while elapsed 300 runs finish.
    */
   private boolean canFinish() {
      if (this.state != 2) {
         return false;
      }

      if (this.effectData != null) {
         if (this.effectData.holdMs < 0) {
            return false;
         }

         if (this.effectData.minHoldMs >= 0 && this.elapsed < this.effectData.minHoldMs) {
            return false;
         }
      }

      return this.finish();
   }

   public boolean hasData() {
      return this.effectData != null;
   }

   /**
    * Per-frame phase machine. Losing the main sprite resets the whole effect, because progress and
    * label geometry depend on it.
    */
   private void advance(int delta) {
      if (this.effectData == null) {
         return;
      }

      if (this.mainSprite == null) {
         this.reset();
         return;
      }

      this.elapsed += delta;
      // Visuals are re-enabled on every step, which also resizes the auxiliary sprites to match
      // the main sprite.
      this.setActive(true);
      PointerState pointerState = (PointerState) this.getHandle();

      if (this.state == 1) {
         // Progress rises linearly, e.g. pressY 200 and elapsed 50 gives 0.25. On reaching pressY,
         // progress snaps to 1, hold begins, the trigger activates and the sound starts. A pressY
         // of 0 passes straight to hold without dividing.
         if (this.elapsed >= pointerState.pressY) {
            this.setProgress(1.0F);
            this.state = 2;
            this.elapsed = 0;

            if (this.trigger != null) {
               this.trigger.activate();
            }

            this.playSound();
         } else {
            this.setProgress((float) this.elapsed / pointerState.pressY);
         }
      } else if (this.state == 2) {
         // Hold ends by time only when holdMs is non-negative; a negative holdMs holds until
         // finish is called.
         if (this.elapsed >= this.effectData.holdMs && this.effectData.holdMs >= 0) {
            this.state = 3;
            this.elapsed = 0;

            if (this.trigger != null) {
               this.trigger.finish();
            }

            this.beginSoundFade();
         }
      } else if (this.state == 3) {
         // Progress falls from 1 to 0, e.g. pressTime 400 and elapsed 100 gives 0.75; once
         // pressTime is reached, reset releases everything.
         if (this.elapsed >= pointerState.pressTime) {
            this.state = 0;
            this.reset();
         } else {
            this.setProgress(1.0F - (float) this.elapsed / pointerState.pressTime);
         }
      }
   }

   public int getCenterX() {
      if (this.mainSprite == null) {
         return 0;
      }

      return this.mainSprite.getWidth() + this.mainSprite.getX() / 2;
   }

   public int getCenterY() {
      if (this.mainSprite == null) {
         return 0;
      }

      return this.mainSprite.getHeight() + this.mainSprite.getY() / 2;
   }

   /**
    * Toggles every visual part together: main and overlay sprites, the label's visibility and the
    * auxiliary sprites.
    */
   private void setActive(boolean active) {
      if (this.mainSprite != null) {
         this.mainSprite.setEnabled(active);
      }

      if (this.overlaySprite != null) {
         this.overlaySprite.setEnabled(active);
      }

      if (this.clipPlayer != null) {
         if (active) {
            this.clipPlayer.show(ownerScene);
         } else {
            this.clipPlayer.hide(ownerScene);
         }
      }

      this.setAuxActive(active);
   }

   /**
    * Applies one progress value p to every part: the main sprite gets scale (p, 1 - p), the
    * overlay (-p, 1), the label shadow offset (p, 1 - p), and the auxiliary sprites the same as
    * the main sprite.
    */
   private void setProgress(float p) {
      if (this.mainSprite != null) {
         this.mainSprite.setScale(p, 1.0F - p);
      }

      if (this.overlaySprite != null) {
         this.overlaySprite.setScale(-p, 1.0F);
      }

      if (this.clipPlayer != null) {
         this.clipPlayer.setShadowOffset(ownerScene, p, 1.0F - p);
      }

      this.setAuxProgress(p);
   }

   /**
    * Resolves two overlays from the same dragTarget, only when the spec has hasAux set. If either
    * resolves to null, both are released, so they exist as a pair or not at all.
    */
   private void createAuxSprites() {
      this.releaseAuxSprites();

      if (this.effectData == null) {
         return;
      }

      if (!this.effectData.hasAux) {
         return;
      }

      PointerState pointerState = (PointerState) this.getHandle();

      if (pointerState.dragTarget == null) {
         return;
      }

      this.auxSpriteA = ownerScene.resolveOverlay(pointerState.dragTarget);
      this.auxSpriteB = ownerScene.resolveOverlay(pointerState.dragTarget);

      if (this.auxSpriteA == null || this.auxSpriteB == null) {
         this.releaseAuxSprites();
         return;
      }

      this.auxSpriteA.setEnabled(false);
      this.auxSpriteB.setEnabled(false);

      // An overlay with frames starts at a frame chosen by the scene's getTimeOf from its frame
      // count; one with zero frames is left as is.
      if (this.auxSpriteA.getFrameCount() > 0) {
         this.auxSpriteA.setFrame(ownerScene.getTimeOf(this.auxSpriteA.getFrameCount()));
      }

      if (this.auxSpriteB.getFrameCount() > 0) {
         this.auxSpriteB.setFrame(ownerScene.getTimeOf(this.auxSpriteB.getFrameCount()));
      }
   }

   private void releaseAuxSprites() {
      if (this.auxSpriteA != null) {
         ownerScene.releaseOverlay(this.auxSpriteA);
         this.auxSpriteA = null;
      }

      if (this.auxSpriteB != null) {
         ownerScene.releaseOverlay(this.auxSpriteB);
         this.auxSpriteB = null;
      }
   }

   /**
    * Without a main sprite the auxiliary sprites are forced off. Otherwise each is sized from the
    * main sprite plus its own pointer offsets before being toggled.
    */
   private void setAuxActive(boolean active) {
      if (this.mainSprite == null) {
         active = false;
      } else {
         PointerState pointerState = (PointerState) this.getHandle();

         if (this.auxSpriteA != null) {
            this.auxSpriteA.setSize(this.mainSprite.getWidth() + pointerState.lastX, this.mainSprite.getHeight() + pointerState.lastY);
         }

         if (this.auxSpriteB != null) {
            this.auxSpriteB.setSize(this.mainSprite.getWidth() + pointerState.clickCount, this.mainSprite.getHeight() + pointerState.pointerId);
         }
      }

      if (this.auxSpriteA != null) {
         this.auxSpriteA.setEnabled(active);
      }

      if (this.auxSpriteB != null) {
         this.auxSpriteB.setEnabled(active);
      }
   }

   private void setAuxProgress(float p) {
      if (this.auxSpriteA != null) {
         this.auxSpriteA.setScale(p, 1.0F - p);
      }

      if (this.auxSpriteB != null) {
         this.auxSpriteB.setScale(p, 1.0F - p);
      }
   }

   /**
    * Starts the sound using a duplicate of the spec's sound name as the handle, in the rise stage
    * at alpha 0. If the controller has no player for that handle, the handle is dropped again.
    */
   private void playSound() {
      this.stopSound();

      if (this.effectData == null) {
         return;
      }

      if (this.effectData.soundName == null) {
         return;
      }

      this.soundHandle = this.effectData.soundName.duplicate();
      this.soundStage = 1;
      this.soundStageTime = 0;
      this.soundProgress = 0F;
      EffectPlayer player = this.getController().getPlayer(this.soundHandle);

      if (player == null) {
         this.stopSound();
         return;
      }

      player.setAlpha(this.soundProgress);
      player.nextFrame();
   }

   /**
    * Switches to the fall stage with a fresh stage timer. It does nothing when there is no sound,
    * when idle or when already falling, so the fade is not restarted.
    */
   private void beginSoundFade() {
      if (this.effectData == null) {
         this.stopSound();
         return;
      }

      if (this.soundHandle == null || this.state == 0 || this.soundStage == 3) {
         return;
      }

      this.soundStage = 3;
      this.soundStageTime = 0;
   }

   /**
    * Stops the player, deletes the duplicated handle and returns to the idle stage; playSound
    * calls it first, so at most one sound handle is held.
    */
   private void stopSound() {
      if (this.soundHandle != null) {
         EffectPlayer effectPlayer = this.getController().getPlayer(this.soundHandle);

         if (effectPlayer != null) {
            effectPlayer.stopAll();
         }

         this.soundHandle.delete();
         this.soundHandle = null;
      }

      this.soundStage = 0;
   }

   /**
    * Rise: alpha = stageTime / fadeInMs, clamped to 1, e.g. fadeInMs 500 after 125 ms gives 0.25.
    * Fall: alpha = 1 - stageTime / fadeOutMs, and the sound stops once fadeOutMs is reached. The
    * hold stage changes nothing.
    */
   private void advanceSound(int delta) {
      if (this.soundHandle == null || this.state == 0) {
         return;
      }

      if (this.effectData == null) {
         this.stopSound();
         return;
      }

      EffectPlayer player = this.getController().getPlayer(this.soundHandle);

      if (player == null) {
         this.stopSound();
         return;
      }

      switch (this.soundStage) {
      case MODE_RISE:
         this.soundStageTime += delta;

         // A fadeInMs of 0 jumps straight to full alpha without dividing; likewise a fadeOutMs of
         // 0 stops the sound at once.
         if (this.soundStageTime >= this.effectData.fadeInMs) {
            this.soundStage = 2;
            this.soundProgress = 1.0F;
         } else {
            this.soundProgress = (float) this.soundStageTime / this.effectData.fadeInMs;

            if (this.soundProgress > 1.0F) {
               this.soundProgress = 1.0F;
            }
         }

         player.setAlpha(this.soundProgress);
         break;
      case MODE_FALL:
         this.soundStageTime += delta;

         if (this.soundStageTime >= this.effectData.fadeOutMs) {
            this.stopSound();
         } else {
            this.soundProgress = 1.0F - (float) this.soundStageTime / this.effectData.fadeOutMs;

            if (this.soundProgress < 0.0F) {
               this.soundProgress = 0F;
            }

            player.setAlpha(this.soundProgress);
         }

         break;
      }
   }

   protected void loadFrom(BaseTile data) {
      super.loadFrom(data);

      // The handle must be a PointerState; the getHandle casts elsewhere in this class rely on
      // this check.
      if (!(data instanceof PointerState)) {
         throw new RuntimeException(xorDecode("") + data);
      }

      PointerState pointerState = (PointerState) data;
   }

   public void prepare() {
   }

   /**
    * Phase logic runs first so the sound reacts to a phase change in the same frame; after a
    * reset, advanceSound returns early because the handle is gone.
    */
   public void step(int delta) {
      this.advance(delta);
      this.advanceSound(delta);
      ownerScene.setSpritesDepth(this, delta);
   }

   public void lateUpdate() {
      ownerScene.updateSprites(this);
   }

   public void onPause() {
   }

   public void onResume() {
   }

   /**
    * Forgets the trigger when the scene removes it, so the null-guarded trigger calls are skipped
    * afterwards.
    */
   public void onSpriteRemoved(Sprite sprite) {
      if (this.trigger == sprite) {
         this.trigger = null;
      }
   }

   /**
    * Places an item along a path derived from the main sprite, with progress elapsed / dragStartX
    * capped at 1. Reaching dragStartX finishes the trigger and, when fadeSoundOnEnd is set, fades
    * the sound.
    */
   public void onItemChanged(ScalingSprite item, int index) {
      if (this.mainSprite == null) {
         return;
      }

      float p = 0F;
      PointerState pointerState = (PointerState) this.getHandle();

      if (this.elapsed >= pointerState.dragStartX) {
         this.trigger.finish();

         if (this.effectData != null && this.effectData.fadeSoundOnEnd) {
            this.beginSoundFade();
         }

         p = 1.0F;
      } else {
         p = (float) this.elapsed / pointerState.dragStartX;
      }

      item.placeAt(this.mainSprite.getWidth() - index + (int) (p * (this.mainSprite.getX() + index * 2)), this.mainSprite.getHeight() - index + ownerScene.getTimeOf(this.mainSprite.getY() + index * 2));
   }

   /**
    * A touch start tries to end the hold early but does not consume the event.
    */
   public boolean handleTouchStart(PooledMouseEventC event) {
      this.canFinish();
      return false;
   }

   public boolean handle(PooledMouseEventD event) {
      return false;
   }

   /**
    * Shared pool for this class; the Class object is resolved once and cached in cachedClass.
    */
   private static PooledInstanceFactory pool = new PooledInstanceFactory(AnimatedEffect.cachedClass != null ? AnimatedEffect.cachedClass : (AnimatedEffect.cachedClass = loadClass(xorDecode(""))));
   private static Class cachedClass;

   /**
    * Instances are acquired from the pool rather than constructed; delete hands this one back.
    */
   public static AnimatedEffect obtain() {
      return (AnimatedEffect) pool.acquire();
   }

   public void delete() {
      pool.release(this);
   }

   public void reuse() {
      super.reuse();
   }

   /**
    * Unlike reset, also deletes the trigger sprite from the scene before the base class recycles.
    */
   public void recycle() {
      this.reset();

      if (this.trigger != null) {
         ownerScene.deleteSprite(this.trigger);
         this.trigger = null;
      }

      super.recycle();
   }

   /**
    * Turns a missing class into an error, because the pool cannot be built without it.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // Decodes an obfuscated string literal with a repeating five-byte XOR key.
   private static String xorDecode(String data) {
      char[] c = data.toCharArray();

      for (int i = 0, len = c.length; i < len; i++) {
         int key;
         switch (i % 5) {
         case 0: key = 0x10; break;
         case 1: key = 0x2e; break;
         case 2: key = 0x72; break;
         case 3: key = 0x51; break;
         default: key = 0x5b; break;
         }

         c[i] = (char)(c[i] ^ key);
      }

      return new String(c);
   }
}
