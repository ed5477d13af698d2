package app.model;

import app.Track;
import core.data.shadow.PooledShadow;
import core.schema.Schema;
import neat.data.NativeHandle;
import neat.data.shadow.Shadow;
import neat.data.shadow.ShadowArray;
import neat.data.shadow.ShadowMap;
import neat.system.ObjectPool;

public class TrackShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static ObjectPool pool = new ObjectPool(TrackShadow.shadowClass != null ? TrackShadow.shadowClass : (TrackShadow.shadowClass = classForName(decode(""))));
    public TrackHeadShadow head = null;
    public ShadowArray samples = null;
    public NativeHandle buffer = null;
    public ShadowMap index = null;
    public NativeHandle source = null;
    public NativeHandle target = null;
    public int speed;
    public TrackPointShadow start = null;
    public TrackPointShadow end = null;
    public int duration;
    private static Class shadowClass;

    public Schema getSchema() {
        return Track.shadowSchema();
    }

    public void free() {
        pool.release(this);
    }

    public static Shadow newShadow() {
        return (Shadow) pool.obtain();
    }

    public static TrackShadow obtain() {
        return (TrackShadow) pool.obtain();
    }

    public void reuse() {
        super.reuse();
        speed = 1000;
        duration = 10000;
    }

    public void recycle() {
        if (head != null) {
            head.delete();
            head = null;
        }
        if (samples != null) {
            samples.delete();
            samples = null;
        }
        if (buffer != null) {
            buffer.delete();
            buffer = null;
        }
        if (index != null) {
            index.delete();
            index = null;
        }
        if (source != null) {
            source.delete();
            source = null;
        }
        if (target != null) {
            target.delete();
            target = null;
        }
        if (start != null) {
            start.delete();
            start = null;
        }
        if (end != null) {
            end.delete();
            end = null;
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
                        key = 123;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 56;
                        break;
                    case 3:
                        key = 115;
                        break;
                    default:
                        key = 20;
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
