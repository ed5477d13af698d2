/*
 * Holds the state of one entity in a pooled record: many public int and float fields, plus
 * ItemList, PooledShadow and TaskRequest references that the record owns. Instances are taken from
 * one static PooledInstanceFactory through obtain or newShadow and handed back through release.
 * reuse runs the parent reset first and then restores every primitive field to its default.
 * recycle deletes each non-null owned reference, sets it to null, and calls the parent last. The
 * class object the pool builds instances of is resolved once during static initialization, by
 * decoding a string and loading it with Class.forName.
 */
package app.model;

import core.data.shadow.PooledShadow;
import neat.cache.ClassInfo;
import neat.loader.TaskRequest;
import neat.loader.Member;
import neat.system.PooledInstanceFactory;

public class EntityShadow extends PooledShadow {
    // Pool of reusable instances of this shadow
    private static PooledInstanceFactory pool = new PooledInstanceFactory(EntityShadow.shadowClass != null ? EntityShadow.shadowClass : (EntityShadow.shadowClass = classForName(decode(""))));
    public int id;
    public int ownerId;
    public int typeId;
    public int flags;
    /**
     * Owned reference: recycle deletes it and sets it to null, while reuse leaves it alone, so
     * reference fields are cleared only through recycle.
     */
    public ItemList tags = null;
    public int tagCount;
    public PooledShadow part = null;
    public int posX;
    public int posY;
    public int posZ;
    public int velocityX;
    public int velocityY;
    public int velocityZ;
    public int rotation;
    public int width;
    public int height;
    public int depth;
    public int state;
    public ItemList children = null;
    public int health;
    public int maxHealth;
    public int armor;
    public int energy;
    public ItemList abilities = null;
    public int abilityStart;
    public int abilityCount;
    public ItemList effects = null;
    public int effectStart;
    public int effectCount;
    public ItemList items = null;
    public int itemStart;
    public int itemCount;
    public ItemList targets = null;
    public int targetStart;
    public int targetCount;
    public ItemList paths = null;
    public int pathStart;
    public int pathCount;
    public ItemList modifiers = null;
    public int modifierScale;
    public int modifierStart;
    public int modifierCount;
    public int modifierFlags;
    public ItemList animations = null;
    public int animationStart;
    public int animationCount;
    public ItemList sounds = null;
    public int soundStart;
    public int soundCount;
    public ItemList timers = null;
    public int timerStart;
    public int timerCount;
    public float toleranceX;
    public float toleranceY;
    public ItemList links = null;
    public int linkStart;
    public int linkCount;
    public int layer;
    public int order;
    public int group;
    public ItemList inputs = null;
    public ItemList outputs = null;
    public int inputCount;
    public int outputCount;
    public ItemList nodes = null;
    public TaskRequest nativeBody = null;
    public int nodeStart;
    public int nodeCount;
    /**
     * Written only by the pool initializer above; its value is the class handed to the factory.
     */
    private static Class shadowClass;

    public ClassInfo getSchema() {
        // Passes the runtime class, so a subclass gets its own ClassInfo rather than this one.
        return ClassInfo.obtain(getClass());
    }

    public void release() {
        // Returns this instance to the static pool that every EntityShadow shares.
        pool.release(this);
    }

    public static Member newShadow() {
        // Draws from the same pool as obtain but returns the result typed as Member; the cast
        // throws ClassCastException if the pooled object is not a Member.
        return (Member) pool.acquire();
    }

    public static EntityShadow obtain() {
        return (EntityShadow) pool.acquire();
    }

    public void reuse() {
        // The parent reset comes first, then every primitive field of this class is restored;
        // references are left for recycle.
        super.reuse();
        id = 0;
        ownerId = 0;
        typeId = 0;
        flags = 0;
        tagCount = 0;
        posX = 0;
        posY = 0;
        posZ = 0;
        velocityX = 0;
        velocityY = 0;
        velocityZ = 0;
        rotation = 0;
        width = 0;
        height = 0;
        depth = 0;
        state = 0;
        health = 0;
        maxHealth = 0;
        armor = 0;
        energy = 0;
        abilityStart = 0;
        abilityCount = 0;
        effectStart = 0;
        effectCount = 0;
        itemStart = 0;
        itemCount = 0;
        targetStart = 0;
        targetCount = 0;
        pathStart = 0;
        pathCount = 0;
        // modifierScale goes back to 1000, and the two tolerances just below go back to 0.001F,
        // not 0, so code that reads them after reuse sees these non-zero values.
        modifierScale = 1000;
        modifierStart = 0;
        modifierCount = 0;
        modifierFlags = 0;
        animationStart = 0;
        animationCount = 0;
        soundStart = 0;
        soundCount = 0;
        timerStart = 0;
        timerCount = 0;
        toleranceX = 0.001F;
        toleranceY = 0.001F;
        linkStart = 0;
        linkCount = 0;
        layer = 0;
        order = 0;
        group = 0;
        inputCount = 0;
        outputCount = 0;
        nodeStart = 0;
        nodeCount = 0;
    }

    public void recycle() {
        // Each owned reference is deleted, then nulled, so a repeat call skips it instead of
        // deleting it twice, and a pooled instance holds no link to deleted objects.
        if (tags != null) {
            tags.delete();
            tags = null;
        }
        if (part != null) {
            part.delete();
            part = null;
        }
        if (children != null) {
            children.delete();
            children = null;
        }
        if (abilities != null) {
            abilities.delete();
            abilities = null;
        }
        if (effects != null) {
            effects.delete();
            effects = null;
        }
        if (items != null) {
            items.delete();
            items = null;
        }
        if (targets != null) {
            targets.delete();
            targets = null;
        }
        if (paths != null) {
            paths.delete();
            paths = null;
        }
        if (modifiers != null) {
            modifiers.delete();
            modifiers = null;
        }
        if (animations != null) {
            animations.delete();
            animations = null;
        }
        if (sounds != null) {
            sounds.delete();
            sounds = null;
        }
        if (timers != null) {
            timers.delete();
            timers = null;
        }
        if (links != null) {
            links.delete();
            links = null;
        }
        if (inputs != null) {
            inputs.delete();
            inputs = null;
        }
        if (outputs != null) {
            outputs.delete();
            outputs = null;
        }
        if (nodes != null) {
            nodes.delete();
            nodes = null;
        }
        if (nativeBody != null) {
            nativeBody.delete();
            nativeBody = null;
        }
        super.recycle();
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, which a static initializer may throw
     * without a throws clause and which is not wrapped in ExceptionInInitializerError.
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
        // checkEnd picks the branch. When it is set, the outer loop only tests whether index has
        // reached length; when it is clear, one character is transformed. It starts clear for a
        // one-character input, so that character is transformed right away.
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            // For input of two or more characters, the flow alternates one end test and one
            // transform, so each position is XORed exactly once before the array is returned.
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
                // The key depends on index modulo 5: positions 0 and 5 share a key, as do 1 and 6,
                // and so on.
                switch (index % 5) {
                    case 0:
                        key = 50;
                        break;
                    case 1:
                        key = 69;
                        break;
                    case 2:
                        key = 32;
                        break;
                    case 3:
                        key = 71;
                        break;
                    default:
                        key = 47;
                        break;
                }
                buffer[pos] = (char) (ch ^ key);
                index++;
                // For non-empty input this branch is taken after each character, so control goes
                // back to the end test.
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
