/*
 * Pooled BaseState subclass holding eighteen optional references: two TaskRequests, one ItemList
 * and fifteen TextBuffers. obtain, newShadow and release share one pool, and createState supplies
 * a BindingHelper as the matching node. recycle deletes and nulls each reference that is set
 * before running the base cleanup, so a reacquired instance starts with every reference null.
 */
package app.model;

import app.core.Node;
import app.engine.base.BaseState;
import app.effects.BindingHelper;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class SceneState extends BaseState {
    /**
     * pooledClass is still null while this initializer runs, because its own declaration has no
     * initializer, so the class is resolved by name once and cached.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(SceneState.pooledClass != null ? SceneState.pooledClass : (SceneState.pooledClass = classForName(xorDecode(""))));
    /**
     * Every reference field below is owned by this state: recycle deletes each one that is set and
     * then nulls it.
     */
    public TaskRequest rootRef = null;
    /**
     * The only ItemList reference; recycle releases it last among this class's fields.
     */
    public ItemList contextRef = null;
    public TaskRequest stateRef = null;
    public TextBuffer rectRef = null;
    public TextBuffer colorRef = null;
    public TextBuffer fontRef = null;
    public TextBuffer textureRef = null;
    public TextBuffer maskRef = null;
    public TextBuffer clipRef = null;
    public TextBuffer shadowRef = null;
    public TextBuffer borderRef = null;
    public TextBuffer gradientRef = null;
    public TextBuffer iconRef = null;
    public TextBuffer labelRef = null;
    public TextBuffer ruleRef = null;
    public TextBuffer timerRef = null;
    public TextBuffer anchorRef = null;
    public TextBuffer cursorRef = null;
    private static Class pooledClass;

    public Node createState() {
        return BindingHelper.obtain();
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

    public static SceneState obtain() {
        return (SceneState) pool.acquire();
    }

    /**
     * Adds nothing to the base reset; the reference fields start null from construction or the
     * previous recycle.
     */
    public void reuse() {
        super.reuse();
    }

    /**
     * The order is the reverse of a typical subclass: this class's references are released first
     * and super.recycle runs last. Each null check makes the call cheap on a state that never had
     * a field set.
     */
    public void recycle() {
        if (this.rootRef != null) {
            this.rootRef.delete();
            this.rootRef = null;
        }
        if (this.stateRef != null) {
            this.stateRef.delete();
            this.stateRef = null;
        }
        if (this.rectRef != null) {
            this.rectRef.delete();
            this.rectRef = null;
        }
        if (this.colorRef != null) {
            this.colorRef.delete();
            this.colorRef = null;
        }
        if (this.fontRef != null) {
            this.fontRef.delete();
            this.fontRef = null;
        }
        if (this.textureRef != null) {
            this.textureRef.delete();
            this.textureRef = null;
        }
        if (this.maskRef != null) {
            this.maskRef.delete();
            this.maskRef = null;
        }
        if (this.clipRef != null) {
            this.clipRef.delete();
            this.clipRef = null;
        }
        if (this.shadowRef != null) {
            this.shadowRef.delete();
            this.shadowRef = null;
        }
        if (this.borderRef != null) {
            this.borderRef.delete();
            this.borderRef = null;
        }
        if (this.gradientRef != null) {
            this.gradientRef.delete();
            this.gradientRef = null;
        }
        if (this.iconRef != null) {
            this.iconRef.delete();
            this.iconRef = null;
        }
        if (this.labelRef != null) {
            this.labelRef.delete();
            this.labelRef = null;
        }
        if (this.ruleRef != null) {
            this.ruleRef.delete();
            this.ruleRef = null;
        }
        if (this.timerRef != null) {
            this.timerRef.delete();
            this.timerRef = null;
        }
        if (this.anchorRef != null) {
            this.anchorRef.delete();
            this.anchorRef = null;
        }
        if (this.cursorRef != null) {
            this.cursorRef.delete();
            this.cursorRef = null;
        }
        // Released just before the base cleanup.
        if (this.contextRef != null) {
            this.contextRef.delete();
            this.contextRef = null;
        }
        super.recycle();
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked error so the method can be called
     * from the static pool initializer.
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
        // once, in order, before the String is built.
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
                // The key depends only on pos modulo 5; XOR with the same key again restores the
                // character.
                switch (pos % 5) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 33;
                        break;
                    default:
                        key = 42;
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
