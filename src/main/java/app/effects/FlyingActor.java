/*
 * Pooled StateActor variant with a pool of its own, used through obtainFlying and delete. loadFrom
 * accepts only FlyData tiles, and setSkin also hands SceneLeafNode skins to setOwnerListener.
 * StateActor checks for this type and sends it to idle instead of STATE_HURT, STATE_DEAD or
 * STATE_JUMP, and never starts a spin for it.
 */
package app.effects;

import app.core.event.BaseTile;
import app.model.EffectData;
import app.model.FlyData;
import app.model.SceneLeafNode;
import neat.system.PooledInstanceFactory;

public class FlyingActor extends StateActor {

    /**
     * Pool behind obtainFlying and delete, separate from StateActor's pool; its class comes from
     * loadFlyingClass and is stored in flyingClass.
     */
    private static PooledInstanceFactory flyingPool = new PooledInstanceFactory(FlyingActor.flyingClass != null ? FlyingActor.flyingClass : (FlyingActor.flyingClass = loadFlyingClass(xorDecodeFlying(""))));

    private static Class flyingClass;

    protected void loadFrom(BaseTile tile) {
        super.loadFrom(tile);

        // Tiles that are not FlyData raise a RuntimeException whose message ends with the tile.
        if (tile instanceof FlyData == false) {
            throw new RuntimeException(new StringBuffer(xorDecodeFlying("")).append(tile).toString());
        } else {
            FlyData flyData = (FlyData) tile;
            this.onPostLoad();
        }
    }

    public void setSkin(EffectData effectData) {
        super.setSkin(effectData);
        // SceneLeafNode skins also get their page index and idle look through setOwnerListener.
        if (effectData != null && effectData instanceof SceneLeafNode) {
            this.setOwnerListener((SceneLeafNode) effectData);
        }
    }

    protected void onEnter() {
    }

    protected boolean hasExtra() {
        return true;
    }

    /**
     * @return recycled instance or new instance of this class.
     */
    public static FlyingActor obtainFlying() {
        return (FlyingActor) flyingPool.acquire();
    }

    public void delete() {
        // Returns the instance to this class's pool, not to StateActor's.
        flyingPool.release(this);
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
    }

    static Class loadFlyingClass(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException cnfe) {
            // A missing class surfaces as NoClassDefFoundError, so the static pool setup fails as
            // an error.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    private static String xorDecodeFlying(String encoded) {
        // XORs each character in place with one of five keys picked by its index modulo 5;
        // checkEnd alternates so the index is tested against the length after each character.
        char[] chars = encoded.toCharArray();
        int count = chars.length;
        boolean checkEnd = count > 1;
        int i = 0;

        while (true) {
            if (checkEnd) {
                if (i >= count) {
                    return new String(chars);
                }
                checkEnd = false;
                continue;
            }

            int keyIndex = i;
            char currentChar = chars[i];
            int xorKey;
            switch (keyIndex % 5) {
                case 0:
                    xorKey = 75;
                    break;
                case 1:
                    xorKey = 107;
                    break;
                case 2:
                    xorKey = 32;
                    break;
                case 3:
                    xorKey = 45;
                    break;
                default:
                    xorKey = 64;
                    break;
            }
            currentChar = (char) (currentChar ^ xorKey);
            chars[i] = currentChar;
            i++;
            if (count != 0) {
                checkEnd = true;
            }
        }
    }
}
