/*
 * Caches reflective lookups for one class. A pooled instance is bound to a Class by obtain.
 * findMethod and findField then hand out MethodRef and FieldRef objects that are built once and
 * kept in maps keyed by name. getSimpleName, getFieldNames and getFieldsByType build their results
 * lazily from Class.getName and Class.getFields. reuse creates the methodCache and fieldCache maps
 * and recycle releases them; clear, reached from setType and recycle, dereferences both without a
 * null check, so reuse must have run before a type is set.
 */
package neat.cache;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.pool.PooledHashMap;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * ClassInfo looks up the public fields and methods of a type, including inherited ones, and caches
 * the found references so that only the first lookup of a field or method is slow.
 */

public class ClassInfo implements Recyclable {

   /**
    * Pool that obtain draws from and delete returns to; the Class it is built with is loaded
    * through loadClass once and kept in classLiteral.
    */
   private static PooledInstanceFactory pool = new PooledInstanceFactory(ClassInfo.classLiteral != null ? ClassInfo.classLiteral : (ClassInfo.classLiteral = loadClass(decryptString(""))));

   private Class type;
   private TextBuffer name; // The same as type.getName()
   private PooledHashMap methodCache; // Name : TextBuffer  : Contains a tree of MethodCacheNode
   private TextBuffer simpleName;     // The type name without its package, after a fixed prefix
   private PooledHashMap fieldCache;  // Name   : TextBuffer  - Field  : FieldRef
   private Field[] fields; // Cached result of type.getFields()
   private PooledArrayList2 fieldNames; // TextBuffers of the field names
   private PooledHashMap fieldsByType; // Type : Class   - Name : TextBuffer

   /**
    * Default constructor
    */
   public ClassInfo() {
      type = null;
      name = null;
      methodCache = null;
      simpleName = null;
      fieldCache = null;
      fields = null;
      fieldNames = null;
      fieldsByType = null;
   }

   private final void setType(Class cls) {

      // Binding the same class again keeps every cache; any other class, including the first one
      // after a null type, clears them all first.
      if (type == cls)
         return;

      clear();

      type = cls;
      name = TextBuffer.obtainFrom(cls.getName());
   }

   private final void clear() {

      type = null;

      if (name != null) {
         name.delete();
         name = null;
      }

      // Only the values are deleted; the map itself is kept, because it is created in reuse and
      // deleted only in recycle.
      methodCache.deleteAllValues();

      if (simpleName != null) {
         simpleName.delete();
         simpleName = null;
      }

      fieldCache.deleteAllValues();

      // The array is dropped rather than deleted, since it came from Class.getFields and not from
      // a pool.
      fields = null;

      if (fieldNames != null) {
         fieldNames.deleteAll();
         fieldNames.delete();
         fieldNames = null;
      }

      if (fieldsByType != null) {
         fieldsByType.deleteAllValues();
         fieldsByType.delete();
         fieldsByType = null;
      }
   }

   public final MethodRef findMethod(TextBuffer methodName, Class[] paramTypes, int paramCount) {
      // Each method name has its own tree root, and the parameter types pick a path below it, so
      // foo(String) and foo(int) share a root but end at different nodes.
      MethodCacheNode mcn = (MethodCacheNode)methodCache.get(methodName);

      if (mcn == null) {
         mcn = MethodCacheNode.obtain();
         // A duplicate of the name, not the caller's buffer, is passed to the map with the new
         // root node.
         methodCache.remove(methodName.duplicate(), mcn);
      }

      return mcn.lookup(type, methodName, paramTypes, paramCount);
   }

