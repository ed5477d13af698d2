/*
 * Pooled StateActor variant that repeats: reuse turns repeating on with a count of 1, and loadFrom
 * replaces the count from JumpData. StateActor reads isRepeating and getRepeatCount to show childB
 * on the last repeat and childC otherwise, keeps the actor out of hurt, death, jump and spin, and
 * sends STATE_EXIT straight to STATE_EXITED, whose setup calls decrementRepeat. obtainJumping and
 * delete take instances from and return them to a pool of their own.
 */
package app.effects;

import app.core.event.BaseTile;
import app.model.EffectData;
import app.model.JumpData;
import app.model.MarkerNode;
import neat.system.PooledInstanceFactory;

public class JumpingActor extends StateActor {

    /**
     * Pool behind obtainJumping and delete, separate from StateActor's; its class comes from
     * loadJumpingClass and is stored in jumpingClass.
     */
    private static PooledInstanceFactory jumpingPool = new PooledInstanceFactory(JumpingActor.jumpingClass != null ? JumpingActor.jumpingClass : (JumpingActor.jumpingClass = loadJumpingClass(xorDecodeJumping(""))));

    /**
     * True from reuse until decrementRepeat runs the count out.
     */
    private boolean repeating;
    private int repeatCount;

    private static Class jumpingClass;

    protected void loadFrom(BaseTile tile) {
        super.loadFrom(tile);
        // Tiles that are not JumpData raise a RuntimeException whose message ends with the tile.
        if ((tile instanceof JumpData) == false) {
            throw new RuntimeException(new StringBuffer(xorDecodeJumping("")).append(tile).toString());
        }

        JumpData jumpData = (JumpData) tile;
        // The loaded count replaces the default of 1 set in reuse.
        this.repeatCount = jumpData.repeatCount;
        this.onPostLoad();
    }

    public void setSkin(EffectData effectData) {
        super.setSkin(effectData);
        if (effectData != null && effectData instanceof MarkerNode) {
            MarkerNode markerNode = (MarkerNode) effectData;
        }
    }

    protected void onEnter() {
    }

    protected boolean hasExtra() {
        return true;
    }

    protected boolean isRepeating() {
        return this.repeating;
    }

    protected int getRepeatCount() {
        return this.repeatCount;
    }

    protected void decrementRepeat() {
        // While repeating, each call lowers the count until it is 1, and the next call ends
        // repeating; from 3 the calls leave 2, then 1, then repeating false. The controller status
        // is cleared on each of these calls, and nothing happens once repeating is off.
        if (this.repeating) {
            if (this.repeatCount > 1) {
                --this.repeatCount;
            } else {
                this.repeating = false;
            }
            this.getController().clearStatus();
        }
    }

    /**
     * @return recycled instance or new instance of this class.
     */
    public static JumpingActor obtainJumping() {
        return (JumpingActor) jumpingPool.acquire();
    }

    public void delete() {
        jumpingPool.release(this);
    }

    public void reuse() {
        super.reuse();
        // Each reused instance starts repeating with a single pass until loadFrom sets the real
        // count.
        this.repeating = true;
        this.repeatCount = 1;
    }

    public void recycle() {
        super.recycle();
    }

    static Class loadJumpingClass(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException cnfe) {
            // A missing class surfaces as NoClassDefFoundError during static pool setup.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    private static String xorDecodeJumping(String encoded) {
        // Same in-place XOR as in the other actors, with its own five keys chosen by index modulo
        // 5.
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
                    xorKey = 74;
                    break;
                case 1:
                    xorKey = 29;
                    break;
                case 2:
                    xorKey = 1;
                    break;
                case 3:
                    xorKey = 96;
                    break;
                default:
                    xorKey = 100;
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
