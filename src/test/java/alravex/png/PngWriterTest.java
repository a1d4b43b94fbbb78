/*
 * Tests PngBufferWriter and PngFileWriter end to end. Each image is written, then chunks() checks
 * its chunk sequence and every chunk CRC, and ImageIO decodes the pixels again for comparison with
 * the input. One writer object is reopened for a second image. An output buffer that is too small
 * must raise IOException, and a grayscale image larger than one line batch goes through the file
 * writer.
 */
package alravex.png;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PngWriterTest {

    @Test
    void bufferWriterTakesRowsInPiecesWithGammaAndWritesASecondImage() throws IOException {
        PngBufferWriter writer = new PngBufferWriter();
        byte[] rgb = pixels(5 * 4 * 3);
        ByteBuffer out = ByteBuffer.allocateDirect(1024);
        writer.open(out, 5, 4, PngBufferWriter.COLOR_TYPE_RGB, 8,
                PngBufferWriter.LEVEL_BEST_COMPRESSION, 2.2);
        // Pieces of 7 bytes against rows of 15
        for (int i = 0; i < rgb.length; i += 7)
            writer.writeData(ByteBuffer.wrap(rgb, i, Math.min(7, rgb.length - i)));
        writer.close();
        byte[] png = bytes(out.flip());
        assertEquals(List.of("IHDR", "gAMA", "IDAT", "IEND"), chunks(png));
        // The gAMA data starts at offset 41: 8 signature bytes, 25 for IHDR (4 length, 4 type, 13
        // data, 4 CRC), then 8 for gAMA's length and type. The gamma 2.2 is stored scaled by
        // 100000.
        assertEquals(220000, ByteBuffer.wrap(png).getInt(41));
        assertRgb(rgb, 5, 4, png);

        byte[] small = pixels(2 * 3 * 3);
        ByteBuffer out2 = ByteBuffer.allocateDirect(1024);
        // The same writer is reopened without a gamma argument, so no gAMA chunk follows IHDR.
        writer.open(out2, 2, 3, PngBufferWriter.COLOR_TYPE_RGB, 8);
        writer.writeData(ByteBuffer.wrap(small));
        writer.close();
        png = bytes(out2.flip());
        assertEquals(List.of("IHDR", "IDAT", "IEND"), chunks(png));
        assertRgb(small, 2, 3, png);
    }

    @Test
    void bufferWriterReportsAFullBuffer() {
        PngBufferWriter writer = new PngBufferWriter();
        byte[] rgb = new byte[128 * 128 * 3];
        new Random(1).nextBytes(rgb);
        // 128 x 128 x 3 = 49152 random bytes cannot fit in 4096 bytes. The timeout makes a writer
        // that keeps waiting for room fail instead of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () -> {
            writer.open(ByteBuffer.allocateDirect(4096), 128, 128, PngBufferWriter.COLOR_TYPE_RGB, 8);
            writer.writeData(ByteBuffer.wrap(rgb));
        }));
    }

    @Test
    void fileWriterWritesMoreRowsThanOneBatch(@TempDir Path dir) throws IOException {
        // More than the 16 MiB line batch, so that lines are compressed before close()
        int width = 4100, height = 4100;
        // 4100 x 4100 gives 16,810,000 one-byte pixels, just over the 16,777,216 bytes of 16 MiB.
        byte[] gray = pixels(width * height);
        File file = dir.resolve("gray.png").toFile();
        PngFileWriter writer = new PngFileWriter();
        writer.open(file, width, height, PngFileWriter.COLOR_TYPE_GRAYSCALE, 8);
        writer.writeData(ByteBuffer.wrap(gray));
        writer.close();
        byte[] png = Files.readAllBytes(file.toPath());
        assertEquals(List.of("IHDR", "IDAT", "IEND"), chunks(png));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, image.getType());
        // A TYPE_BYTE_GRAY raster keeps one byte per pixel in row order, so its backing array can
        // be compared with the input directly.
        assertArrayEquals(gray, ((DataBufferByte)image.getRaster().getDataBuffer()).getData());
    }

    /**
     * Deterministic test bytes, the low 8 bits of i * 31 + i / 97. For example, i = 100 gives
     * 3101, which is stored as 29.
     */
    private static byte[] pixels(int n) {
        byte[] p = new byte[n];
        for (int i = 0; i < n; i++)
            p[i] = (byte)(i * 31 + i / 97);
        return p;
    }

    private static byte[] bytes(ByteBuffer buf) {
        byte[] b = new byte[buf.remaining()];
        buf.get(b);
        return b;
    }

    /** The chunk types after the signature, each chunk's length and CRC checked. */
    private static List<String> chunks(byte[] png) {
        // Starts after the 8-byte signature. Each chunk is a 4-byte length, a 4-byte type, the
        // data, then a 4-byte CRC.
        ByteBuffer buf = ByteBuffer.wrap(png, 8, png.length - 8);
        List<String> types = new ArrayList<>();
        while (buf.hasRemaining()) {
            int length = buf.getInt();
            CRC32 crc = new CRC32();
            // The CRC covers the type and the data, which is length + 4 bytes starting at the
            // type, and leaves out the length field.
            crc.update(png, buf.position(), length + 4);
            types.add(new String(png, buf.position(), 4, StandardCharsets.US_ASCII));
            buf.position(buf.position() + length + 4);
            // On a mismatch the message lists the types read so far, with the failing chunk last.
            assertEquals((int)crc.getValue(), buf.getInt(), types + " CRC");
        }
        return types;
    }

    private static void assertRgb(byte[] rgb, int width, int height, byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        for (int i = 0; i < width * height; i++) {
            // Builds the opaque ARGB int that getRGB is compared with. Each byte is masked with
            // 0xFF so that values above 127 do not sign-extend into the higher bits.
            int expected = 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8
                    | rgb[3 * i + 2] & 0xFF;
            assertEquals(expected, image.getRGB(i % width, i / width), "pixel " + i);
        }
    }
}