   public final TextBuffer getSimpleName() {

      if (simpleName == null) {
         TextBuffer name = TextBuffer.obtainFrom(type.getName());
         // 46 is the character code of '.', so for java.util.List pos is 9 and simp becomes List;
         // a name without a dot keeps the whole buffer as simp.
         int pos = name.lastIndexOf(46);
         TextBuffer simp = name;
         if (pos >= 0) {
            simp = name.substring(pos + 1);
            name.delete();
         }

         PooledStringBuilder builder = PooledStringBuilder.obtain();

         // The simple name is prefixed with a fixed string before it is cached.
         builder.append(decryptString(""));
         builder.append(simp);

         simpleName = builder.snapshot();

         // simp is deleted in both cases: it is either the substring or, when there is no dot, the
         // original buffer.
         simp.delete();
      }

      return simpleName;
   }

   public final FieldRef findField(TextBuffer name) {
      FieldRef frd;

      frd = (FieldRef)fieldCache.get(name);
      // A FieldRef is created and cached even when the field does not exist, so later lookups of a
      // missing name return the same ref with exists() false instead of repeating the reflection
      // call.
      if (frd == null) {
         frd = FieldRef.obtain(type, name);
         fieldCache.remove(frd.getName().duplicate(), frd);
      }
      return frd;
   }

   private final void ensureFields() {
      // Class.getFields returns public fields only, inherited ones included, and it is called once
      // per bound type.
      if (fields == null)
         fields = type.getFields();
   }

   public final Poolable getFieldNames() {
      if (fieldNames == null) {
         ensureFields();

         fieldNames = PooledArrayList2.obtain();
         for (int q = 0; q < fields.length; ++q)
            fieldNames.add(TextBuffer.obtainFrom(fields[q].getName()));
      }

      // Each call returns a new iterator over the same cached list of names.
      return fieldNames.iterator();
   }

   public final PooledHashMap getFieldsByType() {
      if (fieldsByType == null) {
         ensureFields();

         fieldsByType = PooledHashMap.obtain();
         for (int q = 0; q < fields.length; ++q) {
            Field field = fields[q];
            // Each entry pairs a field's declared type with a new buffer holding that field's
            // name.
            fieldsByType.remove(field.getType(), TextBuffer.obtainFrom(field.getName()));
         }
      }

      return fieldsByType;
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      // Both serialization hooks throw, so a ClassInfo can be neither written to nor read from an
      // object stream.
      throw new NotSerializableException((classLiteral2 != null ? classLiteral2 : (classLiteral2 = loadClass(decryptString("")))).getName());
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      throw new NotSerializableException((classLiteral2 != null ? classLiteral2 : (classLiteral2 = loadClass(decryptString("")))).getName());
   }


   public static ClassInfo obtain(Class cls) {
      ClassInfo ci = (ClassInfo)pool.acquire();
      ci.setType(cls);

      return ci;
   }

   public void delete() {
      pool.release(this);
   }

   public void reuse() {
      methodCache = PooledHashMap.obtain();
      fieldCache = PooledHashMap.obtain();
   }

   public void recycle() {
      // clear releases the cached contents first; the two maps are then deleted and nulled, which
      // is why reuse must run again before the instance is used.
      clear();

      methodCache.delete();
      methodCache = null;

      fieldCache.delete();
      fieldCache = null;
   }

   static Class loadClass(String className) {
      // ClassNotFoundException is turned into NoClassDefFoundError, an unchecked error, so this
      // can be called from static initializers.
      try { return Class.forName(className); }
      catch (ClassNotFoundException cnf) {
         throw new NoClassDefFoundError(cnf.getMessage());
      }
   }

   private static String decryptString(String s) {
      // Each character is XORed with one of five keys chosen by its position modulo 5, so position
      // 7 uses the case 2 key; applying the function twice gives back the input.
      char[] ca = s.toCharArray();
      int p = 0;
      do {
         char key;
         switch (p % 5) {
            case 0: key = (char)0x0059; break;
            case 1: key = (char)0x000d; break;
            case 2: key = (char)0x001d; break;
            case 3: key = (char)0x006f; break;
            default: key = (char)0x0058; break;
         }
         ca[p] = (char)(ca[p] ^ key);
         p++;
      } while (p < ca.length);
      return new String(ca);
   }

   private static Class classLiteral;
   private static Class classLiteral2;
}
