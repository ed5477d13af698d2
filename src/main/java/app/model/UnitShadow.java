package app.model;

import app.Unit;
import core.data.shadow.PooledShadow;
import core.schema.Schema;
import neat.data.NativeHandle;
import neat.data.shadow.Shadow;
import neat.data.shadow.ShadowArray;
import neat.system.ObjectPool;

public class UnitShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static ObjectPool pool = new ObjectPool(UnitShadow.shadowClass != null ? UnitShadow.shadowClass : (UnitShadow.shadowClass = classForName(decode(""))));
    public int flags;
    public int state;
    public int kind;
    public int level;
    public int value;
    public int offset;
    public int width;
    public int height;
    public int scale;
    public NativeHandle handle = null;
    public ShadowArray keys = null;
    public ShadowArray values = null;
    public ShadowArray weights = null;
    public int weightScale;
    public int extra;
    public ShadowArray children = null;
    private static Class shadowClass;

    public Schema getSchema() {
        return Unit.shadowSchema();
    }

    public void free() {
        pool.release(this);
    }

    public static Shadow newShadow() {
        return (Shadow) pool.obtain();
    }

    public static UnitShadow obtain() {
        return (UnitShadow) pool.obtain();
    }

    public void reuse() {
        super.reuse();
        flags = 0;
        state = 0;
        kind = 0;
        level = 0;
        value = 0;
        offset = 0;
        width = 0;
        height = 0;
        scale = 1000;
        weightScale = 1000;
        extra = 0;
    }

    public void recycle() {
        if (handle != null) {
            handle.delete();
            handle = null;
        }
        if (keys != null) {
            keys.delete();
            keys = null;
        }
        if (values != null) {
            values.delete();
            values = null;
        }
        if (weights != null) {
            weights.delete();
            weights = null;
        }
        if (children != null) {
            children.delete();
            children = null;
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
                        key = 64;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 19;
                        break;
                    default:
                        key = 5;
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
