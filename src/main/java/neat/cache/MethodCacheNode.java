/*
 * Stores MethodRef objects in a tree keyed by parameter types. Starting from the root node for one
 * method name, lookup follows or creates one child per parameter class and creates the MethodRef
 * at the final node on first use. Nodes are pooled: reuse gives each node its child map, and
 * recycle hands the children to deleteAllValues and deletes the node's MethodRef.
 */
package neat.cache;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import neat.pool.PooledHashMap;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * A node of the tree used for the MethodRef look-up. Each level holds the child nodes for one
 * parameter type; the node reached after the last parameter holds the MethodRef.
 */

public class MethodCacheNode implements Recyclable {
   private static PooledInstanceFactory pool = new PooledInstanceFactory(MethodCacheNode.classLiteral != null ? MethodCacheNode.classLiteral : (MethodCacheNode.classLiteral = loadClass(decryptString(""))));

   private Class paramType;
   private PooledHashMap children; // <Class, MethodCacheNode>
   private MethodRef method; // MethodRef for the parameter types leading to this node, once looked up

   public MethodCacheNode() {
      paramType = null;
      children = null;
      method = null;
   }

   public MethodRef lookup(Class owner, TextBuffer methodName, Class[] paramTypes, int paramCount) {
      MethodCacheNode mcn = this;
      // Only the first paramCount entries are read. For (String, int) the walk goes from the root
      // to its String child and then to that child's int child. A call with no parameters stays at
      // the root. foo(String) stops at the String node, so one node can both hold a ref and have
      // children.
      for (int q = 0; q < paramCount; ++q) {
         Class cls = paramTypes[q];
         MethodCacheNode nxt = (MethodCacheNode)mcn.children.get(cls);
         if (nxt == null) {
            nxt = MethodCacheNode.obtain();
            nxt.paramType = cls;

            // Nodes are created on first use, so a path exists only for parameter lists that have
            // been looked up.
            mcn.children.remove(cls, nxt);
         }

         mcn = nxt;
      }

      // The MethodRef is created and kept even if no such method exists, so reflection runs once
      // per parameter path. MethodRef.init copies the types, so the caller may reuse its array.
      if (mcn.method == null)
         mcn.method = MethodRef.obtain(owner, methodName, paramTypes, paramCount);

      return mcn.method;
   }


   private void writeObject(ObjectOutputStream out) throws IOException {
      throw new NotSerializableException((classLiteral2 != null ? classLiteral2 : (classLiteral2 = loadClass(decryptString("")))).getName());
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      throw new NotSerializableException((classLiteral2 != null ? classLiteral2 : (classLiteral2 = loadClass(decryptString("")))).getName());
   }

   static MethodCacheNode obtain() {
      return (MethodCacheNode)pool.acquire();
   }

   public void delete() {
      pool.release(this);
   }

   public void reuse() {
      // lookup reads children without a null check, so every node must have passed through here
      // before it is used.
      children = PooledHashMap.obtain();
   }

   public void recycle() {
      paramType = null;

      // Children are handed to deleteAllValues before the map itself is deleted.
      children.deleteAllValues();
      children.delete();
      children = null;

      if (method != null) {
         method.delete();
         method = null;
      }
   }

   static Class loadClass(String className) {
      try { return Class.forName(className); }
      catch (ClassNotFoundException cnf) {
         throw new NoClassDefFoundError(cnf.getMessage());
      }
   }

   private static String decryptString(String s) {
      char[] ca = s.toCharArray();
      int p = 0;
      do {
         char key;
         switch (p % 5) {
            case 0: key = (char)0x006f; break;
            case 1: key = (char)0x005a; break;
            case 2: key = (char)0x0028; break;
            case 3: key = (char)0x0073; break;
            default: key = (char)0x0064; break;
         }
         ca[p] = (char)(ca[p] ^ key);
         p++;
      } while (p < ca.length);
      return new String(ca);
   }

   private static Class classLiteral;
   private static Class classLiteral2;
}
