/*
 * Encrypts and decrypts byte arrays by XORing blocks with a key-driven keystream, after a 4-byte
 * big-endian length header. deriveKey turns a text key into bytes by appending SALT, fitting the
 * result to 32 bytes and folding it through the digest. scheduleKey then seeds the schedule,
 * keystream and permutation. advanceState XORs each block and evolves all three arrays, so
 * decrypting with the same key and block size repeats the same states and the same XOR undoes
 * encryption. The arrays are per-instance working state, reset by scheduleKey at the start of
 * every encrypt or decrypt.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * A simple cipher class that uses a configurable block size and can
 * be used to hide data such as keys.
 */

public class PaddedCipher implements Recyclable {
    static private PooledInstanceFactory pool = new PooledInstanceFactory(PaddedCipher.cachedClass != null
                    ? PaddedCipher.cachedClass : (PaddedCipher.cachedClass = loadClass(decodeString(""))));

    static private final int INITIAL_SEED = 0;
    /**
     * Bytes 0 to 3 of the output hold the plaintext length, most significant byte first.
     */
    static private final int HEADER_SIZE = 4; // bytes

    // Salt appended to the key before it is folded into the key material
    static private final TextBuffer SALT = TextBuffer.obtainFrom (decodeString(""));

    /**
     * This is the size of the scratch array that deriveKey fills before folding. Longer key text
     * is cut to this many bytes.
     */
    static private final int BUFFER_SIZE = 32;
    static private final int TABLE[] = {
    };

    /**
     * This array is reused by every deriveKey call on the instance and is overwritten each time.
     */
    private byte buffer[] = new byte[BUFFER_SIZE];

    private Md5Digest digest = null;
    /**
     * block, keystream and permutation hold at least blockSize entries. The starting value of -1
     * makes the first setBlockSize allocate for any size, including 0.
     */
    private int blockSize = -1;
    private byte block[] = null;
    private int keystream[] = null;
    private int permutation[] = null;
    /**
     * This array grows in scheduleKey when more entries are needed. scheduleLength, not the
     * array's length, counts the live entries.
     */
    private int schedule[] = new int[0];
    private int scheduleLength = 0;

    /**
     * Reallocates only to grow, so a smaller size reuses larger arrays. The loops are bounded by
     * blockSize, not by array length.
     */
    private void setBlockSize (int blockSize) {
        if (blockSize > this.blockSize) {
            block = new byte[blockSize];
            keystream = new int[blockSize];
            permutation = new int[blockSize];
        }
        this.blockSize = blockSize;
    }

    private byte[] deriveKey (TextBuffer key) {
        PooledStringBuilder t = PooledStringBuilder.obtain();
        t.append (key);
        t.append (SALT);

        TextBuffer tb = t.snapshot();
        int length = tb.getLength();

        if (length > buffer.length) {
            length = buffer.length;
        }

        // Zero-fills from the index that getBytes returns, so bytes left from an earlier, longer
        // key never reach fold.
        int index = tb.getBytes (0, length, buffer, 0);

        while (index < buffer.length) {
            buffer[index++] = 0;
        }

        tb.delete();

        return digest.fold (buffer, buffer.length);
    }

    /**
     * Rounds dataLength up to a multiple of blockSize and adds the header. With blockSize 8, 13
     * bytes give 16 + 4 = 20. The data argument is not read.
     */
    public int paddedLength (byte[] data, int dataLength) {
        int size = dataLength+blockSize-1;
        size -= size % blockSize;
        size += HEADER_SIZE;
        return size;
    }

    public boolean encrypt (
                TextBuffer key, byte[] data, int dataLength, byte[] outputBuffer
            ) {
        return encrypt (deriveKey (key), data, dataLength, outputBuffer);
    }

    public boolean encrypt (
                byte key[], byte[] data, int dataLength, byte[] outputBuffer
            ) {
        int outSize = paddedLength (data, dataLength);

        // Refuses to write anything when the output cannot hold the header plus every padded
        // block.
        if (outputBuffer.length < outSize)
            return false;

        outputBuffer[0] = (byte)((dataLength >> 24) & 0xFF);
        outputBuffer[1] = (byte)((dataLength >> 16) & 0xFF);
        outputBuffer[2] = (byte)((dataLength >> 8) & 0xFF);
        outputBuffer[3] = (byte)(dataLength & 0xFF);

        // This call must come before the first block, because advanceState consumes the keystream,
        // permutation and schedule that it sets up.
        scheduleKey (key);

        int outputIndex = 0;

        do {
            int count = blockSize;

            if ((outputIndex+count) > dataLength)
                count = dataLength - outputIndex;

            System.arraycopy (data, outputIndex, block, 0, count);

            // pad a short last block with bytes picked from the data
            while (count != blockSize) {
                // The index lies between 0 and dataLength - 1 because Math.random is below 1, and
                // the checks clamp it anyway. Padding bytes vary from run to run, while decrypt
                // copies only dataLength bytes and drops them.
                int index = (int)(Math.random() * (double) dataLength);
                if (index < 0)
                    index = 0;
                if (index >= data.length)
                    index = dataLength - 1;
                block[count++] = data[index];
            }

            // Encrypts block in place and steps the state. Every block, padded or not, moves the
            // state exactly once, which keeps decrypt in step.
            advanceState();

            // Ciphertext starts after the header, so block k lands at HEADER_SIZE + k * blockSize.
            System.arraycopy (block, 0, outputBuffer, outputIndex+HEADER_SIZE, blockSize);

            outputIndex += blockSize;
        }
        while (outputIndex < dataLength);

        return true;
    }

