/*
 * Represents a public method found by owner class, name and an exact list of parameter types, and
 * calls it through reflection. obtain takes a pooled instance and runs init, which copies the name
 * and types and calls Class.getMethod; a missing method leaves method null and exists() false.
 * invoke unwraps exceptions thrown by the target. It rethrows the suspend exception type unchanged
 * and wraps everything else in RuntimeException. The signature owner.name(type;type) is built
 * lazily and serves as the hash code.
 */
package neat.cache;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import neat.pool.Errors;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.SuspendException;

/**
 * MethodRef is a reference to a public method of a type, found by its name and parameter types.
 */

public class MethodRef implements Recyclable {

   private static PooledInstanceFactory pool = new PooledInstanceFactory(MethodRef.classLiteral != null ? MethodRef.classLiteral : (MethodRef.classLiteral = loadClass(decryptString(""))));

   public static final int NONE = 0;

   private Class owner;
   private TextBuffer name;
   private Method method;
   private int paramCount;
   private Class[] paramTypes;
   private TextBuffer signature; // e.g. owner.name(paramType;paramType)

   public MethodRef() {
      owner = null;
      name = null;
      method = null;
      paramCount = NONE;
      // Starts with an empty pooled array so init can compare lengths without a null check.
      paramTypes = pool.newClassArray(NONE);
      signature = null;
   }

   private final boolean init(Class owner, TextBuffer name, Class[] args, int paramCount) {
      this.owner = owner;
      this.name = name.duplicate();

      // The array is kept when its length already equals paramCount, so repeated use with the same
      // count allocates nothing; otherwise the old array goes back to the pool.
      if (paramTypes.length != paramCount) {
         pool.releaseObjectArray(paramTypes);
         paramTypes = pool.newClassArray(paramCount);
      }

      this.paramCount = paramCount;

      for (int q = 0; q < paramCount; ++q) {

         // A null type aborts with the failing index in the message; owner and name are already
         // set by then.
         if (args[q] == null)
            throw new RuntimeException(decryptString("") + q + "");

         // Types are copied, so later changes to the caller's array do not affect this ref.
         paramTypes[q] = args[q];
      }

      clearSignature();

      return lookupMethod();
   }

   private final boolean lookupMethod() {
      method = null;
      try {
         // getMethod matches public methods, inherited ones included, with exactly these types;
         // because the array length equals paramCount, surplus entries of the caller's array are
         // never passed.
         method = owner.getMethod(this.name.toString(), paramTypes);
      } catch (NoSuchMethodException ex) {
         return false;
      }

      return exists();
   }

   public boolean exists() {
      return method != null;
   }

   public Class getOwner() {
      return owner;
   }

   public TextBuffer getName() {
      return name;
   }

   public TextBuffer getSignature() {
      if (signature == null)
         signature = buildSignature(owner, name, paramTypes, paramCount);

      return signature;
   }

   private void clearSignature() {
      if (signature != null) {
         signature.delete();
         signature = null;
      }
   }

   public Object invoke(Object ref, Object args[]) {

      // A ref whose method was not found is refused here, before method.invoke would hit the null
      // method.
      if (!exists())
         throw new RuntimeException(decryptString("") + name + decryptString(""));

      try {
         // For a static method ref is ignored. Method.invoke unboxes and checks the arguments; a
         // wrong count or type raises IllegalArgumentException, which is not caught here.
         return method.invoke(ref, args);
      } catch (InvocationTargetException ex) {

         // The called method's own exception is unwrapped; the check below compares classes with
         // ==, so only that exact class is rethrown as is, not its subclasses.
         Throwable t = ex.getTargetException();

         // If this is a suspend exception, then propagate that instead
         if (t.getClass() == (suspendExceptionClass != null ? suspendExceptionClass : (suspendExceptionClass = loadClass(decryptString("")))))
            throw (SuspendException)t;

         // Other exceptions are reported with the method name, the exception and
         // Errors.describe(t) in the message.
         throw new RuntimeException(decryptString("") + name + decryptString("") + t + decryptString("")
                          + Errors.describe(t));
      } catch (IllegalAccessException ex) {
         throw new RuntimeException(decryptString("") + name + decryptString(""));
      }
   }


   /**
    * For example java.lang.String, indexOf and (String, int) give
    * java.lang.String.indexOf(java.lang.String;int); with no parameters the parentheses stay
    * empty.
    */
   public static TextBuffer buildSignature(Class owner, TextBuffer nameArg, Class[] paramTypes, int paramCount) {
      PooledStringBuilder sb = PooledStringBuilder.obtain();

      sb.append(owner.getName());
      sb.append('.');
      sb.append(nameArg);

      sb.append('(');
      for (int q = 0; q < paramCount; ++q) {

         if (q > 0)
            sb.append(';');

         sb.append(paramTypes[q].getName());
      }
      sb.append(')');

      return sb.snapshot();
   }

   public int hashCode() {
      // Refs with the same owner, name and parameter types share a hash code, since it comes from
      // the signature.
      return getSignature().hashCode();
   }

   public boolean matchesSignature(TextBuffer sig) {
      return getSignature().equals(sig);
   }

   /**
    * Checks the owner, name and count first, then each type in order; only the first paramCount
    * entries of the given array are compared.
    */
   public boolean matches(Class owner, TextBuffer nameArg, Class[] paramTypes, int paramCount) {
      if (!this.owner.equals(owner))
         return false;

      if (!this.name.equals(nameArg))
         return false;

      if (this.paramCount != paramCount)
         return false;

      for (int q = 0; q < paramCount; ++q)
         if (!this.paramTypes[q].equals(paramTypes[q]))
            return false;

      return true;
   }


   private void writeObject(ObjectOutputStream out) throws IOException {
      // Serialization is refused in both directions.
      throw new NotSerializableException((classLiteral != null ? classLiteral : (classLiteral = loadClass(decryptString("")))).getName());
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      throw new NotSerializableException((classLiteral != null ? classLiteral : (classLiteral = loadClass(decryptString("")))).getName());
   }


   public static MethodRef obtain(Class owner, TextBuffer name, Class[] args, int paramCount) {
      MethodRef mr = (MethodRef)pool.acquire();
      // The lookup result is not checked here; exists() tells callers whether the method was
      // found.
      mr.init(owner, name, args, paramCount);
      return mr;
   }

   public void delete() {
      pool.release(this);
   }

   public void reuse() {
   }

   public void recycle() {
      owner = null;

      if (name != null) {
         name.delete();
         name = null;
      }

      method = null;

      // Entries are nulled but the array is kept, so the next init can reuse it when the count
      // matches.
      if (paramTypes != null)
         for (int q = 0; q < paramTypes.length; ++q)
            paramTypes[q] = null;

      clearSignature();
   }

   static Class loadClass(String className) {
      try { return Class.forName(className); }
      catch (ClassNotFoundException cnf) {
         throw new NoClassDefFoundError(cnf.getMessage());
      }
   }

   private static String decryptString(String s) {
      // Same per-position XOR scheme as the other classes, with its own five keys.
      char[] ca = s.toCharArray();
      int p = 0;
      do {
         char key;
         switch (p % 5) {
            case 0: key = (char)0x001d; break;
            case 1: key = (char)0x001b; break;
            case 2: key = (char)0x0061; break;
            case 3: key = (char)0x007e; break;
            default: key = (char)0x005c; break;
         }
         ca[p] = (char)(ca[p] ^ key);
         p++;
      } while (p < ca.length);
      return new String(ca);
   }

   private static Class classLiteral;
   private static Class suspendExceptionClass;
}
