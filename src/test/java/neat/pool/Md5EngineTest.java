/*
 * Checks Md5Engine against known MD5 digests and against java.security.MessageDigest: fixed
 * strings, lengths 55 to 64 around the extra padding block, and input fed in uneven pieces after
 * reset.
 */
package neat.pool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class Md5EngineTest {

    private static byte[] md5(Md5Engine engine, byte[] data) {
        byte[] out = new byte[16];
        engine.update(data);
        engine.finish(out);
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x keeps leading zeros and prints a negative byte as two hex digits, so each byte
            // gives exactly two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    void digestsRfc1321Vectors() {
        String[][] vectors = {
            {"", "d41d8cd98f00b204e9800998ecf8427e"},
            {"abc", "900150983cd24fb0d6963f7d28e17f72"},
            {"message digest", "f96b697d7cb7938d525a2f31aaf161d0"},
            {"12345678901234567890123456789012345678901234567890123456789012345678901234567890",
                "57edf4a22be3c955ac49da2e2107b67a"},
        };
        for (String[] v : vectors) {
            Md5Engine engine = new Md5Engine();
            // Each vector gets a new engine so no state carries over.
            assertEquals(v[1], hex(md5(engine, v[0].getBytes(StandardCharsets.US_ASCII))), v[0]);
        }
    }

    @Test
    void paddingSpillsIntoASecondBlock() throws Exception {
        // 56..63 bytes leave no room for the length: finish must process two blocks
        for (int n = 55; n <= 64; n++) {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) {
                data[i] = (byte) (i * 7 + 1);
            }
            // Padding adds one 0x80 byte and an 8-byte length: 55+1+8 = 64 fits one block, 56 does
            // not, and 64 bytes need a whole extra block.
            assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), md5(new Md5Engine(), data), "n=" + n);
        }
    }

    @Test
    void splitUpdatesAfterResetMatchOneShot() throws Exception {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i ^ 0x5a);
        }
        Md5Engine engine = new Md5Engine();
        // Hashing a message first means the later match also shows reset() leaves nothing of it
        // behind.
        md5(engine, new byte[] {1, 2, 3});
        engine.reset();
        byte[] out = new byte[16];
        engine.updateRange(data, 0, 10);    // partial buffer
        engine.updateRange(data, 10, 20);   // still short of a block
        engine.updateRange(data, 30, 100);  // fills the buffer, then one whole block
        engine.updateLength(new byte[0], 0);
        // Offsets run 0, 10, 30, 130 up to 200, so each byte is fed once and in order; the empty
        // updateLength before this must change nothing.
        engine.updateRange(data, 130, 70);
        engine.finish(out);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), out);
    }
}
