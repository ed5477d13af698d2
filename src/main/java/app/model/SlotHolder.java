/*
 * Pooled node definition with five TaskRequest handles and four int size fields, supplying a
 * DealerScene as its renderer. Instances move through a shared pool via obtain, newShadow and
 * release. reuse sets the ints to 0, and recycle runs the base cleanup first and then deletes and
 * clears each handle that is set.
 */
package app.model;

import app.core.Node;
import app.effects.DealerScene;
import app.engine.defs.NodeDef;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class SlotHolder extends NodeDef {

    public Node createRenderer() {
        return DealerScene.obtain();
    }


    /**
     * Starts null; recycle deletes this handle only when it is set.
     */
    public TaskRequest firstSlot = null;

    public TaskRequest secondSlot = null;

    public TaskRequest thirdSlot = null;

    public TaskRequest fourthSlot = null;

    public TaskRequest extraSlot = null;



    /**
     * recycle does not reset the four int fields; reuse sets each of them to 0.
     */
    public int widthUnits;

    public int heightUnits;

    public int depthUnits;

    public int spacingUnits;



    private static Class cachedClass;


    /**
     * Built during class initialization. A NoClassDefFoundError from loadClass would prevent
     * SlotHolder from initializing.
     */
    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(
                    cachedClass != null ? cachedClass : (cachedClass = SlotHolder.loadClass(SlotHolder.decodeString(""))));


    public static Member newShadow() {
        return (Member) pool.acquire();
    }


    /**
     * The cast succeeds only if the pooled class is SlotHolder or a subclass of it.
     */
    public static SlotHolder obtain() {
        return (SlotHolder) pool.acquire();
    }


    public void release() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        widthUnits = 0;
        heightUnits = 0;
        depthUnits = 0;
        spacingUnits = 0;
    }

    /**
     * Here the base recycle runs first, before the five handles are deleted and nulled.
     * ItemMetrics and PointerState use the reverse order, so any base cleanup that reads these
     * fields would still see them set in this class.
     */
    public void recycle() {
        super.recycle();
        if (firstSlot != null) {
            firstSlot.delete();
            firstSlot = null;
        }
        if (secondSlot != null) {
            secondSlot.delete();
            secondSlot = null;
        }
        if (thirdSlot != null) {
            thirdSlot.delete();
            thirdSlot = null;
        }
        if (fourthSlot != null) {
            fourthSlot.delete();
            fourthSlot = null;
        }
        if (extraSlot != null) {
            extraSlot.delete();
            extraSlot = null;
        }
    }


    static Class loadClass(String clazz) {
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Each character of a copy of the input is XORed with a key character chosen by i % 5.
     * Applying the method twice gives back the input.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        // XOR each character with a repeating five-character key
        int i = 0;
        do {
            chars[i] ^= (i % 5 == 0) ? 'h' : (i % 5 == 1) ? 'k' : (i % 5 == 2) ?
                    '_' : (i % 5 == 3) ? 'h' : '6';
            i++;
        } while (i < length);
        return new String(chars);
    }

}
