/*
 * Checks whether a license key string is well formed for a given key length. isValidKey reads the
 * string as a number in base ALPHABET_SIZE, passes its low 48 bits and the length to scramble, and
 * compares two fields of the result: bits 27 to 38 must equal the requested length, and bits 39 to
 * 46 must equal the checksum of the lower bits. scramble derives a bit permutation and an XOR mask
 * from the size alone through tableIndex, so the same size always yields the same transformation,
 * and bit 47 of the input chooses its direction.
 */
package neat.pool;

/**
 * Validates license keys.
 */

public class KeyChecker {
    /**
     * These are the widths of four fields, 17 + 10 + 12 + 8 = 47 bits, laid out from bit 0 upward.
     * The SHIFT_H to SHIFT_K sums below give their start bits as 17, 27, 39 and 47.
     */
    protected static final long SHIFT_A = 17;
    protected static final long SHIFT_B = 10;
    protected static final long SHIFT_C = 12;
    protected static final long SHIFT_D = 8;

    protected static final long ONE = 1;
    protected static final long TOTAL_BITS = SHIFT_A + SHIFT_B + SHIFT_C + SHIFT_D;
    protected static final long ZERO = 0;
    protected static final long SHIFT_H = SHIFT_A;
    protected static final long SHIFT_I = SHIFT_H + SHIFT_B;
    protected static final long SHIFT_J = SHIFT_I + SHIFT_C;
    protected static final long SHIFT_K = SHIFT_J + SHIFT_D;
    /**
     * LOW_17_MASK covers bits 0 to 16, MASK_M bits 17 to 26, MASK_N bits 27 to 38, MASK_O bits 39
     * to 46, and BIT_47 is the flag just above all the fields.
     */
    protected static final long LOW_17_MASK = 0x1ffff;
    protected static final long MASK_M = 0x7fe0000L;
    protected static final long MASK_N = 0x7ff8000000L;
    protected static final long MASK_O = 0x7f8000000000L;
    protected static final long BIT_47 = 0x800000000000L;
    protected static final long BITS_48 = TOTAL_BITS + 1;
    protected static final int EMPTY_INTS[] = {
    };
    protected static final char ALPHABET[] = {
    };
    /**
     * This is the number of characters in the key alphabet, and isValidKey uses it as the radix.
     */
    protected static final long ALPHABET_SIZE = ALPHABET.length;

    /**
     * Maps any int to an entry of EMPTY_INTS by remainder, so every lookup in scramble indexes
     * that table whatever the sign of its argument.
     */
    private static final int tableIndex (int key) {
        int a = key;
        if (a < 0)  // use the magnitude so the remainder is not negative
            a = -a;
        return EMPTY_INTS[a % EMPTY_INTS.length];
    }

