package app.model;

import app.Group;
import core.data.shadow.PooledShadow;
import core.schema.Schema;
import neat.data.NativeHandle;
import neat.data.shadow.Shadow;
import neat.data.shadow.ShadowArray;
import neat.data.shadow.ShadowSet;
import neat.system.ObjectPool;

public class GroupShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static ObjectPool pool = new ObjectPool(GroupShadow.shadowClass != null ? GroupShadow.shadowClass
            : (GroupShadow.shadowClass = classForName(decode(""))));
    public ShadowArray members = null;
    public ShadowArray weights = null;
    public int minIndex;
    public int maxIndex;
    public ShadowArray offsets = null;
    public NativeHandle buffer = null;
    public int width;
    public int height;
    public int depth;
    public ShadowArray sizes = null;
    public int selected;
    public ShadowSet visible = null;
    public int firstVisible;
    public int lastVisible;
    public ShadowSet added = null;
    public ShadowSet removed = null;
    private static Class shadowClass;

    public Schema getSchema() {
        return Group.shadowSchema();
    }

    public void free() {
        pool.release(this);
    }

    public static Shadow newShadow() {
        return (Shadow) pool.obtain();
    }

    public static GroupShadow obtain() {
        return (GroupShadow) pool.obtain();
    }

    public void reuse() {
        super.reuse();
        minIndex = 0;
        maxIndex = 0;
        width = 0;
        height = 0;
        depth = 0;
        selected = -1;
        firstVisible = 0;
        lastVisible = 0;
    }

    public void recycle() {
        if (members != null) {
            members.delete();
            members = null;
        }
        if (weights != null) {
            weights.delete();
            weights = null;
        }
        if (offsets != null) {
            offsets.delete();
            offsets = null;
        }
        if (buffer != null) {
            buffer.delete();
            buffer = null;
        }
        if (sizes != null) {
            sizes.delete();
            sizes = null;
        }
        if (visible != null) {
            visible.delete();
            visible = null;
        }
        if (added != null) {
            added.delete();
            added = null;
        }
        if (removed != null) {
            removed.delete();
            removed = null;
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
                        key = 20;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 98;
                        break;
                    case 3:
                        key = 42;
                        break;
                    default:
                        key = 18;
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
