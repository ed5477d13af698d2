package app.effects;

import app.engine.GameScene;
import app.engine.Scene;
import neat.system.Actor;
import neat.system.PooledInstanceFactory;
import neat.system.timing.ElapsedEvent;

public class SceneNode extends GameScene {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(SceneNode.cachedClass != null ? SceneNode.cachedClass : (SceneNode.cachedClass = loadClass(decodeString(""))));
    private static Class cachedClass;

    protected Scene createLogic() {
        return SceneObject.obtain();
    }

    public void receiveEvent(ElapsedEvent e) {
        super.receiveEvent(e);
    }

    public static SceneNode create(Actor parent) {
        SceneNode node = (SceneNode) pool.acquire();
        node.bindTo(parent, classLookupKey);
        return node;
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex1) {
            throw new NoClassDefFoundError(ex1.getMessage());
        }
    }

    // XOR-decodes a string with a repeating five-value key.
    private static String decodeString(String obfuscated) {
        char[] encoded = obfuscated.toCharArray();
        int itemsLen = encoded.length;
        boolean breakpointLine;
        if (itemsLen <= 1) {
            breakpointLine = false;
        } else {
            breakpointLine = true;
        }

        boolean condition = breakpointLine;
        int j = 0;

        label32:
        while (true) {
            if (condition) {
                if (j >= itemsLen) {
                    return new String(encoded);
                }

                condition = false;
            } else {
                char[] buffer = encoded;
                int index = j;

                while (true) {
                    buffer[index] = (char)(buffer[index] ^ (char)(j % 5 == 1 ? 35 : (j % 5 == 2 ? 54 : (j % 5 == 3 ? 48 : (j % 5 == 0 ? '\u0002' : '+')))));
                    ++j;
                    if (itemsLen != 0) {
                        condition = true;
                        continue label32;
                    }

                    buffer = encoded;
                    index = itemsLen;
                }
            }
        }
    }
}
