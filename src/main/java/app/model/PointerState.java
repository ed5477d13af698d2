/*
 * Pooled node definition holding five TaskRequest handles and eight int fields, with an
 * AnimatedEffect supplied as its renderer. obtain and newShadow take instances from a shared pool,
 * and release puts them back. reuse sets all eight ints to 0, and recycle deletes and clears each
 * handle before calling the base recycle.
 */
package app.model;

import app.core.Node;
import app.effects.AnimatedEffect;
import app.engine.defs.NodeDef;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class PointerState extends NodeDef {

    public Node createRenderer() {
        return AnimatedEffect.obtain();
    }


    /**
     * Handles start null and are released only by recycle, which skips those still null.
     */
    public TaskRequest cursorBox = null;

    public TaskRequest cursorHotspot = null;

    public TaskRequest cursorShadow = null;

    public TaskRequest dragBox = null;

    public TaskRequest dragTarget = null;



    /**
     * None of the int fields is touched by recycle; reuse sets all eight back to 0 for the next
     * use.
     */
    public int pressX;

    public int pressY;

    public int pressTime;

    public int dragStartX;

    public int lastX;

    public int lastY;

    public int clickCount;

    public int pointerId;



    private static Class cachedClass;


    /**
     * cachedClass is still null at this point, so class initialization always calls loadClass. A
     * NoClassDefFoundError raised there leaves PointerState unable to initialize.
     */
    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(
                    cachedClass != null ? cachedClass : (cachedClass = PointerState.loadClass(PointerState.decodeString(""))));


    public static Member newShadow() {
        return (Member) pool.acquire();
    }


    /**
     * The cast succeeds only if the pooled class is PointerState or a subclass of it.
     */
    public static PointerState obtain() {
        return (PointerState) pool.acquire();
    }


    public void release() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        pressX = 0;
        pressY = 0;
        pressTime = 0;
        dragStartX = 0;
        lastX = 0;
        lastY = 0;
        clickCount = 0;
        pointerId = 0;
    }

    /**
     * Each handle is deleted and then nulled, so a repeated recycle does not delete it twice. The
     * base recycle runs after all five handles are cleared.
     */
    public void recycle() {
        if (cursorBox != null) {
            cursorBox.delete();
            cursorBox = null;
        }
        if (cursorHotspot != null) {
            cursorHotspot.delete();
            cursorHotspot = null;
        }
        if (cursorShadow != null) {
            cursorShadow.delete();
            cursorShadow = null;
        }
        if (dragBox != null) {
            dragBox.delete();
            dragBox = null;
        }
        if (dragTarget != null) {
            dragTarget.delete();
            dragTarget = null;
        }
        super.recycle();
    }


    static Class loadClass(String clazz) {
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Each character is XORed with a key character chosen by i % 5, on a copy of the input.
     * Applying the method twice returns the original text.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        // XOR each character with a repeating five-character key
        int i = 0;
        do {
            chars[i] ^= (i % 5 == 0) ? 'V' : (i % 5 == 1) ? '~' : (i % 5 == 2)
                    ? '\\' : (i % 5 == 3) ? 'Q' : '6';
            i++;
        } while (i < length);
        return new String(chars);
    }

}
