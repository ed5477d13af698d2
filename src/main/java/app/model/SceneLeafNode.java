/*
 * Defines a pooled subclass of SceneNode that adds no fields and passes refill, reuse and recycle
 * to SceneNode. It keeps a static PooledInstanceFactory of its own, separate from SceneNode's. Its
 * element class is resolved at class initialization via loadClass on the decode result. Because
 * release is overridden, a leaf goes back to this pool and not to SceneNode's.
 */
package app.model;

import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class SceneLeafNode extends SceneNode {
    /**
     * instanceClass is declared below with no initializer, so it reads null here and is set only
     * by this conditional.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(SceneLeafNode.instanceClass != null ? SceneLeafNode.instanceClass : (SceneLeafNode.instanceClass = loadClass(decode(""))));
    private static Class instanceClass;

    public SceneLeafNode() {
    }

    public void refill() {
        super.refill();
    }

    public void release() {
        pool.release(this);
    }

    /**
     * This static method hides SceneNode.newShadow. Calls made through SceneLeafNode draw from
     * this class's pool.
     */
    public static Member newShadow() {
        return ((Member) pool.acquire());
    }

    /**
     * This method is named obtainLeaf, not obtain, so it does not hide SceneNode.obtain.
     * SceneLeafNode.obtain still resolves to the parent's pool.
     */
    public static SceneLeafNode obtainLeaf() {
        return ((SceneLeafNode) pool.acquire());
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
    }

    /**
     * Class.forName failure is rethrown as NoClassDefFoundError carrying the same message.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        int checkEnd;
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (i >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int pos = i;
            while (true) {
                char c = buffer[pos];
                int key;
                // Positions 1 and 2 of each five-step cycle share key 75. For example, indices 6
                // and 7 are both XORed with 75.
                switch (i % 5) {
                    case 0:
                        key = 22;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 75;
                        break;
                    case 3:
                        key = 30;
                        break;
                    default:
                        key = 34;
                        break;
                }
                buffer[pos] = (char) (c ^ key);
                i++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                buffer = chars;
                pos = length;
            }
        }
    }
}
