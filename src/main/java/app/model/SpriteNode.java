/*
 * Defines a pooled EffectData subclass holding a single optional TaskRequest target. A static
 * PooledInstanceFactory supplies and takes back instances. Its element class is resolved during
 * class initialization through loadClass on the decode result. refill runs the superclass refill
 * and then refills the target if it is set. recycle deletes and nulls the target before the
 * superclass recycle. Here the typed accessor is named createNode.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class SpriteNode extends EffectData {
    /**
     * instanceClass is declared later with no initializer, so it is null here. This conditional is
     * what sets it.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(SpriteNode.instanceClass != null ? SpriteNode.instanceClass : (SpriteNode.instanceClass = loadClass(decode(""))));
    public TaskRequest target = null;
    private static Class instanceClass;

    public SpriteNode() {
    }

    public void refill() {
        super.refill();
        if (target != null) {
            target.refill();
        }
    }

    /**
     * Returns this instance to the pool that createNode and newShadow acquire from.
     */
    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return ((Member) pool.acquire());
    }

    /**
     * Draws from the same pool as newShadow, typed as SpriteNode.
     */
    public static SpriteNode createNode() {
        return ((SpriteNode) pool.acquire());
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        // Nulling target after delete keeps a second recycle from deleting it again. The
        // superclass is recycled afterward.
        if (target != null) {
            target.delete();
            target = null;
        }
        super.recycle();
    }

    /**
     * A missing class is reported as NoClassDefFoundError carrying the original message.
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
                // Index 10 wraps to 10 % 5 = 0, so that character is XORed with 52, the same key
                // as index 0.
                switch (i % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 37;
                        break;
                    default:
                        key = 5;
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
