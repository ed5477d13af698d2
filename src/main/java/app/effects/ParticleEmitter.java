/*
 * Keeps a running count shown as a comma-grouped text label and spawns SlideEffect sprites on
 * request. It also runs a timed, snaking sweep over a board occupancy mask that drops
 * FadeScaleSprite glows on cells and reports each finished group to the controller. Configuration
 * comes from the PooledPanel handle. setup, which prepare also runs, creates the label clip and
 * the two border clips that spawned slides receive, and release gives them back. step advances the
 * sweep, and lateUpdate redraws the label only when the count changed.
 */
package app.effects;

import app.config.LayerRenderer;
import app.config.TextLabel;
import app.core.Animatable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.model.PooledPanel;
import app.engine.Sprite;
import app.engine.SpriteOwner;
import app.grid.TileMap;
import neat.pool.PooledIntStack;
import neat.pool.Poolable;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class ParticleEmitter extends BaseEffect implements Animatable, Updatable, SpriteOwner, PlayController.ScorePanel {
   private static PooledInstanceFactory pool = new PooledInstanceFactory(ParticleEmitter.cachedClass != null ? ParticleEmitter.cachedClass : (ParticleEmitter.cachedClass = loadClass(xorDecode(""))));
   /**
    * The displayed total; dirty marks that the label text must be rebuilt in the next lateUpdate.
    */
   private int count;
   private boolean dirty;
   private LayerRenderer clip = null;
   private TextLabel clipPlayer = null;
   private LayerRenderer startClip = null;
   private LayerRenderer endClip = null;
   private boolean emitting;
   /**
    * Milliseconds accumulated toward the next sweep tick, compared with durationMs.
    */
   private int tickCounter;
   /**
    * rowIndex is the cell offset within the current line, with -1 meaning the next line must be
    * chosen. colIndex is the line number. direction is +1 or -1 and flips at each line end, so
    * successive lines are walked in opposite directions.
    */
   private int rowIndex;
   private int colIndex;
   private int direction;
   /**
    * Mask of gridWidth * gridHeight entries stored line by line; cells holding -1 are where glows
    * are placed, and any other value ends a group.
    */
   private PooledIntStack occupancy = null;
   /**
    * sweepCount counts glows in the current group; sampleCount and sumX/sumY collect their spawn
    * positions so the report can use the mean.
    */
   private int sweepCount;
   private int sampleCount;
   private int sumX;
   private int sumY;
   /**
    * Number of full-width groups reported since emission started; it offsets their id and numbers
    * their key text.
    */
   private int burstIndex;
   private static Class cachedClass;

   /**
    * Starts from a clean slate by releasing everything first; a configured baseTexture that fails
    * to resolve aborts with an exception.
    */
   public void setup() {
      this.release();
      PooledPanel config = (PooledPanel) this.getHandle();

      if (config.baseTexture != null) {
         this.clip = ownerScene.createNode(config.baseTexture);

         if (this.clip == null) {
            throw new RuntimeException(xorDecode("") + config.baseTexture + "");
         }

         this.dirty = true;
      }

      this.loadStartEffects();
      this.resetCount();
   }

   /**
    * Releases spawned sprites and border clips first, then the sweep mask, then the label before
    * the clip it was made from.
    */
   public void release() {
      this.unloadStartEffects();
      this.stopAndUnregister();

      if (this.clipPlayer != null) {
         this.clipPlayer.release(ownerScene);
         this.clipPlayer = null;
      }

      if (this.clip != null) {
         ownerScene.releaseLayer(this.clip);
         this.clip = null;
      }
   }

   /**
    * Pushes 0 to the controller and marks the label for redraw.
    */
   public void resetCount() {
      this.count = 0;
      this.getController().updateCount(this.count);
      this.dirty = true;
   }

   public void restart() {
      this.resetCount();
   }

   /**
    * Negative deltas are rejected with an exception. The new total is pushed to the controller,
    * the label is marked dirty, and delta is returned unchanged.
    */
   public int addCount(int delta) {
      if (delta < 0) {
         throw new RuntimeException(xorDecode(""));
      }

      PooledPanel pooledPanel = (PooledPanel) this.getHandle();
      int period = pooledPanel.frameIndex + 1;
      int oldStep = this.count / period;
      this.count += delta;
      int newStep = this.count / period;
      this.getController().updateCount(this.count);
      this.dirty = true;
      return delta;
   }

   public int getCount() {
      return this.count;
   }

   /**
    * Creates the label from the clip the first time it is needed, then rebuilds its text only when
    * dirty, so frames with an unchanged count skip the work.
    */
   protected void updateLabel() {
      if (!this.dirty) {
         return;
      }

      if (this.clip == null) {
         return;
      }

      // dirty is cleared before building; an addCount later in the same frame sets it again for
      // the next frame.
      this.dirty = false;
      PooledPanel config = (PooledPanel) this.getHandle();

      if (this.clipPlayer == null) {
         this.clipPlayer = this.clip.createSnapshot(ownerScene);

         // A negative anchor keeps the label's default layer.
         if (config.anchor >= 0) {
            this.clipPlayer.setLayer(ownerScene, config.anchor);
         }

         this.clipPlayer.setClip(ownerScene, config.offsetX, config.offsetY, config.tintR, config.tintG);
         this.clipPlayer.setPosition(ownerScene, config.offsetX, config.offsetY);
         this.clipPlayer.setSelected(ownerScene, true);
      }

      // Digits are written in reverse with a comma every three, then reversed.
      PooledStringBuilder pooledStringBuilder = PooledStringBuilder.obtain();
      // Example for 1005: chunk 5 gives 5, then 0 and 0 because remainder is still at least 1000,
      // then a comma. The next pass gives 1 and stops, producing "500,1", which reverses to
      // "1,005". A count of 0 produces "0".
      int remainder = this.count;

      do {
         int chunk = remainder % 1000;

         for (int i = 0; i < 3; i++) {
            pooledStringBuilder.append(chunk % 10);
            chunk /= 10;

            if (chunk == 0 && remainder < 1000) {
               break;
            }
         }

         remainder /= 1000;

         if (remainder != 0) {
            pooledStringBuilder.append(',');
         } else {
            break;
         }
      } while (true);

      pooledStringBuilder.reverse();

      // overlayTexture is appended after the reversal, so it reads as a suffix.
      if (config.overlayTexture != null) {
         pooledStringBuilder.append(config.overlayTexture);
      }

      // The text snapshot is deleted right after being handed to the label.
      TextBuffer pooledString = pooledStringBuilder.snapshot();
      this.clipPlayer.setText(ownerScene, pooledString);
      this.clipPlayer.show(ownerScene);
      pooledString.delete();
   }

   /**
    * Resolves the two clips that spawnEffect passes to each SlideEffect; a configured texture that
    * cannot be resolved is fatal.
    */
   private void loadStartEffects() {
      PooledPanel config = (PooledPanel) this.getHandle();

      if (config.borderTop != null) {
         this.startClip = ownerScene.createNode(config.borderTop);

         if (this.startClip == null) {
            throw new RuntimeException(xorDecode("") + config.borderTop);
         }
      }

      if (config.borderLeft != null) {
         this.endClip = ownerScene.createNode(config.borderLeft);

         if (this.endClip == null) {
            throw new RuntimeException(xorDecode("") + config.borderLeft);
         }
      }
   }

   /**
    * Removes this owner's sprites, which were handed startClip and endClip, before clearing and
    * deleting those clips.
    */
   private void unloadStartEffects() {
      ownerScene.removeOwnerSprites(this);

      if (this.startClip != null) {
         this.startClip.clearState(ownerScene);
         this.startClip.delete();
         this.startClip = null;
      }

      if (this.endClip != null) {
         this.endClip.clearState(ownerScene);
         this.endClip.delete();
         this.endClip = null;
      }
   }

   /**
    * Picks the sprite template by echoMode: 2 or more prefers shadowLayer, 1 or more borderBottom,
    * otherwise borderRight. An unset template falls through, e.g. echoMode 2 without shadowLayer
    * uses borderBottom. Nothing spawns without startClip.
    */
   public void spawnEffect(TextBuffer label, int x, int y, int echoMode) {
      if (this.startClip == null) {
         return;
      }

      PooledPanel config = (PooledPanel) this.getHandle();
      SlideEffect effect = null;

      if (echoMode >= 2 && config.shadowLayer != null) {
         effect = (SlideEffect) ownerScene.attachSprite(config.shadowLayer, this);
      } else if (echoMode >= 1 && config.borderBottom != null) {
         effect = (SlideEffect) ownerScene.attachSprite(config.borderBottom, this);
      } else if (config.borderRight != null) {
         effect = (SlideEffect) ownerScene.attachSprite(config.borderRight, this);
      } else {
         return;
      }

      if (effect == null) {
         return;
      }

      // The final flag is true when the scene reports nothing pending.
      effect.setLayers(this.startClip, this.endClip, label, !ownerScene.hasPending());
      effect.setOffset(x, y);
   }

   /**
    * Deletes only this owner's SlideEffect sprites, leaving glows in place, and frees the snapshot
    * afterwards.
    */
   public void removeSpawnedEffects() {
      Poolable snapshot = ownerScene.getSpritesOf(this);

      while (snapshot.isInUse()) {
         Sprite sprite = (Sprite) snapshot.getValue();

         if (sprite instanceof SlideEffect) {
            ownerScene.deleteSprite(sprite);
         }
      }

      snapshot.delete();
   }

   public void startEmission() {
      this.stopEmission();
      PooledPanel config = (PooledPanel) this.getHandle();

      if (config.glowLayer == null) {
         return;
      }

      ContentScrollView listView = this.getController().getScrollView();

      if (listView == null) {
         return;
      }

      int gridX = listView.getMarginLeft();
      int gridY = listView.getMarginTop();
      int gridWidth = listView.getContentWidth();
      int gridHeight = listView.getContentHeight();

      // In any of the four modes the area starts one line lower and is one line shorter.
      if (this.getController().isModeA() || this.getController().isModeB() || this.getController().isModeC() || this.getController().isModeD()) {
         gridY++;
         gridHeight--;
      }

      BoardController gridView = this.getController().getBoard();

      if (gridView == null) {
         return;
      }

      this.occupancy = gridView.buildMask(gridX, gridY, gridWidth, gridHeight);

      if (this.occupancy == null) {
         return;
      }

      this.emitting = true;
      this.rowIndex = -1;
      this.colIndex = -1;
      this.direction = 1;
      this.tickCounter = 0;
      this.burstIndex = 0;
   }

   public void stopEmission() {
      this.emitting = false;

      if (this.occupancy != null) {
         this.occupancy.delete();
         this.occupancy = null;
      }
   }

   public boolean isEmitting() {
      return this.emitting;
   }

   private void stopAndUnregister() {
      this.stopEmission();
      ownerScene.removeOwnerSprites(this);
   }

   /**
    * Allows at most one glow per call: the counter resets to 0 on a tick instead of keeping the
    * overshoot, so a 40 ms frame with durationMs 30 still yields one spawn.
    */
   private void advanceEmission(int delta) {
      if (!this.emitting) {
         return;
      }

      PooledPanel config = (PooledPanel) this.getHandle();
      this.tickCounter += delta;

      if (this.tickCounter < config.durationMs) {
         return;
      }

      this.tickCounter = 0;
      ContentScrollView listView = this.getController().getScrollView();

      if (listView == null) {
         return;
      }

      int gridX = listView.getMarginLeft();
      int gridY = listView.getMarginTop();
      int gridWidth = listView.getContentWidth();
      int gridHeight = listView.getContentHeight();

      // Must match the adjustment in startEmission, or line offsets into occupancy would not line
      // up with the mask built there.
      if (this.getController().isModeA() || this.getController().isModeB() || this.getController().isModeC() || this.getController().isModeD()) {
         gridY++;
         gridHeight--;
      }

      TileMap grid = ownerScene.getCamera();

      // Move to the next line and find its first free cell in the sweep direction.
      while (this.rowIndex < 0) {
         if (this.colIndex < 0) {
            this.colIndex = 0;
         } else {
            this.colIndex++;

            if (this.colIndex < 0 || this.colIndex >= gridHeight) {
               this.stopEmission();
               return;
            }
         }

         this.sweepCount = 0;
         this.sampleCount = 0;
         int row = this.colIndex * gridWidth;

         for (int i = 0; i < gridWidth; i++) {
            int c;

            if (this.direction > 0) {
               c = i;
            } else {
               c = gridWidth - i - 1;
            }

            if (this.occupancy.get(row + c) == -1) {
               this.rowIndex = c;
               break;
            }
         }
      }

      if (config.glowLayer == null) {
         return;
      }

      FadeScaleSprite effect = (FadeScaleSprite) ownerScene.attachSprite(config.glowLayer, this);

      if (effect == null) {
         return;
      }

      int spawnX = listView.toContentX(grid.xOfColumn(gridX + this.rowIndex)) + ownerScene.getCamera().getCellWidth() / 2;
      int spawnY = listView.toContentY(grid.yOfRow(gridY + this.colIndex)) + ownerScene.getCamera().getCellHeight() / 2;
      effect.setOffset(spawnX, spawnY);

      // sampleCount is reset to 0 only when a group is reported, so a group's first glow
      // overwrites the sums and later glows add to them.
      if (this.sampleCount >= 0) {
         if (this.sampleCount == 0) {
            this.sumX = spawnX;
            this.sumY = spawnY;
         } else {
            this.sumX += spawnX;
            this.sumY += spawnY;
         }

         this.sampleCount++;
      }

      this.sweepCount++;
      int row = this.colIndex * gridWidth;
      boolean needsAdvance = false;

      // Step along the line; at its end or after an occupied cell, report the collected group.
      while (true) {
         this.rowIndex += this.direction;

         // Leaving either end finishes the line: rowIndex becomes -1 so the next tick picks a new
         // line, and direction flips so that line is walked the other way.
         if (this.rowIndex >= gridWidth || this.rowIndex < 0) {
            this.rowIndex = -1;
            this.direction = -this.direction;
            needsAdvance = true;
         }

         if (needsAdvance) {
            if (this.sweepCount != 0) {
               TextBuffer dataKey = null;
               int soundId = 0;

               // A group covering the whole width is reported as a burst, with id startX +
               // burstIndex * startY and a key made of a fixed prefix and the new burst number.
               // Shorter groups get sweepCount * delayMs and no key, e.g. 3 glows with delayMs 50
               // gives 150.
               if (this.sweepCount >= gridWidth) {
                  soundId = config.startX + this.burstIndex * config.startY;
                  this.burstIndex++;
                  PooledStringBuilder pooledStringBuilder = PooledStringBuilder.obtain();
                  pooledStringBuilder.append(xorDecode(""));
                  pooledStringBuilder.append(this.burstIndex);
                  dataKey = pooledStringBuilder.snapshot();
               } else {
                  if (this.sampleCount < 0) {
                     this.sampleCount = -this.sampleCount;
                  }

                  soundId = this.sweepCount * config.delayMs;
               }

               // The reported position is the mean of the group's spawn positions.
               this.getController().showEffect(soundId, dataKey, this.sumX / this.sampleCount, this.sumY / this.sampleCount, 0);

               if (dataKey != null) {
                  dataKey.delete();
               }

               this.sweepCount = 0;
               this.sampleCount = 0;
            }

            // At a line end the tick stops here; otherwise the group was closed by an occupied
            // cell and stepping continues.
            if (this.rowIndex < 0) {
               return;
            }

            needsAdvance = false;
         }

         int index = row + this.rowIndex;

         // The next -1 cell ends the tick, and its glow is placed on the next tick.
         if (this.occupancy.get(index) == -1) {
            return;
         }

         // An occupied cell after at least one glow closes the group, so glows separated by
         // occupied cells are reported separately.
         if (this.sampleCount > 0) {
            needsAdvance = true;
         }
      }
   }

   protected void loadFrom(BaseTile data) {
      super.loadFrom(data);

      // The handle must be a PooledPanel; each getHandle cast in this class depends on this check.
      if (!(data instanceof PooledPanel)) {
         throw new RuntimeException(xorDecode("") + data);
      }

      PooledPanel config = (PooledPanel) data;
   }

   /**
    * Preparing runs the full setup, so a prepared emitter already has its label clip and border
    * clips.
    */
   public void prepare() {
      this.setup();
   }

   /**
    * Sprite depth is updated before the sweep may attach a new glow.
    */
   public void step(int delta) {
      ownerScene.setSpritesDepth(this, delta);
      this.advanceEmission(delta);
   }

   /**
    * The label text is refreshed before the owned sprites are updated.
    */
   public void lateUpdate() {
      this.updateLabel();
      ownerScene.updateSprites(this);
   }

   public void onPause() {
   }

   public void onResume() {
   }

   public void onSpriteRemoved(Sprite sprite) {
   }

   public static ParticleEmitter obtain() {
      return (ParticleEmitter) pool.acquire();
   }

   public void delete() {
      pool.release(this);
   }

   /**
    * A reused instance starts with count 0, a label pending redraw and no sweep running.
    */
   public void reuse() {
      super.reuse();
      this.count = 0;
      this.dirty = true;
      this.emitting = false;
   }

   /**
    * Releases scene resources before the base class recycles.
    */
   public void recycle() {
      this.release();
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
         case 0: key = 0x65; break;
         case 1: key = 0x61; break;
         case 2: key = 0x5a; break;
         case 3: key = 0x32; break;
         default: key = 0x6e; break;
         }

         c[i] = (char)(c[i] ^ key);
      }

      return new String(c);
   }
}
