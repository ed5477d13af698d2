/*
 * Pooled node definition that holds a long list of TaskRequest and TextBuffer handles plus one int
 * setting, and supplies a MenuScreen as its renderer. Instances are taken from a shared
 * PooledInstanceFactory through obtain or newShadow and handed back through release. reuse
 * prepares a pooled instance for another use by setting defaultCapacity back to 10. recycle
 * deletes every handle that is set, clears it, and then lets the base class finish its own
 * cleanup. The class that backs the pool is resolved once, during class initialization, by passing
 * a name from decodeString to loadClass.
 */
package app.model;

import app.core.Node;
import app.effects.MenuScreen;
import app.engine.defs.NodeDef;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class ItemMetrics extends NodeDef {

    /**
     * Returns whatever MenuScreen.obtain supplies. Nothing is stored on this definition, so every
     * call asks for its own renderer.
     */
    public Node createRenderer() {
        return MenuScreen.obtain();
    }


    /**
     * No method here assigns these handles, so each one stays null until a caller sets it. recycle
     * treats null as nothing to release.
     */
    public TaskRequest ownerBox = null;

    public TextBuffer rowStart = null;

    public TextBuffer rowEnd = null;

    public TextBuffer columnStart = null;

    public TextBuffer columnEnd = null;

    public TextBuffer rowSpan = null;

    /**
     * TaskRequest and TextBuffer fields are mixed throughout the list. recycle releases both kinds
     * with the same delete-then-null step, so a handle's type does not change how it is cleaned
     * up.
     */
    public TaskRequest colSpan = null;

    public TextBuffer labelA = null;

    public TextBuffer labelB = null;

    public TextBuffer labelC = null;

    public TextBuffer labelD = null;

    public TextBuffer labelE = null;

    public TextBuffer labelF = null;

    public TextBuffer labelG = null;

    public TextBuffer labelH = null;

    public TextBuffer labelI = null;

    public TextBuffer labelJ = null;

    public TextBuffer labelK = null;

    public TextBuffer labelL = null;

    public TextBuffer labelM = null;

    public TextBuffer labelN = null;

    public TextBuffer labelO = null;

    public TextBuffer labelP = null;

    public TextBuffer labelQ = null;

    public TextBuffer labelR = null;

    public TaskRequest markerA = null;

    public TextBuffer markerB = null;

    public TextBuffer markerC = null;

    public TextBuffer markerD = null;

    public TextBuffer markerE = null;

    public TextBuffer markerF = null;

    public TextBuffer markerG = null;

    public TextBuffer markerH = null;

    public TaskRequest markerI = null;

    public TextBuffer markerJ = null;

    public TextBuffer markerK = null;

    public TextBuffer markerL = null;

    public TextBuffer markerM = null;

    public TextBuffer markerN = null;

    public TextBuffer markerO = null;

    public TextBuffer markerP = null;

    public TextBuffer markerQ = null;

    public TaskRequest markerR = null;

    public TextBuffer markerS = null;

    public TextBuffer stripA = null;

    public TextBuffer stripB = null;

    public TextBuffer stripC = null;

    public TextBuffer stripD = null;

    public TaskRequest stripE = null;

    public TextBuffer stripF = null;

    public TextBuffer stripG = null;

    public TextBuffer stripH = null;

    public TextBuffer stripI = null;

    /**
     * jointTrack2 sits between stripI and stripJ, and recycle deletes it at that same point in the
     * sequence.
     */
    public TextBuffer jointTrack2 = null;

    public TaskRequest stripJ = null;

    public TaskRequest stripK = null;

    public TextBuffer stripL = null;

    public TextBuffer stripM = null;

    public TextBuffer stripN = null;

    public TextBuffer stripO = null;

    public TextBuffer stripP = null;

    public TextBuffer stripQ = null;

    public TextBuffer stripR = null;

    public TextBuffer stripS = null;

    public TextBuffer stripT = null;

    public TaskRequest stripU = null;

    public TaskRequest stripV = null;

    public TextBuffer stripW = null;

    public TextBuffer stripX = null;

    public TaskRequest stripY = null;

    public TextBuffer stripZ = null;


    /**
     * Last handle in the list and the last one recycle deletes before calling the base recycle.
     */
    public TextBuffer stripEnd = null;



    /**
     * Plain value with no handle behind it. recycle leaves it unchanged, and only reuse writes it,
     * always to 10.
     */
    public int defaultCapacity;



    /**
     * Holds the Class that backs the pool. It is declared before pool, so it is still null when
     * pool's initializer runs, and the ternary there always takes the loading branch during class
     * initialization.
     */
    private static Class cachedClass;


    /**
     * Built once when ItemMetrics is initialized and shared by every instance. If loadClass throws
     * NoClassDefFoundError here, that Error propagates out of the static initializer. ItemMetrics
     * then fails to initialize, and later uses of the class fail too.
     */
    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(
                    cachedClass != null ? cachedClass : (cachedClass = ItemMetrics.loadClass(ItemMetrics.decodeString(""))));


    /**
     * Draws from the same pool as obtain but returns the instance typed as a Member. The cast
     * succeeds only if the pooled class is a Member; otherwise this call throws
     * ClassCastException.
     */
    public static Member newShadow() {
        return (Member) pool.acquire();
    }


    /**
     * The cast holds only when the class loaded into the pool is ItemMetrics or a subclass of it.
     * Any other class makes this call throw ClassCastException.
     */
    public static ItemMetrics obtain() {
        return (ItemMetrics) pool.acquire();
    }


    /**
     * Hands this instance back to the same shared pool that obtain and newShadow draw from.
     */
    public void release() {
        pool.release(this);
    }

    /**
     * The base reset runs first, then defaultCapacity is forced to 10, which replaces any value
     * left by an earlier use. For example, an instance last used with defaultCapacity 64 holds 10
     * again once reuse has run.
     */
    public void reuse() {
        super.reuse();
        defaultCapacity = 10;
    }

    /**
     * Every handle follows the same two steps: delete it if it is present, then set it to null.
     * Clearing the field makes a second recycle skip that handle instead of deleting it twice, and
     * the instance's next use starts with no stale handles.
     */
    public void recycle() {
        if (ownerBox != null) {
            ownerBox.delete();
            ownerBox = null;
        }
        if (rowStart != null) {
            rowStart.delete();
            rowStart = null;
        }
        if (rowEnd != null) {
            rowEnd.delete();
            rowEnd = null;
        }
        if (columnStart != null) {
            columnStart.delete();
            columnStart = null;
        }
        if (columnEnd != null) {
            columnEnd.delete();
            columnEnd = null;
        }
        if (rowSpan != null) {
            rowSpan.delete();
            rowSpan = null;
        }
        if (colSpan != null) {
            colSpan.delete();
            colSpan = null;
        }
        if (labelA != null) {
            labelA.delete();
            labelA = null;
        }
        if (labelB != null) {
            labelB.delete();
            labelB = null;
        }
        if (labelC != null) {
            labelC.delete();
            labelC = null;
        }
        if (labelD != null) {
            labelD.delete();
            labelD = null;
        }
        if (labelE != null) {
            labelE.delete();
            labelE = null;
        }
        if (labelF != null) {
            labelF.delete();
            labelF = null;
        }
        if (labelG != null) {
            labelG.delete();
            labelG = null;
        }
        if (labelH != null) {
            labelH.delete();
            labelH = null;
        }
        if (labelI != null) {
            labelI.delete();
            labelI = null;
        }
        if (labelJ != null) {
            labelJ.delete();
            labelJ = null;
        }
        if (labelK != null) {
            labelK.delete();
            labelK = null;
        }
        if (labelL != null) {
            labelL.delete();
            labelL = null;
        }
        if (labelM != null) {
            labelM.delete();
            labelM = null;
        }
        // labelO and labelP are released before labelN, which differs from declaration order. Each
        // label field is still visited exactly once.
        if (labelO != null) {
            labelO.delete();
            labelO = null;
        }
        if (labelP != null) {
            labelP.delete();
            labelP = null;
        }
        if (labelN != null) {
            labelN.delete();
            labelN = null;
        }
        if (labelQ != null) {
            labelQ.delete();
            labelQ = null;
        }
        if (labelR != null) {
            labelR.delete();
            labelR = null;
        }
        if (markerA != null) {
            markerA.delete();
            markerA = null;
        }
        if (markerB != null) {
            markerB.delete();
            markerB = null;
        }
        if (markerC != null) {
            markerC.delete();
            markerC = null;
        }
        if (markerD != null) {
            markerD.delete();
            markerD = null;
        }
        if (markerE != null) {
            markerE.delete();
            markerE = null;
        }
        if (markerF != null) {
            markerF.delete();
            markerF = null;
        }
        if (markerG != null) {
            markerG.delete();
            markerG = null;
        }
        if (markerH != null) {
            markerH.delete();
            markerH = null;
        }
        if (markerI != null) {
            markerI.delete();
            markerI = null;
        }
        if (markerJ != null) {
            markerJ.delete();
            markerJ = null;
        }
        if (markerK != null) {
            markerK.delete();
            markerK = null;
        }
        if (markerL != null) {
            markerL.delete();
            markerL = null;
        }
        if (markerM != null) {
            markerM.delete();
            markerM = null;
        }
        if (markerN != null) {
            markerN.delete();
            markerN = null;
        }
        if (markerO != null) {
            markerO.delete();
            markerO = null;
        }
        if (markerP != null) {
            markerP.delete();
            markerP = null;
        }
        if (markerQ != null) {
            markerQ.delete();
            markerQ = null;
        }
        if (markerR != null) {
            markerR.delete();
            markerR = null;
        }
        if (markerS != null) {
            markerS.delete();
            markerS = null;
        }
        if (stripA != null) {
            stripA.delete();
            stripA = null;
        }
        if (stripB != null) {
            stripB.delete();
            stripB = null;
        }
        if (stripC != null) {
            stripC.delete();
            stripC = null;
        }
        if (stripD != null) {
            stripD.delete();
            stripD = null;
        }
        if (stripE != null) {
            stripE.delete();
            stripE = null;
        }
        if (stripF != null) {
            stripF.delete();
            stripF = null;
        }
        if (stripG != null) {
            stripG.delete();
            stripG = null;
        }
        if (stripH != null) {
            stripH.delete();
            stripH = null;
        }
        if (stripI != null) {
            stripI.delete();
            stripI = null;
        }
        if (jointTrack2 != null) {
            jointTrack2.delete();
            jointTrack2 = null;
        }
        if (stripJ != null) {
            stripJ.delete();
            stripJ = null;
        }
        if (stripK != null) {
            stripK.delete();
            stripK = null;
        }
        // stripM is released before stripL. As with the labels, each strip field is still visited
        // exactly once.
        if (stripM != null) {
            stripM.delete();
            stripM = null;
        }
        if (stripL != null) {
            stripL.delete();
            stripL = null;
        }
        if (stripN != null) {
            stripN.delete();
            stripN = null;
        }
        if (stripO != null) {
            stripO.delete();
            stripO = null;
        }
        if (stripP != null) {
            stripP.delete();
            stripP = null;
        }
        if (stripQ != null) {
            stripQ.delete();
            stripQ = null;
        }
        if (stripR != null) {
            stripR.delete();
            stripR = null;
        }
        if (stripS != null) {
            stripS.delete();
            stripS = null;
        }
        if (stripT != null) {
            stripT.delete();
            stripT = null;
        }
        if (stripU != null) {
            stripU.delete();
            stripU = null;
        }
        if (stripV != null) {
            stripV.delete();
            stripV = null;
        }
        if (stripW != null) {
            stripW.delete();
            stripW = null;
        }
        if (stripX != null) {
            stripX.delete();
            stripX = null;
        }
        if (stripY != null) {
            stripY.delete();
            stripY = null;
        }
        if (stripZ != null) {
            stripZ.delete();
            stripZ = null;
        }
        if (stripEnd != null) {
            stripEnd.delete();
            stripEnd = null;
        }
        // Base cleanup runs last, after every handle of this class has been deleted and cleared.
        super.recycle();
    }


    /**
     * Class.forName loads and initializes the named class. A missing class is rethrown as
     * NoClassDefFoundError with the same message. That turns the checked exception into an Error,
     * which lets this method be called from the static initializer of pool.
     */
    static Class loadClass(String clazz) {
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Works on the array from toCharArray, so the argument string itself is not changed. The key
     * character is chosen by i % 5: positions 0, 5 and 10 share one key character, positions 1, 6
     * and 11 share the next, and so on. XOR undoes itself, so running a result through this method
     * again returns the original text.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        // XOR each character with a repeating five-character key
        int i = 0;
        do {
            chars[i] ^= (i % 5 == 0) ? '-' : (i % 5 == 1) ? '\020' : (i % 5 == 2)
                    ? 'J' : (i % 5 == 3) ? 'K' : 'D';
            i++;
        } while (i < length);
        return new String(chars);
    }

}
