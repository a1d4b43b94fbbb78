/*
 * Checks the native side directly: the library loads, NativeCrc keeps a running CRC-32 across
 * calls until clear(), and one NativeZLib object can deflate, flush, inflate and reject bad input,
 * with clear() between uses.
 */
package alravex.png;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class NativeTest {

    @Test
    void loadsTheNativeLibrary() {
        assertTrue(NativePng.init());
    }

    @Test
    void crcChainsOverPiecesAndStartsOverAfterClear() {
        NativePng.init();
        ByteBuffer buf = ByteBuffer.allocateDirect(9)
                .put("123456789".getBytes(StandardCharsets.US_ASCII)).flip();
        NativeCrc crc = new NativeCrc();
        // Digests only bytes 0 to 3 and moves the position to 4.
        crc.digest(buf.limit(4));
        // With the limit raised to 9, the call reads bytes 4 to 8. The result is the standard
        // CRC-32 check value for all nine digits, so state carries over between calls.
        assertEquals(0xCBF43926, crc.digest(buf.limit(9)));
        assertEquals(9, crc.getConsumed());
        assertEquals(9, buf.position());

        crc.clear();
        // After clear(), flip() sets position 0 and limit 9. One call then gives the same value,
        // and the byte count starts again from zero.
        assertEquals(0xCBF43926, crc.digest(buf.flip()));
        assertEquals(9, crc.getConsumed());
    }

    @Test
    void deflatesThroughASmallBufferAndInflatesBack() {
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        ByteBuffer in = ByteBuffer.allocateDirect(data.length).put(data).flip();
        ByteBuffer stream = ByteBuffer.allocateDirect(2 * data.length);
        // The output buffer holds only 1000 bytes, far less than 100000 random bytes need, so it
        // must be drained after each deflate call.
        ByteBuffer small = ByteBuffer.allocateDirect(1000);
        NativeZLib z = new NativeZLib();
        while (in.hasRemaining()) {
            assertEquals(NativeZLib.Z_OK, z.deflate(in, small, false, NativeZLib.Z_BEST_SPEED));
            stream.put(small.flip());
            small.clear();
        }
        int ret, flushes = 0;
        // flush() keeps returning Z_OK while compressed output is still pending, so the loop runs
        // until the return value changes.
        do {
            ret = z.flush(small);
            flushes++;
            stream.put(small.flip());
            small.clear();
        } while (ret == NativeZLib.Z_OK);
        assertEquals(NativeZLib.Z_STREAM_END, ret);
        assertTrue(flushes > 1, "flush() returns Z_OK while output is pending");

        z.clear();
        ByteBuffer out = ByteBuffer.allocateDirect(data.length);
        assertEquals(NativeZLib.Z_STREAM_END, z.inflate(stream.flip(), out));
        byte[] back = new byte[data.length];
        out.flip().get(back);
        assertArrayEquals(data, back);

        z.clear();
        // Eight 0xFF bytes do not form a valid zlib header.
        ByteBuffer notZlib = ByteBuffer.allocateDirect(8).putLong(-1L).flip();
        assertEquals(NativeZLib.Z_DATA_ERROR, z.inflate(notZlib, out.clear()));
    }
}
