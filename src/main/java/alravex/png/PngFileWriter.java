package alravex.png;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** A class that provides PNG output to files.
 *
 * It does not use java.util.zip and stages output through a buffer owned by
 * each instance.
 *
 * No "decoding" of the input is done.
 *
 * Successful operation requires that NativePng.init() be successful and that
 * cogmacpng native library was able to be found for loading.
 *
 */

public class PngFileWriter {

    // Constants for open()
    //

    public static final int COLOR_TYPE_GRAYSCALE = 0;
    public static final int COLOR_TYPE_RGB = 2;
    public static final int COLOR_TYPE_GRAYSCALE_ALPHA = 4;
    public static final int COLOR_TYPE_RGBA = 6;

    public static final int LEVEL_NO_COMPRESSION = NativeZLib.Z_NO_COMPRESSION;
    public static final int LEVEL_BEST_SPEED = NativeZLib.Z_BEST_SPEED;
    public static final int LEVEL_BEST_COMPRESSION = NativeZLib.Z_BEST_COMPRESSION;
    public static final int LEVEL_DEFAULT = NativeZLib.Z_DEFAULT_COMPRESSION;

    public PngFileWriter() {
        NativePng.init();
    }

    /** Prepares to generate a PNG. Equivalent to open with no gamma and default
     * compression level.
     *
     * @param outFile The path for the PNG output file
     * @param width Width of the output file
     * @param height Height of the file
     * @param colorType One of the constants in this class
     * @param bitDepth Number of bits per elements
     * @throws IOException Writing to the file failed for any reason
     */
    public void open(File outFile, int width, int height, int colorType,
            int bitDepth) throws IOException {
        open(outFile, width, height, colorType, bitDepth, LEVEL_DEFAULT, null);
    }

    /** Prepares to generate a PNG.
     *
     * @param outFile The path for the PNG output file
     * @param width Width of the output file
     * @param height Height of the file
     * @param colorType One of the constants in this class
     * @param bitDepth Number of bits per elements
     * @param comprLevel One of the compression level constants in this class
     *          or LEVEL_DEFAULT.
     * @param gamma If non-null, output will have a gamma chunk.
     * @throws IOException Writing to the file failed for any reason
     */
    public void open(final File outFile, int width, int height, int colorType,
            int bitDepth, int comprLevel,
            Double gamma) throws IOException {
        // Any file still open is finished and closed before a new one is opened.
        close();

        mCrc.clear();
        mZ.clear();
        mComprLevel = comprLevel;
        // This opens or truncates the file; the channel is owned here and closed in close().
        mOut = new FileOutputStream(outFile).getChannel();

        // Generate signature
        mBuf.clear();
        mBuf.putLong(0x89504E470D0A1A0AL);

        // Generate IHDR chunk
        mBuf.putInt(13);
        mBuf.putInt(0x49484452);
        mBuf.putInt(width);
        mBuf.putInt(height);
        mBuf.put((byte)bitDepth);
        mBuf.put((byte)colorType);
        mBuf.put((byte)0);
        mBuf.put((byte)0);
        mBuf.put((byte)0);
        // Position 12 skips the 8-byte signature and the 4-byte length, so the CRC covers the IHDR
        // type and data only.
        mBuf.flip().position(12);
        int crc = mCrc.digest(mBuf);
        mBuf.limit(mBuf.capacity());
        mBuf.putInt(crc);

        // Generate gAMA chunk
        if (gamma != null) {
            mBuf.putInt(4);
            mBuf.mark();
            mBuf.putInt(0x67414D41);
            // Gamma is stored times 100000 and rounded; for example 2.2 becomes 220000.
            mBuf.putInt((int)(gamma.doubleValue() * 100000 + 0.5));
            mBuf.limit(mBuf.position());
            mBuf.reset();
            mCrc.clear();
            crc = mCrc.digest(mBuf);
            mBuf.limit(mBuf.capacity());
            mBuf.putInt(crc);
        }

        mBuf.flip();
        // The signature and header chunks go out before IDAT starts, so that the file offset
        // recorded in startChunk is correct.
        write(mBuf, mOut);
        mBuf.clear();

        startChunk(0x49444154);

        mWidth = width;
        mHeight = height;
        int fields;
        switch (colorType) {
        case COLOR_TYPE_GRAYSCALE:
            fields = 1;
            break;
        case COLOR_TYPE_GRAYSCALE_ALPHA:
            fields = 2;
            break;
        case COLOR_TYPE_RGB:
            fields = 3;
            break;
        case COLOR_TYPE_RGBA:
        default:
            fields = 4;
            break;
        }
        // One filter byte plus the pixel bytes, rounded up
        mScanBytes = (int)(((long)bitDepth * mWidth * fields + 15) / 8);
        // At least 16MB of lines are batched before compressing
        mLineBuf = ByteBuffer.allocateDirect(Math.max(mScanBytes, 16777216));
        mLineCount = 0;
        mLinePlace = 0;
    }

