package app.model;

import app.Material;
import core.data.shadow.PooledShadow;
import core.schema.Schema;
import neat.data.NativeHandle;
import neat.data.shadow.Shadow;
import neat.data.shadow.ShadowArray;
import neat.system.ObjectPool;

public class MaterialShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static ObjectPool pool = new ObjectPool(MaterialShadow.shadowClass != null ? MaterialShadow.shadowClass : (MaterialShadow.shadowClass = classForName(decode(""))));
    public MaterialGroupShadow group = null;
    public NativeHandle shader = null;
    public NativeHandle diffuse = null;
    public NativeHandle normal = null;
    public NativeHandle specular = null;
    public NativeHandle emissive = null;
    public NativeHandle occlusion = null;
    public NativeHandle roughness = null;
    public NativeHandle metallic = null;
    public NativeHandle heightMap = null;
    public int flags;
    public int passes;
    public NativeHandle program = null;
    public ShadowArray params = null;
    private static Class shadowClass;

    public Schema getSchema() {
        return Material.shadowSchema();
    }

    public void free() {
        pool.release(this);
    }

    public static Shadow newShadow() {
        return (Shadow) pool.obtain();
    }

    public static MaterialShadow obtain() {
        return (MaterialShadow) pool.obtain();
    }

    public void reuse() {
        super.reuse();
        flags = 0;
        passes = 0;
    }

    public void recycle() {
        if (group != null) {
            group.delete();
            group = null;
        }
        if (shader != null) {
            shader.delete();
            shader = null;
        }
        if (diffuse != null) {
            diffuse.delete();
            diffuse = null;
        }
        if (normal != null) {
            normal.delete();
            normal = null;
        }
        if (specular != null) {
            specular.delete();
            specular = null;
        }
        if (emissive != null) {
            emissive.delete();
            emissive = null;
        }
        if (occlusion != null) {
            occlusion.delete();
            occlusion = null;
        }
        if (roughness != null) {
            roughness.delete();
            roughness = null;
        }
        if (metallic != null) {
            metallic.delete();
            metallic = null;
        }
        if (heightMap != null) {
            heightMap.delete();
            heightMap = null;
        }
        if (program != null) {
            program.delete();
            program = null;
        }
        if (params != null) {
            params.delete();
            params = null;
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
                        key = 58;
                        break;
                    case 1:
                        key = 12;
                        break;
                    case 2:
                        key = 64;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 30;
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
