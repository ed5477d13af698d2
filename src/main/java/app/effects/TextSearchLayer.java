/*
 * Exposes text-driven data for a tweened sprite whose handle is a ShapeState: per-key widths,
 * letter-to-slot mappings and three-character key records read from a loaded TextSource. When
 * tweenData is also a ShapeState, numeric values from both states are blended through interpolate.
 * createNode pushes the blended index, count, step and offset into the controller, then loads the
 * source named by shapeRef through applySource, which may first pick one entry of an ItemList. The
 * layer owns the loaded source, and releaseSource deletes it when another is loaded or when obtain
 * runs.
 */
package app.effects;

import app.config.font.GlyphMetrics;
import app.model.ItemList;
import app.model.ShapeState;
import app.model.TextSource;

import neat.pool.DualMap;
import neat.pool.Poolable;
import neat.pool.PooledInteger;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class TextSearchLayer extends TweenedSprite {
   // Instances are pooled; the pooled class is resolved by name on first use.
   private static PooledInstanceFactory pool = new PooledInstanceFactory(TextSearchLayer.layerClass != null ? TextSearchLayer.layerClass : (TextSearchLayer.layerClass = lookupClass(decode(""))));
   /**
    * Set by applySource and cleared by releaseSource; while it is null the source-reading lookups
    * return -1 or null.
    */
   private TextSource source;
   /**
    * Rotation added to letter indices before they wrap by the controller's slot count; 0 for
    * unshuffled sources, otherwise taken from ownerScene.getTimeOf(1024).
    */
   private int baseIndex;
   private static Class layerClass;

   /**
    * Collects each key from the controller's iterator whose widthFor result is positive, pairing a
    * duplicate of the key with a pooled Integer of its width. The map is obtained even when the
    * iterator is null, so the caller receives and owns a map in every case.
    */
   public DualMap buildMatches() {
      DualMap matches = DualMap.obtain();
      Poolable cursor = this.getController().keyIterator();
      if (cursor != null) {
         while(cursor.isInUse()) {
            TextBuffer keyValue = (TextBuffer)cursor.getValue();
            int width = this.widthFor(keyValue);
            if (width > 0) {
               matches.addPair(keyValue.duplicate(), PooledInteger.obtain(width));
            }
         }

         // The iterator is a pooled object, so it is deleted once the walk ends.
         cursor.delete();
      }

      return matches;
   }

   private int widthFor(TextBuffer value) {
      ShapeState binding = (ShapeState)this.getHandle();
      // The limit is scaled by the glyph's scale in thousandths, with integer division: limit 200
      // and scale 750 give 200*750/1000 = 150. A key with no glyph on this side ends at 0.
      int width = binding.limit;
      boolean matched = false;
      if (binding.controller != null) {
         GlyphMetrics glyph = (GlyphMetrics)binding.controller.lookup(value);
         if (glyph != null) {
            width = width * glyph.scale / 1000;
            matched = true;
         }
      }

      if (!matched) {
         width = 0;
      }

      // When tweening toward another ShapeState, its limit is scaled the same way and the two are
      // interpolated. Only when neither side has a glyph is the result 0; an unmatched handle side
      // contributes 0, but an unmatched tween side contributes its raw, unscaled limit.
      if (this.tweenData instanceof ShapeState) {
         int otherWidth = ((ShapeState)this.tweenData).limit;
         boolean otherMatched = false;
         if (((ShapeState)this.tweenData).controller != null) {
            GlyphMetrics glyph = (GlyphMetrics)((ShapeState)this.tweenData).controller.lookup(value);
            if (glyph != null) {
               otherWidth = otherWidth * glyph.scale / 1000;
               otherMatched = true;
            }
         }

         if (!otherMatched && !matched) {
            width = 0;
         } else {
            width = this.interpolate(width, otherWidth);
         }
      }

      return width;
   }

   /**
    * Letters a to z count from 0, are shifted by baseIndex and wrapped by getSlotCount: 'C' with
    * baseIndex 30 and 26 slots gives (2+30)%26 = 6. Non-letters, out-of-range indices and a
    * missing source give -1.
    */
   public int getCharOffset(int charIndex, int occurrence) {
      if (this.source == null) {
         return -1;
      } else if (occurrence >= 0 && occurrence < this.source.lines.size()) {
         TextBuffer candidates = this.source.lines.get(occurrence);
         if (charIndex >= 0 && charIndex < candidates.getLength()) {
            char key = Character.toLowerCase(candidates.charAt(charIndex));
            return key >= 'a' && key <= 'z' ? (key - 97 + this.baseIndex) % this.getController().getSlotCount() : -1;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Unlike getCharOffset, charIndex counts from the scroll view's offset: with offset 2 and a
    * five-character line, charIndex 0 to 2 reads characters 2 to 4 and anything else gives null,
    * as does a line no longer than the offset.
    */
   public TextBuffer getCharAt(int charIndex, int occurrence) {
      if (this.source == null) {
         return null;
      } else if (occurrence >= 0 && occurrence < this.source.lines.size()) {
         TextBuffer candidates = this.source.lines.get(occurrence);
         int candidateLength = candidates.getLength();
         int offset = this.getController().getScrollView().getOffset();
         if (candidateLength <= offset) {
            return null;
         } else if (charIndex >= 0 && charIndex < candidateLength - offset) {
            char key = Character.toLowerCase(candidates.charAt(charIndex + offset));
            return this.getController().textFor(key);
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Prefers the handle's brushRef, so it can return text even before any source is loaded.
    */
   public TextBuffer getPrimaryText() {
      ShapeState binding = (ShapeState)this.getHandle();
      if (binding.brushRef != null) {
         return binding.brushRef;
      } else {
         return this.source == null ? null : this.source.keyText;
      }
   }

   /**
    * True if either controller has an entry for the key; unlike widthFor, the limit plays no part.
    */
   public boolean hasEntryFor(TextBuffer keyValue) {
      ShapeState binding = (ShapeState)this.getHandle();
      if (binding.controller != null && binding.controller.lookup(keyValue) != null) {
         return true;
      } else {
         return this.tweenData instanceof ShapeState && ((ShapeState)this.tweenData).controller != null && ((ShapeState)this.tweenData).controller.lookup(keyValue) != null;
      }
   }

   /**
    * keyText is read as three-character records of letter, character and digit, record n starting
    * at 3n. With keyText length 7, records 0 and 1 fit but record 2 would need index 8 and gives
    * -1. A negative position yields a negative slot, which callers also reject.
    */
   private int slotIndex(int keyPosition) {
      if (this.source == null) {
         return -1;
      } else if (this.source.keyText == null) {
         return -1;
      } else {
         int slot = keyPosition * 3;
         return slot + 2 >= this.source.keyText.getLength() ? -1 : slot;
      }
   }

   /**
    * Maps the record's first character with the same letter-to-slot rule as getCharOffset.
    */
   public int getKeyIndex(int keyPosition) {
      int slot = this.slotIndex(keyPosition);
      if (slot < 0) {
         return -1;
      } else {
         char key = Character.toLowerCase(this.source.keyText.charAt(slot));
         return key >= 'a' && key <= 'z' ? (key - 97 + this.baseIndex) % this.getController().getSlotCount() : -1;
      }
   }

   /**
    * The record's second character, lowered, is turned into text by the controller's textFor.
    */
   public TextBuffer getKeyChar(int keyPosition) {
      int slot = this.slotIndex(keyPosition);
      if (slot < 0) {
         return null;
      } else {
         char key = Character.toLowerCase(this.source.keyText.charAt(slot + 1));
         return this.getController().textFor(key);
      }
   }

   /**
    * The record's third character read as a decimal digit, or -1 if it is not 0 to 9.
    */
   public int getKeyDigit(int keyPosition) {
      int slot = this.slotIndex(keyPosition);
      if (slot < 0) {
         return -1;
      } else {
         char digit = Character.toLowerCase(this.source.keyText.charAt(slot + 2));
         return digit >= '0' && digit <= '9' ? digit - 48 : -1;
      }
   }

   public TextBuffer getFallback() {
      // The palette fallback is offered only while getElapsed is zero or less.
      return this.getElapsed() > 0 ? null : ((ShapeState)this.getHandle()).paletteRef;
   }

   /**
    * Each controller setting comes from the handle, blended with the matching tweenData field when
    * that is a ShapeState; the source is loaded last.
    */
   protected void createNode() {
      super.createNode();
      ShapeState binding = (ShapeState)this.getHandle();
      int index = binding.index;
      if (this.tweenData instanceof ShapeState) {
         index = this.interpolate(index, ((ShapeState)this.tweenData).index);
      }

      this.getController().setIndex(index);
      int count = binding.count;
      if (this.tweenData instanceof ShapeState) {
         count = this.interpolate(count, ((ShapeState)this.tweenData).count);
      }

      this.getController().setCount(count);
      int step = binding.step;
      if (this.tweenData instanceof ShapeState) {
         step = this.interpolate(step, ((ShapeState)this.tweenData).step);
      }

      this.getController().setStep(step);
      int directionSign = binding.offset;
      if (this.tweenData instanceof ShapeState) {
         directionSign = this.interpolate(directionSign, ((ShapeState)this.tweenData).offset);
      }

      // A negative blended offset leaves the controller's offset as it was.
      if (directionSign >= 0) {
         this.getController().setOffset(directionSign);
      }

      // Without a shapeRef the current source, if any, is kept.
      if (binding.shapeRef != null) {
         this.applySource(binding.shapeRef);
      }

   }

   /**
    * Any current source is released before the request is polled, so a throw or early return below
    * leaves the layer with no source.
    */
   private void applySource(TaskRequest workItem) {
      this.releaseSource();
      ShapeState binding = (ShapeState)this.getHandle();
      Member content = workItem.pollNext();
      if (content == null) {
         throw new RuntimeException(decode("") + workItem.condition);
      } else {
         Member contentRef = content;
         // An ItemList holds alternative requests. By default the choice comes from
         // ownerScene.getTimeOf(size); an active binding overrides it with scroll offset plus
         // target, otherwise a non-negative target is used as is, and an override applies only if
         // it lies inside the list.
         if (content instanceof ItemList) {
            ItemList choices = (ItemList)content;
            content = null;
            int choiceIndex = ownerScene.getTimeOf(choices.size());
            if (binding.active || binding.target >= 0) {
               int chosen = -1;
               if (binding.active) {
                  ContentScrollView pool = this.getController().getScrollView();
                  if (pool != null) {
                     chosen = pool.getOffset() + binding.target;
                  }
               } else {
                  chosen = binding.target;
               }

               if (chosen >= 0 && chosen < choices.size()) {
                  choiceIndex = chosen;
               }
            }

            // The loop reads up to choiceIndex + 1 values and stops early if the iterator runs
            // out, so index 2 gives the third value read.
            Poolable cursor = choices.iterator();
            if (cursor.isInUse()) {
               TaskRequest chosen;
               do {
                  chosen = (TaskRequest)cursor.getValue();
               } while(choiceIndex-- > 0 && cursor.isInUse());

               content = chosen.pollNext();
            }

            // An empty list, or a chosen request with no next member, ends with no source and no
            // error.
            cursor.delete();
            choices.delete();
            if (content == null) {
               return;
            }
         }

         // contentRef keeps the first polled member so the error names what was requested.
         if (!(content instanceof TextSource)) {
            throw new RuntimeException(decode("") + contentRef);
         } else {
            this.source = (TextSource)content;
            if (this.source.shuffled) {
               this.baseIndex = ownerScene.getTimeOf(1024);
            } else {
               this.baseIndex = 0;
            }

         }
      }
   }

   private void releaseSource() {
      if (this.source != null) {
         this.source.delete();
         this.source = null;
      }

   }

   /**
    * Clears the source after the base obtain, so a reused instance does not carry an earlier
    * source.
    */
   protected void obtain() {
      super.obtain();
      this.releaseSource();
   }

   public static TextSearchLayer obtainLayer() {
      return (TextSearchLayer)pool.acquire();
   }

   /**
    * Returns the layer to the shared pool instead of discarding it.
    */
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
    * Turns a missing class into NoClassDefFoundError; thrown during static initialisation of pool,
    * it stops the class from loading.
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
            key = 23;
            break;
         case 1:
            key = 61;
            break;
         case 2:
            key = 86;
            break;
         case 3:
            key = 49;
            break;
         default:
            key = 95;
            break;
         }

         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while(i < length);

      return new String(chars);
   }
}
