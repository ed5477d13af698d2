/*
 * Config gathers named text or byte entries in a pooled map, packs them into an in-memory zip
 * archive, optionally encrypts the archive with a PaddedCipher under a key, and writes the result
 * to a file. Instances come from a shared PooledInstanceFactory: reuse creates the entry map,
 * addFile and addBytes fill it, write produces the file, and recycle releases the map and the
 * stored path and key buffers. The map is null outside reuse and recycle, so the add and write
 * calls only work between them.
 */
package neat.system.applet;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import neat.pool.PaddedCipher;
import neat.pool.PooledHashMap;
import neat.pool.Poolable;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class Config implements Recyclable {

    /**
     * Shared pool behind getInstance and delete; the class it builds is resolved once and kept in
     * cachedClass.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(
            (Config.cachedClass != null) ? Config.cachedClass : (Config.cachedClass = loadClass(decryptString("")))
    );

    /** the main archive */
    private TextBuffer file = null;
    /**
     * A null key writes the zip unencrypted.
     */
    private TextBuffer key = null;
    /**
     * A null folder makes the file name the whole path.
     */
    private TextBuffer folder = null;
    /**
     * Maps entry names to TextBuffer or ByteChunk values; writeZip rejects any other value type.
     */
    private PooledHashMap store = null;
    /**
     * Grows to the longest text entry and is reused, so a later write with shorter entries
     * allocates nothing.
     */
    private byte[] entryBuffer = new byte[0];
    private byte[] compressBuffer = new byte[0];
    private byte[] scratch = new byte[0];

    /**
     * Duplicates its arguments, so the caller keeps its own buffers. A null key or folder keeps
     * the value from an earlier write on this instance, until recycle clears it. Any Throwable,
     * including the RuntimeException from writeArchive, makes this return false.
     */
    public boolean write(TextBuffer newFile, TextBuffer newKey, TextBuffer newFolder) {
        file = newFile.duplicate();
        if (newKey != null) key = newKey.duplicate();
        if (newFolder != null) folder = newFolder.duplicate();
        try {
            writeArchive();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Joins folder and file with no separator: folder "out/" and file "a.zip" give "out/a.zip", so
     * the folder must end in a separator.
     */
    private void writeArchive() throws InputException {
        Object thrown = null;
        TextBuffer path;
        if (folder != null) {
            PooledStringBuilder pathBuffer = PooledStringBuilder.obtain();
            pathBuffer.append(folder);
            pathBuffer.append(file);
            path = pathBuffer.snapshot();
        } else {
            path = file.duplicate();
        }

        // Every failure is rethrown as a RuntimeException whose message carries the file name.
        try {
            OutputStream os = new FileOutputStream(path.toString());
            if (os != null) {
                writeZip(os);
                os.flush();
                os.close();
            }
        } catch (InputException ex) {
            throw new RuntimeException(decryptString("") + file.toString() + decryptString("") + ex.toString());
        } catch (Throwable ex) {
            throw new RuntimeException(decryptString("") + file.toString() + decryptString("") + ex.toString());
        }
        path.delete();
    }

    private void writeZip(OutputStream os) throws IOException {
        if (os == null) throw new IOException(decryptString(""));

        // Builds the complete archive in memory, because the cipher needs its full length before
        // any bytes reach the file.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ZipOutputStream zipStream = new ZipOutputStream(byteStream);
        Poolable iterator = store.iterator();
        while (iterator.isInUse()) {
            TextBuffer name = (TextBuffer) iterator.getValue();
            Object valueObj = null;
            int valueLength = 0;
            byte[] value = null;
            valueObj = store.get(name);
            if (valueObj instanceof TextBuffer) {
                TextBuffer valueStr = (TextBuffer) valueObj;
                valueLength = valueStr.getLength();
                // Only valueLength bytes are written, so bytes left over from a longer earlier
                // entry are never written.
                if (entryBuffer.length < valueLength) entryBuffer = new byte[valueLength];
                valueStr.getBytes(0, valueLength, entryBuffer, 0);
                value = entryBuffer;

            } else if (valueObj instanceof ByteChunk) {
                ByteChunk byteBuffer = (ByteChunk) valueObj;
                value = byteBuffer.read();
                valueLength = byteBuffer.size();
            } else {
                throw new RuntimeException(decryptString("") + valueObj);
            }

            zipStream.putNextEntry(new ZipEntry(name.toString()));
            zipStream.write(value, 0, valueLength);
            zipStream.closeEntry();
            // ByteChunk values are released once written; text values stay in the map until
            // clearStore.
            if (valueObj instanceof ByteChunk) {
                ((ByteChunk) valueObj).release();
            }

        }
        iterator.delete();
        // Closing the zip stream writes the archive's trailing directory; without it toByteArray
        // would return an incomplete archive.
        zipStream.close();

        byte[] byteArray = byteStream.toByteArray();
        int len = byteArray.length;

        if (key != null) {
            PaddedCipher cipher = PaddedCipher.obtain(500);

            // A negative padded length is treated as an encryption failure.
            int bufLen = cipher.paddedLength(byteArray, len);
            if (bufLen < 0) throw new InputException(decryptString(""));
            // Leaves 100000 spare bytes: bufLen 4096 against an empty buffer allocates 104096, so
            // later archives up to that size reuse it.
            if (bufLen >= compressBuffer.length) compressBuffer = new byte[bufLen + 100000];
            if (!cipher.encrypt(key, byteArray, len, compressBuffer)) throw new InputException(decryptString(""));
            byteArray = compressBuffer;
            // Only the padded ciphertext length is written, not the whole buffer.
            len = bufLen;

            cipher.delete();
        }

        // Closing this stream also closes os.
        BufferedOutputStream bufferedOs = new BufferedOutputStream(os);
        bufferedOs.write(byteArray, 0, len);
        bufferedOs.flush();
        bufferedOs.close();

    }

    public void addFile(TextBuffer name, TextBuffer content) {
        // Passes the duplicated name and the content to the map and throws when that call returns
        // a non-null value.
        Object old = store.remove(name.duplicate(), content);
        if (old != null) throw new RuntimeException(decryptString("") + name);
    }

    public void addBytes(TextBuffer name, ByteChunk content) {
        Object old = store.remove(name.duplicate(), content);
        if (old != null) throw new RuntimeException(decryptString("") + name);
    }

    private void clearStore() {
        store.deleteAllValues();
    }

    public static Config getInstance() {
        return (Config)pool.acquire();
    }

    // Recyclable implementation

    public void delete() {
        pool.release(this);
    }

    /**
     * Gives the instance a fresh entry map; this must happen before entries are added or written.
     */
    public void reuse() {
        store = PooledHashMap.obtain();
    }

    /**
     * Empties and returns the map, then releases and nulls the path and key buffers. The byte
     * arrays are kept for the next use.
     */
    public void recycle() {
        clearStore();
        store.delete();
        store = null;
        if (file != null) {
            file.delete();
            file = null;
        }
        if (key != null) {
            key.delete();
            key = null;
        }
        if (folder != null) {
            folder.delete();
            folder = null;
        }
    }

    private static Class cachedClass;

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can be
     * called from a static initializer.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    // XORs each character with a repeating five-value key
    private static String decryptString(String str) {
        int mask = 0;
        char[] chars = str.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            switch (i % 5) {
            case 0:
                mask = 47;
                break;
            case 1:
                mask = 124;
                break;
            case 2:
                mask = 108;
                break;
            case 3:
                mask = 106;
                break;
            default:
                mask = 66;
            }
            chars[i] = (char)(chars[i] ^ mask);
            i++;
        } while (i < len);
        return new String(chars);
    }
}
