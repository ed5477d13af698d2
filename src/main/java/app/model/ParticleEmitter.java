/*
 * Defines a pooled EffectData subclass with two optional TaskRequest effects plus emission
 * settings. Instances are acquired from and released to one static PooledInstanceFactory. Its
 * element class is resolved at class initialization through loadClass on the decode result. refill
 * runs the superclass refill, then refills each effect that is set. reuse restores the settings to
 * fixed defaults. recycle deletes and clears both effects before the superclass recycle.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;

public class ParticleEmitter extends EffectData {
    /**
     * instanceClass is null at this point because it is declared later with no initializer. This
     * conditional is what assigns it.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ParticleEmitter.instanceClass != null ? ParticleEmitter.instanceClass : (ParticleEmitter.instanceClass = loadClass(decode(""))));
    public TaskRequest effectA = null;
    public TaskRequest effectB = null;
    public int emitCount;
    public int particleLife;
    public int colorIndex;
    public int layerIndex;
    public float gravity;
    public float friction;
    public int maxParticles;
    public boolean looping;
    private static Class instanceClass;

    public ParticleEmitter() {
    }

    public void refill() {
        super.refill();
        if (effectA != null) {
            effectA.refill();
        }
        if (effectB != null) {
            effectB.refill();
        }
    }

    /**
     * Returns this instance to the pool shared by obtain and newShadow.
     */
    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return ((Member) pool.acquire());
    }

    public static ParticleEmitter obtain() {
        return ((ParticleEmitter) pool.acquire());
    }

    /**
     * Defaults after reuse: every counter and index is 0, gravity is 0, friction is 1,
     * maxParticles is 1000 and looping is false. The two effects are not touched here.
     */
    public void reuse() {
        super.reuse();
        emitCount = 0;
        particleLife = 0;
        colorIndex = 0;
        layerIndex = 0;
        gravity = 0.0f;
        friction = 1.0f;
        maxParticles = 1000;
        looping = false;
    }

    public void recycle() {
        // Each effect is deleted and then nulled, so a second recycle finds nothing left to
        // delete. The superclass recycle comes last.
        if (effectA != null) {
            effectA.delete();
            effectA = null;
        }
        if (effectB != null) {
            effectB.delete();
            effectB = null;
        }
        super.recycle();
    }

    /**
     * A class that cannot be found surfaces as NoClassDefFoundError, an Error that passes out of
     * the pool field initializer unwrapped.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        int checkEnd;
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (i >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int pos = i;
            while (true) {
                char c = buffer[pos];
                int key;
                // The key depends only on i % 5. Index 9 gives 4, which takes the default branch,
                // so that character is XORed with 126.
                switch (i % 5) {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 48;
                        break;
                    case 2:
                        key = 10;
                        break;
                    case 3:
                        key = 28;
                        break;
                    default:
                        key = 126;
                        break;
                }
                buffer[pos] = (char) (c ^ key);
                i++;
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