    protected static final long scramble (long in, int size) {
        // Bit 47 of the input picks the branch below and is then cleared, so it takes no part in
        // the 47 field bits.
        boolean small = (in & BIT_47) != 0;
        in &= ~BIT_47;

        // Derive the state table of TOTAL_BITS ints from the size

        int a = 0;
        // The round count falls between 8 and 23 when size plus its table entry is non-negative,
        // since Java's remainder keeps the sign of a negative sum.
        int steps = size + tableIndex (size);

        steps %= 16;
        steps += 8;
        for (int i = 0; i < steps; i++) {
            int index = tableIndex (i);

            a += (index*size) + tableIndex (i+size);
        }

        // The state table has one int per field bit. It is seeded from the folded sum a and then
        // filled by deriving each entry from the one before it.
        int [] c = new int[(int)TOTAL_BITS];

        // Adds the high and low 16-bit halves, a fold used throughout that keeps each entry
        // between 0 and 0x1FFFE.
        c[0] = ((a >> 16) & 0xFFFF) + (a & 0xFFFF);

        // The loop runs past the table's 47 entries, so the index wraps and later passes overwrite
        // earlier entries using values already chained.
        for (int i = 1; i < 149; i++) {
            int s = c[(i-1)%c.length];
            int y = tableIndex (s);
            int z = tableIndex (s+y);
            int t = (s << 1) + (y << 3) + (z << 5) + tableIndex (z*s);

            c[i%c.length] = ((t >> 16) & 0xFFFF) + (t & 0xFFFF);
        }

        // Extract the base key from the input key

        boolean[] base = new boolean[(int)TOTAL_BITS];

        for (int i = 0; i < TOTAL_BITS; i++)
            base[i] = ((1L << i) & in) != 0;

        // Create the permutation that rearranges positions

        int[] permutation = new int[(int)TOTAL_BITS];

        for (int i = 0; i < TOTAL_BITS; i++)
            permutation[i] = i;

        for (int i = 0; i < TOTAL_BITS; i++) {
            int j = i;
            int ci = c[j];
            // Masking with 0xFFFFFFF keeps x and y non-negative, so x % 47 and y % 47 are valid
            // indices. Each iteration only swaps two entries, so the array stays a permutation of
            // 0 to 46.
            int x = (ci * tableIndex (ci + j)) & 0xFFFFFFF;
            int y = (x * c[(3*j+5)%c.length]) + x + j;

            y = tableIndex (y);
            y &= 0xFFFFFFF;

            int pi = permutation[(x%(int)TOTAL_BITS)];

            permutation[(x%(int)TOTAL_BITS)] = permutation[(y%(int)TOTAL_BITS)];
            permutation[(y%(int)TOTAL_BITS)] = pi;
        }

        // Create the xor mask

        boolean[] xorMask = new boolean[(int)TOTAL_BITS];

        for (int i = 0; i < TOTAL_BITS; i++) {
            // The index is (8i + 11) mod 47. For i = 2 that gives 27, so bit 2 of the mask is the
            // low bit of c[27].
            int index = (i + 7*i + 11) % c.length;
            xorMask[i] = (c[index] & 0x1) != 0;
        }

        // Either transmitted := Permutation (base ^ xorMask)
        // or transmitted := Permutation (base) ^ xorMask

        boolean[] transmitted = new boolean[(int)TOTAL_BITS];

        // For the same size the two branches undo each other, because scattering by the
        // permutation and then XORing reverses XORing and then gathering. The output's bit 47 is
        // the opposite of the input's, so passing a result back with the same size takes the other
        // branch and restores the original bits.
        if (small) {
            for (int i = 0; i < TOTAL_BITS; i++)
                base[i] ^= xorMask[i];

            for (int i = 0; i < TOTAL_BITS; i++)
                transmitted[i] = base[permutation[i]];
        }
        else {
            for (int i = 0; i < TOTAL_BITS; i++)
                transmitted[permutation[i]] = base[i];

            for (int i = 0; i < TOTAL_BITS; i++)
                transmitted[i] ^= xorMask[i];
        }

        // Pack the transmitted bits into a long

        long inScrambledLong = 0L;

        for (int i = 0; i < TOTAL_BITS; i++) {
            if (transmitted[i])
                inScrambledLong |= 1L << i;
        }

        if (!small)
            inScrambledLong |= BIT_47;

        return inScrambledLong;
    }

    protected static final long checksum (long scrambled) {
        // Clears bits 39 to 47, the checksum field and the flag, so the sum covers bits 0 to 38
        // only.
        scrambled &= ~0xff8000000000L;

        long sum = 0;
        // Adds the bytes at shifts 0, 8, 16, 24, 32 and 40. After the mask, the byte at 40 is zero
        // and the one at 32 holds bits 32 to 38 only. The total is then reduced modulo 256.
        for (int i = 0; i < TOTAL_BITS; i+=Byte.SIZE)
            sum += (scrambled >> i) & 0xFF;

        return sum & 0xFF;
    }

    public static final boolean isValidKey (String stringKey, int keyLength) {

        // Step 1:  Convert the key string into a number in base ALPHABET_SIZE,
        // the last character being the most significant digit

        long value = 0;

        // The loop reads from the last character back to the first. With a three-character
        // alphabet, digits 1, 2, 0 in string order give 0*9 + 2*3 + 1 = 7. A long string wraps the
        // long without error, and only the low 48 bits are used below.
        for (int i = stringKey.length() - 1; i >= 0; i--) {
            value *= ALPHABET_SIZE;

            // Implicitly lower case the alpha-numeric key string

            char ch = Character.toLowerCase (stringKey.charAt (i));
            long offset = -1;

            for (int c = 0; c < ALPHABET.length; c++) {
                if (ALPHABET[c] == ch) {
                    offset = c;
                    break;
                }
            }

            // After lower-casing, any character outside the alphabet rejects the key at once.
            if (offset < 0)
                return false;

            value += offset;
        }

        // Step 2:  Scramble the key and check its embedded fields

        long scrambled = scramble (value & 0xFFFFFFFFFFFFL, keyLength);

        // The length field spans bits 27 to 38, so it holds 0 to 4095, and any other keyLength
        // fails here.
        if (keyLength != ((scrambled & MASK_N) >> SHIFT_I))
            return false;

        if (checksum (scrambled) != ((scrambled & MASK_O) >> SHIFT_J))
            return false;

        return true;
    }
}
