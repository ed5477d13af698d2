/*
 * Defines a pooled EffectData subclass with fourteen optional TaskRequest children and a
 * stateIndex. One static PooledInstanceFactory supplies and takes back instances. Its element
 * class is resolved during class initialization through loadClass on the decode result. refill
 * runs the superclass refill, then refills childA, childB and childC when they are set. reuse sets
 * stateIndex to -1 after the superclass reset. recycle deletes and clears every one of the
 * fourteen children before the superclass recycle. SceneLeafNode extends this class and keeps a
 * pool of its own.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class SceneNode extends EffectData {
    /**
     * instanceClass has no initializer and is declared later, so it is null here. The conditional
     * gives it its only value.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(SceneNode.instanceClass != null ? SceneNode.instanceClass : (SceneNode.instanceClass = loadClass(decode(""))));
    public TaskRequest childA = null;
    public TaskRequest childB = null;
    public TaskRequest childC = null;
    public TaskRequest childD = null;
    public TaskRequest childE = null;
    public TaskRequest childF = null;
    public TaskRequest childG = null;
    public TaskRequest childH = null;
    public TaskRequest childI = null;
    public TaskRequest childJ = null;
    public TaskRequest childK = null;
    public TaskRequest childL = null;
    public TaskRequest childM = null;
    public TaskRequest childN = null;
    /**
     * reuse sets this to -1, so -1 marks an instance that has been reused and not yet given a
     * state.
     */
    public int stateIndex;
    private static Class instanceClass;

    public SceneNode() {
    }

    public void refill() {
        // Only the first three children are refilled. childD through childN keep whatever state
        // they have.
        super.refill();
        if (childA != null) {
            childA.refill();
        }
        if (childB != null) {
            childB.refill();
        }
        if (childC != null) {
            childC.refill();
        }
    }

    /**
     * Returns this instance to SceneNode's own pool. SceneLeafNode overrides this so that leaves
     * go back to their own pool.
     */
    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return ((Member) pool.acquire());
    }

    public static SceneNode obtain() {
        return ((SceneNode) pool.acquire());
    }

    /**
     * Only stateIndex is reset. The children are cleared by recycle, not here.
     */
    public void reuse() {
        super.reuse();
        stateIndex = -1;
    }

    public void recycle() {
        // All fourteen children are deleted and nulled, including those that refill never touches.
        // A repeated recycle therefore skips every child. super.recycle runs after the last child
        // is cleared.
        if (childA != null) {
            childA.delete();
            childA = null;
        }
        if (childB != null) {
            childB.delete();
            childB = null;
        }
        if (childC != null) {
            childC.delete();
            childC = null;
        }
        if (childD != null) {
            childD.delete();
            childD = null;
        }
        if (childE != null) {
            childE.delete();
            childE = null;
        }
        if (childF != null) {
            childF.delete();
            childF = null;
        }
        if (childG != null) {
            childG.delete();
            childG = null;
        }
        if (childH != null) {
            childH.delete();
            childH = null;
        }
        if (childI != null) {
            childI.delete();
            childI = null;
        }
        if (childJ != null) {
            childJ.delete();
            childJ = null;
        }
        if (childK != null) {
            childK.delete();
            childK = null;
        }
        if (childL != null) {
            childL.delete();
            childL = null;
        }
        if (childM != null) {
            childM.delete();
            childM = null;
        }
        if (childN != null) {
            childN.delete();
            childN = null;
        }
        super.recycle();
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error that propagates out of the pool
     * initializer.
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
        // With more than one character the loop starts at the bound check. With one character it
        // starts by XORing index 0.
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
                // Index 12 gives 12 % 5 = 2, so that character is XORed with 122.
                switch (i % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 109;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 37;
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
