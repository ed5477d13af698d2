/*
 * Pooled TweenData subclass carrying six optional references: five TaskRequests and one
 * TextBuffer. Instances come from one shared pool and return to it through obtain, newShadow and
 * release. createState supplies the matching node, a pooled TextureLayer. recycle runs the base
 * cleanup first, then deletes and nulls each reference that is set, so a reacquired instance
 * starts with all of them null.
 */
package app.model;

import app.core.Node;
import app.effects.TextureLayer;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class PooledState extends TweenData {
    /**
     * pooledClass is still null when this initializer runs, since its declaration has no
     * initializer, so the class is resolved once by name and cached.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(PooledState.pooledClass != null ? PooledState.pooledClass : (PooledState.pooledClass = classForName(xorDecode(""))));
    public TaskRequest primaryRef = null;
    public TaskRequest secondaryRef = null;
    public TaskRequest tertiaryRef = null;
    public TextBuffer stateRef = null;
    public TaskRequest quaternaryRef = null;
    public TaskRequest quinaryRef = null;
    private static Class pooledClass;

    public Node createState() {
        return TextureLayer.obtainLayer();
    }

    public void release() {
        pool.release(this);
    }

    /**
     * Hands out the same pooled type as obtain, typed as Member.
     */
    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static PooledState obtain() {
        return (PooledState) pool.acquire();
    }

    /**
     * Adds nothing to the base reset; the reference fields are already null from construction or
     * the previous recycle.
     */
    public void reuse() {
        super.reuse();
    }

    /**
     * Base cleanup runs before the references are released. Each field is deleted only when set
     * and then nulled, so calling recycle on a fresh instance does nothing beyond the base step.
     */
    public void recycle() {
        super.recycle();
        if (this.primaryRef != null) {
            this.primaryRef.delete();
            this.primaryRef = null;
        }
        if (this.secondaryRef != null) {
            this.secondaryRef.delete();
            this.secondaryRef = null;
        }
        if (this.tertiaryRef != null) {
            this.tertiaryRef.delete();
            this.tertiaryRef = null;
        }
        if (this.stateRef != null) {
            this.stateRef.delete();
            this.stateRef = null;
        }
        if (this.quaternaryRef != null) {
            this.quaternaryRef.delete();
            this.quaternaryRef = null;
        }
        if (this.quinaryRef != null) {
            this.quinaryRef.delete();
            this.quinaryRef = null;
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked error so the method can be used
     * in the static pool initializer.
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
                // The key depends only on pos modulo 5, and XOR with the same key restores the
                // character.
                switch (pos % 5) {
                    case 0:
                        key = 105;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 79;
                        break;
                    case 3:
                        key = 80;
                        break;
                    default:
                        key = 15;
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
