// A short example for callers: writes a small RGB gradient to the PNG file named on the command line.
// After the build:  java -Djava.library.path=target -cp target/classes example/WritePng.java gradient.png

import java.io.File;
import java.nio.ByteBuffer;

import alravex.png.NativePng;
import alravex.png.PngFileWriter;

public class WritePng {
    public static void main(String[] args) throws Exception {
        // Exit status 2 marks a usage error and 1 a missing native library.
        if (args.length != 1) {
            System.err.println("usage: WritePng OUTPUT.png");
            System.exit(2);
        }
        if (!NativePng.init()) {
            System.err.println("The native library cogmacpng is not on java.library.path");
            System.exit(1);
        }
        File file = new File(args[0]);
        int width = 256, height = 128;
        // One 8-bit RGB row is width × 3 = 768 bytes.
        ByteBuffer row = ByteBuffer.allocate(width * 3);
        PngFileWriter writer = new PngFileWriter();
        writer.open(file, width, height, PngFileWriter.COLOR_TYPE_RGB, 8);
        for (int y = 0; y < height; y++) {
            // The previous flip() set the limit, so clear() restores the full 768 bytes before the
            // row is refilled.
            row.clear();
            // Red rises with x, blue falls with it, and green is 2y, which stays at most 254 for y
            // below 128.
            for (int x = 0; x < width; x++)
                row.put((byte)x).put((byte)(2 * y)).put((byte)(255 - x));
            writer.writeData(row.flip());
        }
        writer.close();
        System.out.println(file.getPath() + ": " + file.length() + " bytes");
    }
}