    /** Writes some more data to the PNG. Ideally, messages will be aligned to
     * rows.
     *
     * @param buf Source of the color data
     */
    public void writeData(ByteBuffer buf) throws IOException {
        int left = buf.remaining();
        while (left > 0) {
            if (mLinePlace == 0) {
                mLinePlace = 1;
                mLineBuf.put((byte)0);
            }
            int n = mScanBytes - mLinePlace;
            if (left < n) {
                buf.limit(buf.position() + left);
                mLineBuf.put(buf);
                mLinePlace += left;
                break;
            }

            buf.limit(buf.position() + n);
            mLineBuf.put(buf);
            left -= n;
            mLineCount++;

            if (mLineBuf.remaining() < mScanBytes)
                flushLines(mLineCount < mHeight);
            mLinePlace = 0;
        }
    }

    public void close() throws IOException {
        if (mOut == null) {
            return;
        }
        // The channel is closed even when finishing fails, or when open() failed before the line
        // buffer was made.
        try {
            if (mLineBuf != null)
                flushLines(true);
            flushDeflate();
            closeChunk();
            startChunk(0x49454E44);
            closeChunk();
        } finally {
            mOut.close();
            mOut = null;
        }
    }

    // Members
    //


    // Staging buffer for data written to the file
    private final ByteBuffer mBuf = ByteBuffer.allocateDirect(16384);
    private final NativeZLib mZ = new NativeZLib();
    private final NativeCrc mCrc = new NativeCrc(~0);

    private FileChannel mOut = null; // Output channel (pos is last write)
    private long mChunkFilePos = -1; // Destination of current chunk position.
                                    // Negative means no chunk.
    private boolean mDeflating = false; // True if the last deflate() call did
                                        // not have flush set.
    private int mComprLevel = LEVEL_DEFAULT;

    // Output buffers
    private ByteBuffer mLineBuf = null; // Next batch of lines for analysis
    private int mWidth = 0;
    private int mHeight = 0;
    private int mScanBytes = 0; // Number of bytes on a scanline
    private int mLineCount = 0; // Number of lines written to compressor
    private int mLinePlace = 0; // Index into current line. 0 means no line

    private void startChunk(int header) throws IOException {
        // 4 length, 4 header, data, 4 crc
        mChunkFilePos = mOut.position();
        mBuf.putInt(0);
        mBuf.putInt(header);
        // Position 4 skips the zero length, so the CRC starts with the chunk type.
        mBuf.flip().position(4);
        mCrc.clear();
        mCrc.digest(mBuf);
        mBuf.flip();
        write(mBuf, mOut);
        mBuf.clear();
    }

    private void closeChunk() throws IOException {
        if (mChunkFilePos < 0)
            return;

        // The CRC follows the compressed data directly in the file.
        mBuf.putInt(mCrc.getCrc()).flip();
        write(mBuf, mOut);
        mBuf.clear();

        mBuf.putInt((int)(mCrc.getConsumed() - 4));
        mBuf.flip();
        long pos = mOut.position();
        // The channel seeks back to patch the length, then returns to the end so that the IEND
        // chunk is appended after it.
        mOut.position(mChunkFilePos);
        write(mBuf, mOut);
        mBuf.clear();

        mChunkFilePos = -1;
        mOut.position(pos);
    }

    private void flushDeflate() throws IOException {
        if (!mDeflating) {
            // Can happen due to ordering of events, if immediately after
            // writing a full line it is detected that the image is finished.
            return;
        }
        mDeflating = false;
        int ret;
        do {
            // Each flush pass fills at most 16384 bytes of mBuf, so it is repeated while zlib
            // reports Z_OK.
            ret = mZ.flush(mBuf);
            mBuf.flip();
            // The first flip exposes the new output for the CRC; the second, after digest has
            // moved the position to the limit, exposes the same bytes again for writing.
            mCrc.digest(mBuf);
            mBuf.flip();
            write(mBuf, mOut);
            mBuf.clear();
        } while (ret == NativeZLib.Z_OK);
    }

    private void flushLines(boolean finished) throws IOException {
        if (mLineBuf.position() == 1 && mLinePlace == 1) {
            // All lines were just sent out normally... no need for this op
            return;
        }
        mLineBuf.flip();
        while (mLineBuf.remaining() > 0) {
            mDeflating = true;
            // Each pass can fill mBuf, so the loop drains it to the file until the line batch is
            // used up.
            mZ.deflate(mLineBuf, mBuf, false, mComprLevel);
            mBuf.flip();
            mCrc.digest(mBuf);
            mBuf.flip();
            write(mBuf, mOut);
            mBuf.clear();
        }
        mLineBuf.clear();
    }

    private static void write(ByteBuffer buf, FileChannel out)
            throws IOException {
        while (buf.remaining() > 0) {
            int ret = out.write(buf);
            // A zero or negative return is treated as failure, so a channel that makes no progress
            // cannot loop forever.
            if (ret <= 0) {
                throw new IOException("Write operation failed.");
            }
        }
    }
};
