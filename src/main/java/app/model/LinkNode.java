/*
 * Defines a pooled Member subclass with a flipped flag and three optional TextBuffer fields.
 * Instances are acquired from and released to a static PooledInstanceFactory. Its element class is
 * loaded during class initialization via loadClass on the decode result. reuse clears flipped
 * after the superclass reset. recycle deletes and nulls each buffer that is set before calling the
 * superclass recycle.
 */
package app.model;

import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class LinkNode extends Member {
    /**
     * instanceClass has no initializer of its own, so it reads null here and takes its only
     * assignment from this conditional.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(LinkNode.instanceClass != null ? LinkNode.instanceClass : (LinkNode.instanceClass = loadClass(decode(""))));
    public boolean flipped;
    public TextBuffer bitmapA = null;
    public TextBuffer bitmapB = null;
    public TextBuffer bitmapC = null;
    private static Class instanceClass;

    /**
     * Places this instance back into the pool that obtain and newShadow draw from.
     */
    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return ((Member) pool.acquire());
    }

    public static LinkNode obtain() {
        return ((LinkNode) pool.acquire());
    }

    /**
     * Only flipped is reset here. The three buffers keep their values until recycle clears them.
     */
    public void reuse() {
        super.reuse();
        flipped = false;
    }

    public void recycle() {
        // Nulling each buffer after delete means a repeated recycle deletes nothing a second time.
        // The superclass is recycled after the buffers.
        if (bitmapA != null) {
            bitmapA.delete();
            bitmapA = null;
        }
        if (bitmapB != null) {
            bitmapB.delete();
            bitmapB = null;
        }
        if (bitmapC != null) {
            bitmapC.delete();
            bitmapC = null;
        }
        super.recycle();
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, which is unchecked and propagates
     * out of the pool initializer.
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
                // Index 8 gives 8 % 5 = 3, so that character is XORed with 26. Index 13 also gives
                // 3 and uses the same key.
                switch (i % 5) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 105;
                        break;
                    case 2:
                        key = 117;
                        break;
                    case 3:
                        key = 26;
                        break;
                    default:
                        key = 46;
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
