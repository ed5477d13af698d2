/*
 * Combines the Actor base with the MessageHandler and InputValidatable interfaces and gives every
 * hook an empty body. Setters discard their arguments, and queries return 0, false or null.
 * Instances come from a class-wide pool through create, which binds each acquired object to an
 * actor with typeKey, and they go back through delete. reuse and recycle defer to Actor. The Class
 * object resolved for the pool is kept in messageClass and shared by typeKey.
 */
package neat.system.message;

import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;

import neat.system.Actor;
import neat.system.InputValidatable;
import neat.system.PooledInstanceFactory;
import neat.system.timing.IntervalEvent;

/**
 * Represents a message in processing.  This implementation is a simple union of actor
 * and message handling capabilities.
 */
public class Message extends Actor implements

MessageHandler, InputValidatable {

    /*
     * Constants
     */

    /* Reusable local object */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(Message.messageClass != null
            ? Message.messageClass : (Message.messageClass = Message.classFor(unscramble(""))));

    /**
     * Returns 0 on every call.
     */
    public static final int defaultValue() {
        return 0;
    }

    /**
     * Static initializers run in text order, so pool has already set messageClass and typeKey
     * becomes the same Class object the pool was built from.
     */
    public static final Object typeKey = Message.messageClass != null ? Message.messageClass
            : (Message.messageClass = Message.classFor(unscramble("")));

    /**
     * A distinct object, equal under == only to itself.
     */
    public static final Object sentinel = new Object();

    /*
     * Fields
     */

    private int priority;

    /**
     * No initializer, so the value stored while pool was initialized is not overwritten when this
     * declaration is reached.
     */
    private static Class messageClass;

    public static int instanceCount;

    /*
     * Methods
     */

    /* Default no-op implementations */

    public void sendTo(MessageHandler handler) {

    }

    public void handleDeferred(MessageHandler handler) {

    }

    public void begin() {

    }

    public void setPriority(int priority) {
    }

    /**
     * Returns 0 whatever setPriority received, because setPriority stores nothing.
     */
    public int getPriority2() {

        return 0;
    }

    public void end() {

    }

    public void setLevel(int value) {

    }

    public void setSlot(int index, Object value) {

    }

    public void clear() {

    }

    public Object getSlot(int index) {

        return null;
    }

    public void flush() {

    }

    public boolean isReady() {

        // Always false here, and isClosed below is always false as well.
        return false;
    }

    public void pause() {

    }

    public void resume() {

    }

    public void select(int index) {

    }

    public boolean isClosed() {

        return false;
    }

    public void fail(Exception exception) {

    }

    public Exception getError() {

        return null;
    }

    public void stop() {

    }

    public Object combine(Object left, Object right) {
        return null;
    }

    public Object transform(Object object) {
        return null;
    }

    /* =====================================================================
     * I/O Methods
     * ================================================================== */

    public void writeTo(OutputStream output) {
    }

    public void readFrom(InputStream input) {
    }

    /*
     * Actor.onActivate()
     */
    protected void onActivate() {

    }

    /*
     * Actor.process()
     */
    protected void process() {

        // The one hook with a body: processing stays with the Actor base method.
        super.process();
    }

    /*
     * Methods implementing: neat.system.message.MessageHandler
     */

    public void setState(int state) {
    }

    public void attach(Message message, int state) {
    }

    public void reset() {
    }

    public void receiveEvent(IntervalEvent intervalEvent) {
    }

    /*
     * Methods implementing: neat.system.InputValidatable
     */

    public void validateObject() throws InvalidObjectException {
    }

    /*
     * Factory and Recyclable Methods
     *
     */

    public static Message create(Actor actor) {
        // The acquired object may be a recycled one, so it is bound to the given actor on every
        // create, passing typeKey.
        Message instance = (Message) pool.acquire();
        instance.bindTo(actor, typeKey);
        return instance;
    }

    /*
     * neat.system.Recyclable.delete()
     */
    public void delete() {
        // Hands this instance back to the shared pool.
        pool.release(this);
    }

    /*
     * neat.system.Recyclable.reuse()
     */
    public void reuse() {

        // Adds nothing to the Actor reuse step.
        super.reuse();
    }

    /*
     * neat.system.Recyclable.recycle()
     */
    public void recycle() {

        super.recycle();
    }

    /*
     * Helper method(s) for retrieving pool class
     */
    static Class classFor(String s) {
        try {
            // Converts the checked lookup failure into NoClassDefFoundError so static field
            // initializers can call it without a try block.
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /* Decodes an encoded string constant */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd = length > 1;
        while (true) {
            if (checkEnd) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = false;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char c = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 80;
                        break;
                    case 2:
                        key = 74;
                        break;
                    case 3:
                        key = 33;
                        break;
                    default:
                        key = 97;
                        break;
                }
                // XORs each character in place with one of five keys chosen by index modulo 5, so
                // index 6 uses the case 1 key.
                target[position] = (char) (c ^ key);
                index++;
                if (length != 0) {
                    checkEnd = true;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }
}// end of class Message
