package app.model;

import app.Scene;
import core.data.shadow.PooledShadow;
import core.schema.Schema;
import neat.data.NativeHandle;
import neat.data.shadow.Shadow;
import neat.data.shadow.ShadowArray;
import neat.data.shadow.ShadowMap;
import neat.system.ObjectPool;

public class SceneShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static ObjectPool pool = new ObjectPool(SceneShadow.shadowClass != null ? SceneShadow.shadowClass : (SceneShadow.shadowClass = classForName(decode(""))));
    public ShadowArray names = null;
    public ShadowArray types = null;
    public ShadowArray positions = null;
    public ShadowArray rotations = null;
    public ShadowArray scales = null;
    public ShadowArray colors = null;
    public ShadowArray textures = null;
    public ShadowArray meshes = null;
    public ShadowArray lights = null;
    public ShadowArray cameras = null;
    public int activeIndex;
    public int selectedIndex;
    public ShadowArray frames = null;
    public int frameStart;
    public int frameCount;
    public ShadowArray events = null;
    public int eventStart;
    public int eventCount;
    public ShadowArray nodes = null;
    public ShadowArray edges = null;
    public int nodeCount;
    public int edgeCount;
    public ShadowArray sources = null;
    public ShadowArray targets = null;
    public int sourceCount;
    public int targetCount;
    public ShadowMap lookup = null;
    public ShadowArray tags = null;
    public ShadowArray layers = null;
    public ShadowArray masks = null;
    public NativeHandle nativeScene = null;
    public NativeHandle nativeWorld = null;
    private static Class shadowClass;

    public Schema getSchema() {
        return Scene.shadowSchema();
    }

    public void free() {
        pool.release(this);
    }

    public static Shadow newShadow() {
        return (Shadow) pool.obtain();
    }

    public static SceneShadow obtain() {
        return (SceneShadow) pool.obtain();
    }

    public void reuse() {
        super.reuse();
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
        super.recycle();
    }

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
