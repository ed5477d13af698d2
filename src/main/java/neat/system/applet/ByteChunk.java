/*
 * Supplies pooled ByteBuffer instances. wrap takes one from the shared static pool and writes a
 * byte range into it, and delete hands it back to that same pool. The pool is built once in the
 * static initializer from a class loaded by name, and reuse and recycle only defer to ByteBuffer.
 */
package neat.system.applet;

import neat.pool.ByteBuffer;
import neat.system.PooledInstanceFactory;

public class ByteChunk
    extends ByteBuffer
{
    /**
     * Has an empty body, so calling it only makes the class's static initializer, and with it the
     * pool, run if it has not yet done so.
     */
    public static void prepare() {
    }

    public static ByteChunk wrap(
        final byte[] data,
        final int offset,
        final int length)
    {
        final ByteChunk chunk = (ByteChunk)ByteChunk.pool.acquire();
        // Fills the freshly acquired chunk with length bytes of data starting at offset before
        // handing it out.
        chunk.write(data,offset,length);
        return chunk;
    }

    public void delete() {
        ByteChunk.pool.release(this);
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
    }

    private static PooledInstanceFactory pool;
    private static Class cachedClass;

    static {
        ByteChunk.pool = new PooledInstanceFactory(
            (ByteChunk.cachedClass != null) ?
                ByteChunk.cachedClass :
                (ByteChunk.cachedClass = loadClass(
                    decode(""))));
    }

    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decode(final String s) {
        final char[] value = s.toCharArray();
        final int count = value.length;
        int index = 0;
        boolean again;
        if (count <= 1) {
            again = false;
        }
        else {
            again = true;
        }
        do {
            if (again) {
                if (index >= count) {
                    return new String(value);
                }
            }
            final int mask;
            // XORs each character with one of five fixed masks chosen by index % 5, so index 7
            // uses the case 2 mask and index 10 wraps back to case 0. When count is at most 1, the
            // end check is skipped on the first pass.
            switch (index % 5) {
                case 0:
                    mask = 60;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 9;
                    break;
                case 3:
                    mask = 52;
                    break;
                default:
                    mask = 6;
                    break;
            }
            value[index] ^= mask;
            ++index;
            again = true;
        } while (true);
    }
}
