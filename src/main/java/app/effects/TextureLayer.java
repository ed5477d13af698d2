/*
 * Supplies image, label and offset data for a tweened sprite whose handle is a PooledState.
 * createNode builds the base node, then bind loads SpriteOffsets from quinaryRef and throws unless
 * quinaryRef and primaryRef are set. The three image getters resolve their references through
 * ownerScene on every call. The controller's pending BonusGame, if there is one, is obtained
 * before the base obtain and released after node creation.
 */
package app.effects;

import app.model.PooledState;
import app.model.SpriteOffsets;

import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class TextureLayer extends TweenedSprite {
   // Instances are pooled; the pooled class is resolved by name on first use.
   private static PooledInstanceFactory pool = new PooledInstanceFactory(TextureLayer.layerClass != null ? TextureLayer.layerClass : (TextureLayer.layerClass = lookupClass(decode(""))));
   /**
    * Owned by the layer; releaseTexture deletes it before another is bound.
    */
   private SpriteOffsets offsets;
   private static Class layerClass;

   public SpriteOffsets getTexture() {
      return this.offsets;
   }

   public RenderLayer getPrimaryImage() {
      PooledState binding = (PooledState)this.getHandle();
      // Resolved again on each call; null when the reference is unset.
      return binding.primaryRef == null ? null : ownerScene.resolveOverlay(binding.primaryRef);
   }

   public RenderLayer getSecondaryImage() {
      PooledState binding = (PooledState)this.getHandle();
      return binding.secondaryRef == null ? null : ownerScene.resolveOverlay(binding.secondaryRef);
   }

   public RenderLayer getTertiaryImage() {
      PooledState binding = (PooledState)this.getHandle();
      return binding.tertiaryRef == null ? null : ownerScene.resolveOverlay(binding.tertiaryRef);
   }

   public TextBuffer getLabel() {
      PooledState binding = (PooledState)this.getHandle();
      return binding.stateRef == null ? null : binding.stateRef;
   }

   /**
    * If bind throws, the pending bonus game is not released.
    */
   protected void createNode() {
      super.createNode();
      this.bind();
      BonusGame pendingGame = this.getController().getBonus();
      if (pendingGame != null) {
         pendingGame.release();
      }

   }

   /**
    * Earlier offsets are released first, so a failed bind leaves none. primaryRef is checked only
    * after the new offsets are stored, so a missing primary image throws while those offsets stay
    * held.
    */
   private void bind() {
      this.releaseTexture();
      PooledState binding = (PooledState)this.getHandle();
      if (binding.quinaryRef == null) {
         throw new RuntimeException(decode("") + binding + "");
      } else {
         Member content = binding.quinaryRef.pollNext();
         if (!(content instanceof SpriteOffsets)) {
            throw new RuntimeException(decode("") + binding + "");
         } else {
            this.offsets = (SpriteOffsets)content;
            if (binding.primaryRef == null) {
               throw new RuntimeException(decode("") + binding + "");
            }
         }
      }
   }

   private void releaseTexture() {
      if (this.offsets != null) {
         this.offsets.delete();
         this.offsets = null;
      }

   }

   /**
    * The bonus game is obtained before the base obtain; createNode later releases it, pairing the
    * two calls when both run.
    */
   protected void obtain() {
      BonusGame pendingGame = this.getController().getBonus();
      if (pendingGame != null) {
         pendingGame.obtain();
      }

      super.obtain();
   }

   public static TextureLayer obtainLayer() {
      return (TextureLayer)pool.acquire();
   }

   public void delete() {
      pool.release(this);
   }

   public void reuse() {
      super.reuse();
   }

   public void recycle() {
      super.recycle();
   }

   /**
    * Turns a missing class into NoClassDefFoundError, which stops the class from loading when pool
    * is initialised.
    */
   static Class lookupClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // Restores an obfuscated string by XOR-ing each character with a five-value key.
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int i = 0;
      do {
         int key;
         switch(i % 5) {
         case 0:
            key = 59;
            break;
         case 1:
            key = 102;
            break;
         case 2:
            key = 113;
            break;
         case 3:
            key = 99;
            break;
         default:
            key = 17;
            break;
         }

         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while(i < length);

      return new String(chars);
   }
}
