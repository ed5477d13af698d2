/*
 * Turns a named data chunk into a readable byte stream. setup fetches the chunk from a
 * ResourceProvider, copies its bytes, reads a big-endian offset from the header and keeps the
 * bytes after that offset. openStream then lazily wraps that range in a ByteArrayInputStream.
 * duplicate hands out a pooled handle that shares the same array and stream object, so reads
 * through either handle move the same position. reuse and recycle reset the fields between pooled
 * uses.
 */
package neat.system.graphics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.applet.ByteChunk;
import neat.system.applet.ResourceProvider;

public class ByteStreamSource implements PlaybackHandle {
    private byte[] data = null;
    private int offset;
    private int length;
    private InputStream stream = null;

    /**
     * Returns null whenever shared is true. Otherwise the stream is built on the first call and
     * cached. After reuse the field holds emptyStream, so that object is returned until setup
     * clears the field.
     */
    InputStream openStream(final boolean shared) {
        if (shared) {
            return null;
        }
        else if (stream == null) {
            if (data == null || length == 0) {
                return null;
            }
            stream = new ByteArrayInputStream(data,offset,length);
            // Marks the start of the range, so a later reset rewinds to offset rather than to the
            // array's first byte.
            stream.mark(0);
        }
        return stream;
    }

    public void setup(final ResourceProvider scene, final TextBuffer name) {
        final ByteChunk chunk = scene.peekData(name);
        if (chunk == null) {
            return;
        }
        // At least eight bytes are needed because bytes 4 to 7 hold the offset; a shorter chunk
        // leaves the previous state untouched.
        if (chunk.size() < 8) {
            return;
        }

        data = chunk.read();

        // copy the chunk's bytes before releasing it
        final byte[] temp = new byte[chunk.size()];
        for (int i = 0; i < temp.length; ++i) {
            temp[i] = data[i];
        }
        chunk.release();
        data = temp;
        // Example: header bytes 4 to 7 of 00 00 00 20 give offset 32, and a 100-byte chunk then
        // yields length 68, the bytes from index 32 on.
        offset = ((data[4] & 0xff) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
        length = chunk.size() - offset;

        // Clears the cached stream so the next openStream builds one over the new range.
        stream = null;
    }

    public PlaybackHandle duplicate() {
        final ByteStreamSource result = obtain();
        result.data = data;
        result.offset = offset;
        result.length = length;
        result.stream = stream;
        return result;
    }

//********************************************
//  Pooling support
//********************************************

    public static ByteStreamSource obtain() {
        return (ByteStreamSource)ByteStreamSource.pool.acquire();
    }

    public void delete() {
        ByteStreamSource.pool.release(this);
    }

//********************************************
//  Pool lifecycle
//********************************************

    public void reuse() {
        offset = length = 0;
        stream = emptyStream;
    }

    public void recycle() {
        data = null;
        stream = null;
    }

//********************************************
//  Class members
//********************************************

    static EmptyStream emptyStream = new EmptyStream();

    private static PooledInstanceFactory pool;

    static {
        pool = new PooledInstanceFactory(
            (ByteStreamSource.cachedClass != null) ?
                ByteStreamSource.cachedClass :
                (ByteStreamSource.cachedClass = loadClass(
                    decode(""))));
    }

    private static Class cachedClass;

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
            switch (index % 5) {
                case 0:
                    mask = 117;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 98;
                    break;
                default:
                    mask = 37;
                    break;
            }
            value[index] ^= mask;
            ++index;
            again = true;
        } while (true);
    }
}
