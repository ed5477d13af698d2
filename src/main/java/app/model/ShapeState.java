/*
 * Pooled TweenData subclass with integer counters, an active flag, a ShapeController and three
 * references. reuse sets the counters to fixed starting values after the base reset. recycle runs
 * the base cleanup, then deletes and nulls the controller and each reference that is set. obtain,
 * newShadow and release share one pool, and createState supplies a pooled TextSearchLayer.
 */
package app.model;

import app.core.Node;
import app.effects.TextSearchLayer;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class ShapeState extends TweenData {
    /**
     * pooledClass is still null while this initializer runs, since its declaration has no
     * initializer, so the class is looked up once and cached.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ShapeState.pooledClass != null ? ShapeState.pooledClass : (ShapeState.pooledClass = classForName(xorDecode(""))));
    public int index;
    public int limit;
    /**
     * Owned: recycle deletes it when set.
     */
    public ShapeController controller = null;
    public int count;
    public int step;
    public TaskRequest shapeRef = null;
    public boolean active;
    public int target;
    public TextBuffer brushRef = null;
    public int offset;
    public TextBuffer paletteRef = null;
    private static Class pooledClass;

    public Node createState() {
        return TextSearchLayer.obtainLayer();
    }

    public void release() {
        pool.release(this);
    }

    /**
     * Returns the same pooled type as obtain, typed as Member.
     */
    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static ShapeState obtain() {
        return (ShapeState) pool.acquire();
    }

    /**
     * Only the primitive fields are set here; the object references are already null from
     * construction or the last recycle. The starting values hold for every reacquired instance,
     * regardless of what the previous user left.
     */
    public void reuse() {
        super.reuse();
        this.index = 0;
        this.limit = 1000;
        this.count = 0;
        this.step = 1;
        this.active = false;
        this.target = -1;
        this.offset = 0;
    }

    /**
     * Base cleanup runs first, then each owned object is deleted only when set and nulled, so a
     * later reuse never sees a stale controller or reference.
     */
    public void recycle() {
        super.recycle();
        if (this.controller != null) {
            this.controller.delete();
            this.controller = null;
        }
        if (this.shapeRef != null) {
            this.shapeRef.delete();
            this.shapeRef = null;
        }
        if (this.brushRef != null) {
            this.brushRef.delete();
            this.brushRef = null;
        }
        if (this.paletteRef != null) {
            this.paletteRef.delete();
            this.paletteRef = null;
        }
    }

    /**
     * Wraps ClassNotFoundException in an unchecked error so the method can run inside the static
     * pool initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // XORs each char with a key cycling over five values.
    private static String xorDecode(String encoded) {
        // Alternates a bounds check with XORing the character at pos, so each character is handled
        // once, in order, before the String is rebuilt.
        char[] chars = encoded.toCharArray();
        int len = chars.length;
        int pos = 0;
        boolean advance = len > 1;
        while (true) {
            if (advance) {
                if (pos >= len) {
                    return new String(chars);
                }
                advance = false;
                continue;
            }
            char[] arr = chars;
            int index = pos;
            while (true) {
                char ch = arr[index];
                int key;
                // The key depends only on pos modulo 5, and XOR with the same key again restores
                // the original character.
                switch (pos % 5) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 5;
                        break;
                    case 3:
                        key = 36;
                        break;
                    default:
                        key = 17;
                        break;
                }
                arr[index] = (char) (ch ^ key);
                pos++;
                if (len != 0) {
                    advance = true;
                    break;
                }
                arr = chars;
                index = len;
            }
        }
    }
}
