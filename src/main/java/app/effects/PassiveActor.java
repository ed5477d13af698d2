/*
 * Defines an inert pooled actor. After prepare it is disabled and frozen, canStart returns false
 * in every case, and handleEvent ignores its argument. Instances come from obtain and go back to
 * the shared pool through delete.
 */
package app.effects;

import app.model.ActorData;
import app.core.event.BaseTile;
import neat.system.PooledInstanceFactory;

public class PassiveActor extends MovableObject {

    /**
     * The pool is built from the class that findClass resolves. poolClass is reused if it is
     * already set.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(
            PassiveActor.poolClass != null ? PassiveActor.poolClass : (PassiveActor.poolClass = findClass(decode(""))));
    private static Class poolClass;

    /**
     * Any tile data other than ActorData is rejected with an exception.
     */
    protected void loadFrom(final BaseTile data) {
        super.loadFrom(data);
        if (!(data instanceof ActorData)) {
            throw new RuntimeException(decode("") + data);
        }
        final ActorData props = (ActorData) data;
    }

    public void handleEvent(final BaseActor actor) {

    }

    protected boolean canStart(final boolean take) {
        return false;
    }

    /**
     * Disabling and freezing come after the superclass's prepare, so these settings win over
     * whatever it sets.
     */
    public void prepare() {
        super.prepare();

        setEnabled(false);
        setFrozen(true);
    }

    public static PassiveActor obtain() {
        return ((PassiveActor) pool.acquire());
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError with the same message.
     */
    static Class findClass(final String name) {
        try {
            return Class.forName(name);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XORs each character with a five-step repeating key
    private static String decode(final String string) {
        // Uses its own five-value key and works on a copy of the argument's characters.
        final char[] chars = string.toCharArray();
        final int length = chars.length;
        int i = 0;
        do {
            final int k;
            switch (i % 5) {
                case 0:
                    k = 34;
                    break;
                case 1:
                    k = 63;
                    break;
                case 2:
                    k = 89;
                    break;
                case 3:
                    k = 84;
                    break;
                default:
                    k = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
