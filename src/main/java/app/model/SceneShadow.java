/*
 * Pools scene records: a large set of owned ItemList references, a DefaultMember lookup, two
 * TaskRequest references, and int fields for active and selected indices and for frame, event,
 * node, edge, source and target starts and counts. Instances are acquired from one static
 * PooledInstanceFactory through obtain or newShadow and returned through release. reuse sets every
 * primitive field to 0 after the parent reset. recycle deletes and nulls each non-null owned
 * reference in field order, then runs the parent cleanup. The pool's class is loaded during static
 * initialization from a decoded name.
 */
package app.model;

import core.data.shadow.PooledShadow;
import neat.cache.ClassInfo;
import neat.loader.TaskRequest;
import neat.loader.Member;
import neat.loader.DefaultMember;
import neat.system.PooledInstanceFactory;

public class SceneShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static PooledInstanceFactory pool = new PooledInstanceFactory(SceneShadow.shadowClass != null ? SceneShadow.shadowClass : (SceneShadow.shadowClass = classForName(decode(""))));
    public ItemList names = null;
    public ItemList types = null;
    public ItemList positions = null;
    public ItemList rotations = null;
    public ItemList scales = null;
    public ItemList colors = null;
    public ItemList textures = null;
    public ItemList meshes = null;
    public ItemList lights = null;
    public ItemList cameras = null;
    public int activeIndex;
    public int selectedIndex;
    public ItemList frames = null;
    public int frameStart;
    public int frameCount;
    public ItemList events = null;
    public int eventStart;
    public int eventCount;
    public ItemList nodes = null;
    public ItemList edges = null;
    public int nodeCount;
    public int edgeCount;
    public ItemList sources = null;
    public ItemList targets = null;
    public int sourceCount;
    public int targetCount;
    /**
     * Owned like the lists: recycle deletes it and sets it to null.
     */
    public DefaultMember lookup = null;
    public ItemList tags = null;
    public ItemList layers = null;
    public ItemList masks = null;
    public TaskRequest nativeScene = null;
    public TaskRequest nativeWorld = null;
    private static Class shadowClass;

    public ClassInfo getSchema() {
        // getClass() makes a subclass resolve its own schema.
        return ClassInfo.obtain(getClass());
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        // Same pool as obtain; returns the instance as Member, and the cast throws if it is not
        // one.
        return (Member) pool.acquire();
    }

    public static SceneShadow obtain() {
        return (SceneShadow) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // Every primitive field returns to 0, including the two indices; references are left for
        // recycle.
        activeIndex = 0;
        selectedIndex = 0;
        frameStart = 0;
        frameCount = 0;
        eventStart = 0;
        eventCount = 0;
        nodeCount = 0;
        edgeCount = 0;
        sourceCount = 0;
        targetCount = 0;
    }

    public void recycle() {
        // Each owned reference is deleted and set to null, so calling recycle again skips it. The
        // pass covers the lists, lookup and both TaskRequest handles before the parent runs.
        if (names != null) {
            names.delete();
            names = null;
        }
        if (types != null) {
            types.delete();
            types = null;
        }
        if (positions != null) {
            positions.delete();
            positions = null;
        }
        if (rotations != null) {
            rotations.delete();
            rotations = null;
        }
        if (scales != null) {
            scales.delete();
            scales = null;
        }
        if (colors != null) {
            colors.delete();
            colors = null;
        }
        if (textures != null) {
            textures.delete();
            textures = null;
        }
        if (meshes != null) {
            meshes.delete();
            meshes = null;
        }
        if (lights != null) {
            lights.delete();
            lights = null;
        }
        if (cameras != null) {
            cameras.delete();
            cameras = null;
        }
        if (frames != null) {
            frames.delete();
            frames = null;
        }
        if (events != null) {
            events.delete();
            events = null;
        }
        if (nodes != null) {
            nodes.delete();
            nodes = null;
        }
        if (edges != null) {
            edges.delete();
            edges = null;
        }
        if (sources != null) {
            sources.delete();
            sources = null;
        }
        if (targets != null) {
            targets.delete();
            targets = null;
        }
        if (lookup != null) {
            lookup.delete();
            lookup = null;
        }
        if (tags != null) {
            tags.delete();
            tags = null;
        }
        if (layers != null) {
            layers.delete();
            layers = null;
        }
        if (masks != null) {
            masks.delete();
            masks = null;
        }
        if (nativeScene != null) {
            nativeScene.delete();
            nativeScene = null;
        }
        if (nativeWorld != null) {
            nativeWorld.delete();
            nativeWorld = null;
        }
        // The parent cleanup runs only after every reference of this class is released.
        super.recycle();
    }

    /**
     * Lets a load failure leave the static initializer as NoClassDefFoundError.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Decodes a string masked with a repeating five-value XOR key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        // With two or more characters the first step is an end test; with one, the single
        // transform comes first.
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int pos = index;
            while (true) {
                char ch = buffer[pos];
                int key;
                // The key depends on index modulo 5, so it repeats every five positions.
                switch (index % 5) {
                    case 0:
                        key = 122;
                        break;
                    case 1:
                        key = 107;
                        break;
                    case 2:
                        key = 8;
                        break;
                    case 3:
                        key = 44;
                        break;
                    default:
                        key = 26;
                        break;
                }
                buffer[pos] = (char) (ch ^ key);
                index++;
                // Taken after each character of non-empty input, which sends control back to the
                // end test.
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
