/*
 * Pooled holder for a type id, a key buffer and a column, handed out by obtain and returned by
 * delete; reuse marks both numbers unset with -1, and recycle frees the key.
 */
package app.effects;

import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class CommandSlot implements Recyclable {
   /**
    * Created once during class initialization from the class returned by loadClass; obtain and
    * delete go through it.
    */
   private static PooledInstanceFactory pool = new PooledInstanceFactory(CommandSlot.cachedClass != null ? CommandSlot.cachedClass : (CommandSlot.cachedClass = loadClass(decodeString(""))));
   public int typeId;
   /**
    * Once assigned, the buffer belongs to the slot: recycle deletes whatever buffer is stored here
    * and sets the field to null.
    */
   public TextBuffer key = null;
   public int column;
   private static Class cachedClass;

   public static CommandSlot obtain() {
      return (CommandSlot)pool.acquire();
   }

   public void delete() {
      pool.release(this);
   }

   /**
    * key is left alone because recycle has already set it to null.
    */
   public void reuse() {
      this.typeId = -1;
      this.column = -1;
   }

   public void recycle() {
      if (this.key != null) {
         this.key.delete();
         this.key = null;
      }

   }

   /**
    * A missing class becomes NoClassDefFoundError, which escapes the static initializer unwrapped
    * because it is an Error.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException ex1) {
         throw new NoClassDefFoundError(ex1.getMessage());
      }
   }

   // XOR-decodes a string with a repeating five-value key.
   private static String decodeString(String obfuscated) {
      char[] encoded = obfuscated.toCharArray();
      int itemsLen = encoded.length;
      boolean breakpointLine;
      if (itemsLen <= 1) {
         breakpointLine = false;
      } else {
         breakpointLine = true;
      }

      boolean condition = breakpointLine;
      int j = 0;

      label32:
      while(true) {
         if (condition) {
            if (j >= itemsLen) {
               return new String(encoded);
            }

            condition = false;
         } else {
            char[] buffer = encoded;
            int index = j;

            while(true) {
               // The key for a character depends only on j modulo 5, so applying this routine
               // twice restores the input.
               buffer[index] = (char)(buffer[index] ^ (char)(j % 5 == 1 ? 38 : (j % 5 == 2 ? 87 : (j % 5 == 3 ? 73 : (j % 5 == 0 ? '"' : '[')))));
               ++j;
               if (itemsLen != 0) {
                  condition = true;
                  continue label32;
               }

               buffer = encoded;
               index = itemsLen;
            }
         }
      }
   }
}
