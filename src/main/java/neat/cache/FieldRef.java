/*
 * Wraps one public field of a class, found by name through Class.getField, and forwards typed
 * reads and writes to java.lang.reflect.Field. Instances come from a pool. obtain runs init, which
 * copies the name, drops any old qualified name and looks the field up, and recycle deletes the
 * buffers again. A field that is not found leaves field null; exists() reports this. Every
 * accessor routes reflection failures through wrapException, so callers see only unchecked
 * exceptions. The qualified name owner.name is built lazily and also serves as the hash code.
 */
package neat.cache;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * FieldRef is a reference to a field.
 */

public class FieldRef implements Recyclable {
   private static PooledInstanceFactory pool = new PooledInstanceFactory(FieldRef.classLiteral != null ? FieldRef.classLiteral : (FieldRef.classLiteral = loadClass(decryptString(""))));

   private Class owner;
   private TextBuffer name;
   private Field field;
   private TextBuffer qualifiedName;

   public FieldRef() {
      owner = null;
      name = null;
      field = null;
      qualifiedName = null;
   }

   private final boolean init(Class owner, TextBuffer name) {
      this.owner = owner;
      // The name is duplicated so this ref owns its own buffer, which recycle deletes.
      this.name = name.duplicate();
      // A qualified name kept from the previous use of this pooled object would name the old
      // field, so it is dropped before the lookup.
      clearQualifiedName();
      return lookupField();
   }

   private final boolean lookupField() {
      // Reset first so that a failed lookup cannot leave the previous field in place.
      field = null;
      try {
         // getField finds public fields only, including those inherited from superclasses and
         // interfaces.
         field = owner.getField(this.name.toString());
      } catch (NoSuchFieldException ex) {
         return false;
      }

      return exists();
   }

   public boolean exists() {
      return field != null;
   }

   public Class getOwner() {
      return owner;
   }

   public TextBuffer getName() {
      return name;
   }

   public boolean isStatic() {
      // Requires exists(); with no field this throws NullPointerException.
      return Modifier.isStatic(field.getModifiers());
   }

   private final RuntimeException wrapException(Exception ex) {
      // The stack trace is printed to standard error before any mapping takes place.
      ex.printStackTrace();

      // IllegalAccessException and IllegalArgumentException become new RuntimeExceptions whose
      // messages include the field name, without the original attached as cause. Other unchecked
      // exceptions pass through unchanged, such as the NullPointerException an accessor raises on
      // a missing field.
      if (ex instanceof IllegalAccessException)
         return new RuntimeException(decryptString("") + name + decryptString(""));
      else if (ex instanceof IllegalArgumentException)
         return new RuntimeException(decryptString("") + name + decryptString(""));
      else if (ex instanceof RuntimeException)
         return (RuntimeException)ex;

      // Any remaining checked exception is described by its toString() inside the message.
      String msg = decryptString("") + name + decryptString("") + ex.toString() + "";

      return new RuntimeException(msg);
   }