    public int readLength (byte[] encryptedData) {
        // Returns -1 for an array with no room beyond the header, a negative length or a length
        // too large for the array, so decrypt can reject such input before scheduling the key.
        if (encryptedData.length <= HEADER_SIZE)
            return -1;

        // Each byte is masked with 0xFF before shifting so a negative byte does not sign-extend. A
        // first byte of 0x80 or more makes the sum negative, which the next check rejects.
        int length = 0
            + ((encryptedData[0] & 0xFF) << 24)
            + ((encryptedData[1] & 0xFF) << 16)
            + ((encryptedData[2] & 0xFF) << 8)
            + (encryptedData[3] & 0xFF);

        if (length < 0)
            return -1;

        if (length >= (encryptedData.length + blockSize + blockSize))
            return -1;

        return length;
    }

    public boolean decrypt (
                TextBuffer key, byte[] encryptedData, byte[] outputBuffer
            ) {
        return decrypt (deriveKey (key), encryptedData, outputBuffer);
    }

    public boolean decrypt (
                byte key[], byte[] encryptedData, byte[] outputBuffer
            ) {
        int dataLength = readLength (encryptedData);

        if (((dataLength < 0)) || (outputBuffer.length < dataLength))
            return false;

        scheduleKey (key);

        int outputIndex = 0;

        do {
            // Always copies a full block, and the header's length decides only how many of its
            // bytes reach outputBuffer.
            System.arraycopy (encryptedData,
                        outputIndex+HEADER_SIZE, block, 0, blockSize);

            // XOR is its own inverse, so the step that encrypted a block also decrypts it when the
            // state matches.
            advanceState();

            int size = blockSize;
            if ((outputIndex+size) > dataLength) {
                size = dataLength - outputIndex;
            }

            System.arraycopy (block, 0, outputBuffer, outputIndex, size);

            outputIndex += blockSize;
        } while (outputIndex < dataLength);

        return true;
    }

    private void scheduleKey (byte key[]) {
        int sum = 0;
        // Sums the key bytes as unsigned values from 0 to 255.
        for (int i = 0; i < key.length; i++)
            sum += key[i] & 0xFF;

        int x = tableLookup (sum);
        int y = tableLookup (x) * sum;
        int z = tableLookup (y) % sum;
        int w = (x + y) * tableLookup (z);

        // The masked term is 0 to 31, so the schedule gets 31 to 62 entries.
        int n = ((x + w * z + y) & 0x1F) + 31;

        if (schedule.length < n)
            schedule = new int[n];

        scheduleLength = n;

        int index = 0;

        // Each round mixes the low four bits of every key byte into x, y, z and w, then folds each
        // to at most 0x1FFFE before storing one schedule entry.
        do {
            for (int i = 0; i < key.length; i++) {
                if ((key[i] & 0x1) != 0) {
                    x += tableLookup (y);
                }

                if ((key[i] & 0x2) != 0) {
                    y += tableLookup (w);
                }

                if ((key[i] & 0x4) != 0) {
                    z += tableLookup (x);
                }

                if ((key[i] & 0x8) != 0) {
                    w += tableLookup (z);
                }
            }

            x = ((x >> 16) & 0xFFFF) + (x & 0xFFFF);
            y = ((y >> 16) & 0xFFFF) + (y & 0xFFFF);
            z = ((z >> 16) & 0xFFFF) + (z & 0xFFFF);
            w = ((w >> 16) & 0xFFFF) + (w & 0xFFFF);

            schedule[index] = x + (y << 1) + (z >> 1) + w;
        }

        while (++index < n);

        index = 0;

        // Resets the keystream and sets an identity permutation. The loop after this one
        // overwrites every keystream entry with a byte from 0 to 255.
        while (index < blockSize) {
            keystream[index] = -1;
            permutation[index] = index;
            index++;
        }

        index = 0;

        // Runs three passes over the block. Each step writes one keystream byte, swaps two
        // permutation entries so the array stays a permutation, and rewrites the schedule entry at
        // index mod scheduleLength.
        while (index < blockSize * 3) {
            n = index + (x << 1) + (y << 2) + z + w;

            keystream[safeMod (index, blockSize)] = 0xFF & (n + (n >> 8) + (n >> 16) + (n >> 24));

            x += tableLookup (w) + key[safeMod (index, key.length)];
            y += tableLookup (x) + n;
            z += tableLookup (y) + key[safeMod (index*3,key.length)];
            w += tableLookup (z) + n;

            int shift = index + (x << 3) + y + (z << 1) + (w >> 3);
            int i1 = safeMod (index, blockSize);
            int i2 = safeMod (shift, blockSize);

            int t = permutation[i1];
            permutation[i1] = permutation[i2];
            permutation[i2] = t;

            // This parses as ((n * shift) + n) | shift, because | binds more loosely than + and *.
            int mixed = n * shift + n | shift;
            int pos = safeMod (index, scheduleLength);

            schedule[pos] = ((mixed >> 16) & 0xFFFF) + (mixed & 0xFFFF);

            index++;
        }
    }

