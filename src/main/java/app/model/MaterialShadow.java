/*
 * Pools material records that own a PooledShadow group, a shader, several TaskRequest map handles,
 * a program and an ItemList of params. It also holds two int fields. obtain and newShadow take
 * instances from one static PooledInstanceFactory, and release gives them back. reuse restores
 * flags and passes after the parent reset. recycle deletes and nulls each non-null reference
 * before the parent cleanup. The pool's class is loaded once during static initialization from a
 * decoded name.
 */
package app.model;

import core.data.shadow.PooledShadow;
import neat.cache.ClassInfo;
import neat.loader.TaskRequest;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class MaterialShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static PooledInstanceFactory pool = new PooledInstanceFactory(MaterialShadow.shadowClass != null ? MaterialShadow.shadowClass : (MaterialShadow.shadowClass = classForName(decode(""))));
    /**
     * Owned: recycle deletes it and sets it to null.
     */
    public PooledShadow group = null;
    public TaskRequest shader = null;
    public TaskRequest diffuse = null;
    public TaskRequest normal = null;
    public TaskRequest specular = null;
    public TaskRequest emissive = null;
    public TaskRequest occlusion = null;
    public TaskRequest roughness = null;
    public TaskRequest metallic = null;
    public TaskRequest heightMap = null;
    public int flags;
    public int passes;
    public TaskRequest program = null;
    public ItemList params = null;
    private static Class shadowClass;

    public ClassInfo getSchema() {
        // Uses getClass(), so a subclass gets its own ClassInfo.
        return ClassInfo.obtain(getClass());
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        // Acquires from the same pool as obtain, typed as Member; the cast throws if the object is
        // not a Member.
        return (Member) pool.acquire();
    }

    public static MaterialShadow obtain() {
        return (MaterialShadow) pool.acquire();
    }

    public void reuse() {
        // Only the two primitive fields are reset here; every reference waits for recycle.
        super.reuse();
        flags = 0;
        passes = 0;
    }

    public void recycle() {
        // Each owned reference is deleted and nulled in turn, so a repeat call deletes nothing
        // twice and the pooled instance keeps no stale handles.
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

    /**
     * Converts the checked exception to an Error that can leave the static initializer.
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
        // Starts with a transform for one character and with an end test otherwise.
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
                // The key repeats every five characters, picked by index modulo 5.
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