   public Object getValue(Object ref) {
      try {
         // For a static field Field.get ignores ref; for an instance field a null ref throws
         // NullPointerException, which wrapException returns as is.
         return field.get(ref);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public boolean getBoolean(Object ref) {
      try {
         return field.getBoolean(ref);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public byte getByte(Object ref) {
      try {
         return field.getByte(ref);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public char getChar(Object ref) {
      try {
         return field.getChar(ref);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public double getDouble(Object ref) {
      try {
         return field.getDouble(ref);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public float getFloat(Object ref) {
      try {
         return field.getFloat(ref);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   /**
    * The typed getters follow Field's widening rules, so getInt works on a byte or short field,
    * while a long field or a wrong type raises IllegalArgumentException and is wrapped.
    */
   public int getInt(Object ref) {
      try {
         return field.getInt(ref);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public long getLong(Object ref) {
      try {
         return field.getLong(ref);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public short getShort(Object ref) {
      try {
         return field.getShort(ref);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public Class getType() {
      // Requires exists().
      return field.getType();
   }

   public void setValue(Object ref, Object value) {
      try {
         // Field.set unboxes value for a primitive field; a value of the wrong type raises
         // IllegalArgumentException, which is wrapped.
         field.set(ref, value);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public void setBoolean(Object ref, boolean value) {
      try {
         field.setBoolean(ref, value);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public void setByte(Object ref, byte value) {
      try {
         field.setByte(ref, value);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public void setChar(Object ref, char value) {
      try {
         field.setChar(ref, value);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public void setDouble(Object ref, double value) {
      try {
         field.setDouble(ref, value);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public void setFloat(Object ref, float value) {
      try {
         field.setFloat(ref, value);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   /**
    * Like the other typed setters this widens where Field allows, so setInt can write a long,
    * float or double field but not a short one.
    */
   public void setInt(Object ref, int value) {
      try {
         field.setInt(ref, value);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public void setLong(Object ref, long value) {
      try {
         field.setLong(ref, value);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }

   public void setShort(Object ref, short value) {
      try {
         field.setShort(ref, value);
      } catch (Exception ex) {
         throw wrapException(ex);
      }
   }


   /**
    * Joins the class name and the field name with a dot; for example java.awt.Point and x give
    * java.awt.Point.x.
    */
   public static TextBuffer qualify(Class owner, TextBuffer name) {
      PooledStringBuilder sb = PooledStringBuilder.obtain();

      sb.append(owner.getName());
      sb.append('.');
      sb.append(name);

      return sb.snapshot();
   }

   public TextBuffer getQualifiedName() {

      // Built on first use and kept until init or recycle clears it.
      if (qualifiedName == null)
         qualifiedName = qualify(owner, name);

      return qualifiedName;
   }

   private void clearQualifiedName() {
      if (qualifiedName != null) {
         qualifiedName.delete();
         qualifiedName = null;
      }
   }


   public int hashCode() {
      // The hash follows the qualified name, so two refs to the same field of the same class hash
      // alike.
      return getQualifiedName().hashCode();
   }

   public boolean matchesQualifiedName(TextBuffer qualified) {
      return getQualifiedName().equals(qualified);
   }

   public boolean matches(Class cls, TextBuffer name) {
      // Compares the owner and the simple name rather than the qualified name, so no buffer has to
      // be built.
      if (!owner.equals(cls))
         return false;

      if (!this.name.equals(name))
         return false;

      return true;
   }


   private void writeObject(ObjectOutputStream out) throws IOException {
      throw new NotSerializableException((classLiteral2 != null ? classLiteral2 : (classLiteral2 = loadClass(decryptString("")))).getName());
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      throw new NotSerializableException((classLiteral2 != null ? classLiteral2 : (classLiteral2 = loadClass(decryptString("")))).getName());
   }


   public static FieldRef obtain(Class owner, TextBuffer name) {
      // The boolean from init is not checked; callers use exists() to learn whether the field was
      // found.
      FieldRef fr = (FieldRef)pool.acquire();
      fr.init(owner, name);
      return fr;
   }

   public void delete() {
      pool.release(this);
   }

   /**
    * Nothing to prepare here, because init sets every field on each obtain.
    */
   public void reuse() {
   }

   public void recycle() {
      // The two buffers this ref owns are deleted; owner and field are plain references and are
      // only nulled.
      owner = null;

      if (name != null) {
         name.delete();
         name = null;
      }

      field = null;

      clearQualifiedName();
   }

   static Class loadClass(String className) {
      try { return Class.forName(className); }
      catch (ClassNotFoundException cnf) {
         throw new NoClassDefFoundError(cnf.getMessage());
      }
   }

   private static String decryptString(String s) {
      // Same per-position XOR scheme as in ClassInfo, with its own five keys.
      char[] ca = s.toCharArray();
      int p = 0;
      do {
         char key;
         switch (p % 5) {
            case 0: key = (char)0x0049; break;
            case 1: key = (char)0x007c; break;
            case 2: key = (char)0x0064; break;
            case 3: key = (char)0x007b; break;
            default: key = (char)0x0007; break;
         }
         ca[p] = (char)(ca[p] ^ key);
         p++;
      } while (p < ca.length);
      return new String(ca);
   }

   private static Class classLiteral;
   private static Class classLiteral2;
}
