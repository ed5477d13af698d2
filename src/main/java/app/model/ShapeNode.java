/*
 * Defines a pooled Member subclass that carries sixteen integer layout and colour fields, a
 * visible flag and five optional TaskRequest frames. A static PooledInstanceFactory supplies and
 * takes back instances. Its element class is resolved during class initialization through
 * loadClass on the decode result. reuse zeroes every integer and clears visible. recycle deletes
 * and nulls each frame that is set, then runs the superclass recycle. The frames are left alone by
 * reuse.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class ShapeNode extends Member {
    /**
     * Because instanceClass is declared later with no initializer, it reads null here. The
     * conditional is its only assignment.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ShapeNode.instanceClass != null ? ShapeNode.instanceClass : (ShapeNode.instanceClass = loadClass(decode(""))));
    public int originX;
    public int originY;
    public int widthA;
    public int heightA;
    public int colorA;
    public int colorB;
    public int alphaA;
    public int alphaB;
    public int rotation;
    /**
     * reuse sets scaleX and scaleY to 0 like every other integer here. A reused instance therefore
     * starts with zero scale, not unit scale.
     */
    public int scaleX;
    public int scaleY;
    public int skewX;
    public int skewY;
    public int depth;
    public int tintA;
    public int tintB;
    public TaskRequest frameA = null;
    public TaskRequest frameB = null;
    public TaskRequest frameC = null;
    public TaskRequest frameD = null;
    public TaskRequest frameE = null;
    public boolean visible;
    private static Class instanceClass;

    /**
     * Returns this instance to the pool that obtain and newShadow draw from.
     */
    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return ((Member) pool.acquire());
    }

    public static ShapeNode obtain() {
        return ((ShapeNode) pool.acquire());
    }

    /**
     * Every integer becomes 0 and visible becomes false after the superclass reset. The five
     * frames are untouched.
     */
    public void reuse() {
        super.reuse();
        originX = 0;
        originY = 0;
        widthA = 0;
        heightA = 0;
        colorA = 0;
        colorB = 0;
        alphaA = 0;
        alphaB = 0;
        rotation = 0;
        scaleX = 0;
        scaleY = 0;
        skewX = 0;
        skewY = 0;
        depth = 0;
        tintA = 0;
        tintB = 0;
        visible = false;
    }

    public void recycle() {
        // Each frame is deleted and then nulled, so recycle can run again without deleting a frame
        // twice. The superclass recycle comes after all five frames.
        if (frameA != null) {
            frameA.delete();
            frameA = null;
        }
        if (frameB != null) {
            frameB.delete();
            frameB = null;
        }
        if (frameC != null) {
            frameC.delete();
            frameC = null;
        }
        if (frameD != null) {
            frameD.delete();
            frameD = null;
        }
        if (frameE != null) {
            frameE.delete();
            frameE = null;
        }
        super.recycle();
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, which needs no throws clause and
     * leaves the static initializer directly.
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
                // Index 3 gives 3 % 5 = 3, so that character is XORed with 15. Index 4 takes the
                // default branch and uses 93.
                switch (i % 5) {
                    case 0:
                        key = 58;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 39;
                        break;
                    case 3:
                        key = 15;
                        break;
                    default:
                        key = 93;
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
