/*
 * Pooled sprite that owns child sprites and, while active, creates one from its SpawnerData spec
 * each time a countdown of spawnInterval frames runs out, passing it with spawnArgument to an
 * owner that is an ItemListener. activate starts spawning and finish stops it; after finishing,
 * the spawner deletes itself on the first tick that finds no children left. setDepth forwards each
 * tick to the children through the scene before running the countdown, and delete removes the
 * children before returning to the pool.
 */
package app.effects;

import app.engine.Sprite;
import app.engine.SpriteOwner;
import app.engine.spec.SpriteSpec;
import app.model.SpawnerData;
import neat.system.PooledInstanceFactory;

public class Spawner extends Sprite implements SpriteOwner {

    private static PooledInstanceFactory pool =
            new PooledInstanceFactory(Spawner.entityClass != null ? Spawner.entityClass : (Spawner.entityClass = classFor(decryptString(""))));
    private boolean active;
    private boolean finished;
    private int timeLeft;
    private int elapsed;
    private int pending;
    private static Class entityClass;

    public void activate() {
        active = true;
        finished = false;
    }

    public void finish() {
        // Ignored before activate or once finished, so an inactive spawner is never marked
        // finished.
        if (!active || finished) {
            return;
        }
        finished = true;
    }

    public boolean isActive() {
        return active && !finished;
    }

    private void tick(int arg) {
        if (!active) {
            return;
        }
        if (finished) {
            // once finished, remove itself when no children remain
            if (scene.countSpritesOf(this) == 0) {
                delete();
            }
            return;
        }
        // The loop catches up on missed spawns: timeLeft 0, interval 10 and a 25-frame tick reach
        // -25, spawn three times and end at 5.
        timeLeft -= arg;
        if (timeLeft > 0) {
            return;
        }
        SpawnerData data = (SpawnerData) getResource();
        do {
            SpriteOwner owner = getOwner();
            // A child is attached only when the owner listens; otherwise nothing is created but
            // the countdown still advances.
            if (owner instanceof ItemListener) {
                ScalingSprite sprite = (ScalingSprite) scene.attachSprite(data.spawnSpec, this);
                ((ItemListener) owner).onItemChanged(sprite, data.spawnArgument);
            }
            timeLeft += data.spawnInterval;
        } while (timeLeft <= 0);
    }

    protected void setResource(SpriteSpec spriteSpec) {
        super.setResource(spriteSpec);
        if (!(spriteSpec instanceof SpawnerData)) {
            throw new RuntimeException(decryptString("") + spriteSpec);
        }
        SpawnerData data = (SpawnerData) spriteSpec;
    }

    public void setDepth(int arg) {
        // Children are ticked before the spawner's own countdown, so a child spawned this tick is
        // not advanced until the next.
        scene.setSpritesDepth(this, arg);
        tick(arg);
    }

    public void onSpriteRemoved(Sprite spriteRemoved) {
    }

    public void onDetach() {
        // Only the children are updated through the scene; the superclass onDetach is not called.
        scene.updateSprites(this);
    }

    public static Spawner obtain() {
        return (Spawner) pool.acquire();
    }

    public void delete() {
        // Children are removed through the scene before this instance goes back to the pool.
        scene.removeOwnerSprites(this);
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        active = false;
        finished = false;
        // elapsed and pending are not reset here.
        timeLeft = 0;
    }

    public void recycle() {
        super.recycle();
    }

    static Class classFor(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // XOR with a key that cycles over five values
    private static String decryptString(String s) {
        char[] c = s.toCharArray();
        for (int i = 0, l = c.length; i < l; i++) {
            c[i] ^= switch (i % 5) {
                case 0 -> 78;
                case 1 -> 94;
                case 2 -> 54;
                case 3 -> 108;
                default -> 69;
            };
        }
        return new String(c);
    }

}