    private void advanceState() {
        int index = 0;

        // The first stage XORs the block with the current keystream, then adds a schedule entry to
        // each keystream byte modulo 256.
        while (index < blockSize) {
            // The compound XOR narrows the result back to byte. Keystream values stay within 0 to
            // 255, so only their low 8 bits are used.
            block[index] ^= keystream[index];

            keystream[index] = 0xFF & (keystream[index] + schedule[safeMod (index, scheduleLength)]);

            index++;
        }

        index = 0;

        // The second stage swaps each keystream entry with the one the permutation names,
        // reordering bytes without changing them.
        while (index < blockSize) {
            int i1 = permutation[index];
            int i2 = index;

            int t = keystream[i1];

            keystream[i1] = keystream[i2];
            keystream[i2] = t;

            index++;
        }

        index = 0;

        // The third stage only swaps permutation entries, so the array remains a permutation of 0
        // to blockSize - 1 and can keep indexing the keystream.
        while (index < blockSize) {
            int i1 = permutation[index];
            int i2 = index;
            int i3 = safeMod (i1 + schedule[safeMod (i2, scheduleLength)], blockSize);

            int t = permutation[i2];

            permutation[i2] = permutation[i3];
            permutation[i3] = t;

            index++;
        }

        index = 0;

        // The fourth stage remixes every live schedule entry through TABLE and folds it to between
        // 0 and 0x1FFFE for the next block.
        while (index < scheduleLength) {
            int n = schedule[index];
            int x = tableLookup (n);
            int y = tableLookup (n + x);
            int z = (n << 1) + (x << 3) + (y << 5) + tableLookup (y * n);

            schedule[index] = (0xFFFF & z) + (0xFFFF & (z >> 16));

            index++;
        }
    }

    /**
     * Takes the remainder of the magnitude: safeMod(-7, 5) is 2, whereas -7 % 5 is -2 in Java.
     */
    private int safeMod (int a, int b) {
        if (a < 0)  // use the magnitude so the remainder is not negative
            a = -a;
        return a % b;
    }

    private int tableLookup (int index) {
        return TABLE[ safeMod (index, TABLE.length) ];
    }

    /**
     * Sets the block size after acquiring, so the arrays fit the requested size even when the
     * instance last served a smaller one.
     */
    static public PaddedCipher obtain (int blockSize) {
        PaddedCipher pc = (PaddedCipher)pool.acquire();
        pc.setBlockSize (blockSize);
        return pc;
    }

    public void delete() {
        pool.release (this);
    }

    public void reuse() {
        // Takes a fresh digest, which recycle releases. setBlockSize(0) allocates empty arrays
        // only on an instance that has never had a size.
        digest = Md5Digest.obtain();
        setBlockSize (0);
    }

    public void recycle() {
        // Releases the digest taken in reuse but keeps the arrays for the next user.
        // scheduleLength 0 marks the schedule as empty.
        digest.delete();
        digest = null;
        scheduleLength = 0;
    }

    static private Class cachedClass;

    static Class loadClass (String name) {
        try { return Class.forName (name); }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage());
        }
    }

    // Reverses the XOR masking of string constants; the first character is always decoded
    static private String decodeString (String marker) {
        char[] array = marker.toCharArray();
        int size = array.length;
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:  mask = 31; break;
                case 1:  mask = 67; break;
                case 2:  mask = 97; break;
                case 3:  mask = 64; break;
                default: mask = 80; break;
            }
            array[index] ^= mask;
            index++;
        } while (index < size);
        return new String (array);
    }
}
