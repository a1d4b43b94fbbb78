package alravex.png;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A class that provides PNG output to ByteBuffers.
 *
 * It does not use java.util.zip; NativeZLib operates on ByteBuffers and does
 * not require copying more than necessary.
 *
 * Successful operation requires that NativePng.init() be successful and that
 * cogmacpng native library was able to be found for loading.
 *
 */

public class PngBufferWriter {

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

    public PngBufferWriter() {
        NativePng.init();
    }

    /** Prepares to generate a PNG. Equivalent to open with no gamma and default
     * compression level.
     *
     * @param out Destination for data. Newly-generated data is written between
     *          the initial position and final capacity.
     * @param width Width of the output file
     * @param height Height of the file
     * @param colorType One of the constants in this class
     * @param bitDepth Number of bits per elements
     * @throws IOException Writing the output failed for any reason
     */
    public void open(ByteBuffer out, int width, int height, int colorType,
            int bitDepth) throws IOException {
        open(out, width, height, colorType, bitDepth, LEVEL_DEFAULT, null);
    }

    /** Prepares to generate a PNG.
     *
     * @param out Destination for data. Newly-generated data is written between
     *          the initial position and final capacity.
     * @param width Width of the output file
     * @param height Height of the file
     * @param colorType One of the constants in this class
     * @param bitDepth Number of bits per elements
     * @param comprLevel One of the compression level constants in this class
     *          or LEVEL_DEFAULT.
     * @param gamma If non-null, output will have a gamma chunk.
     * @throws IOException Writing the output failed for any reason
     */
    public void open(ByteBuffer out, int width, int height, int colorType,
            int bitDepth, int comprLevel,
            Double gamma) throws IOException {
        // Closing first finishes any PNG still open in the previous buffer before this one is
        // started.
        close();

        mCrc.clear();
        mZ.clear();
        mComprLevel = comprLevel;
        mOut = out;

        // Generate signature
        out.putLong(0x89504E470D0A1A0AL);

        // Generate IHDR chunk
        out.putInt(13);
        // The mark is on the chunk type, because the CRC covers type and data but not the length
        // field.
        out.mark();
        out.putInt(0x49484452);
        out.putInt(width);
        out.putInt(height);
        out.put((byte)bitDepth);
        out.put((byte)colorType);
        out.put((byte)0);
        out.put((byte)0);
        out.put((byte)0);
        // The limit is set to the end of the IHDR data so that digest() reads only type and data,
        // 17 bytes.
        out.limit(out.position());
        out.reset();
        // digest() moves the position to the limit, which is where the CRC goes next.
        int crc = mCrc.digest(mOut);
        // The limit is restored to capacity so that writing can go on past the chunk.
        out.limit(out.capacity());
        out.putInt(crc);

        // Generate gAMA chunk
        if (gamma != null) {
            out.putInt(4);
            out.mark();
            out.putInt(0x67414D41);
            // Gamma is stored times 100000 and rounded; for example 0.45455 becomes 45455.
            out.putInt((int)(gamma.doubleValue() * 100000 + 0.5));
            out.limit(out.position());
            out.reset();
            mCrc.clear();
            crc = mCrc.digest(mOut);
            out.limit(out.capacity());
            out.putInt(crc);
        }

        // The IDAT chunk is left open; its length and CRC are filled in by close().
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
        mLineCount = 0;
        mLinePlace = 0;
        // The line buffer is reused across open() calls when it is already big enough, so it may
        // hold more than one row.
        if (mLineBuf == null || mLineBuf.capacity() < mScanBytes)
            mLineBuf = ByteBuffer.allocateDirect(mScanBytes);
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
                // A filter byte of 0 (no filter) starts every scanline.
                mLineBuf.put((byte)0);
            }
            int n = mScanBytes - mLinePlace;
            if (left < n) {
                // Setting the limit changes the caller's buffer, which is left with its limit at
                // the end of the consumed bytes.
                buf.limit(buf.position() + left);
                mLineBuf.put(buf);
                mLinePlace += left;
                break;
            }

            buf.limit(buf.position() + n);
            mLineBuf.put(buf);
            left -= n;
            mLineCount++;

            // Lines are batched until another full scanline would not fit, and then passed to
            // deflate.
            if (mLineBuf.remaining() < mScanBytes)
                flushLines(mLineCount < mHeight);
            mLinePlace = 0;
        }
    }

    public void close() throws IOException {
        if (mOut == null) {
            return;
        }
        // flushLines returns early when nothing is buffered beyond a fresh filter byte.
        flushLines(true);
        flushDeflate();
        closeChunk();
        startChunk(0x49454E44);
        closeChunk();
        mOut = null;
    }

    // Members
    //

    private NativeZLib mZ = new NativeZLib();
    private final NativeCrc mCrc = new NativeCrc(~0);

    private ByteBuffer mOut = null; // Output buffer (pos is last write)
    private int mChunkFilePos = -1; // Destination of current chunk position.
                                    // negative means no chunk.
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
        mOut.putInt(0);
        mOut.mark();
        mOut.putInt(header);
        mOut.limit(mOut.position());
        mOut.reset();
        mCrc.clear();
        mCrc.digest(mOut);
        mOut.limit(mOut.capacity());
    }

    private void closeChunk() throws IOException {
        if (mChunkFilePos < 0)
            return;

        // Write the CRC
        mOut.putInt(mCrc.getCrc());

        // Write the length into the placeholder reserved by startChunk()
        mOut.putInt(mChunkFilePos, (int)mCrc.getConsumed() - 4);

        mChunkFilePos = -1;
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
            mOut.mark();
            ret = mZ.flush(mOut);
            // Only the bytes zlib just wrote, between the mark and the new position, are added to
            // the CRC.
            mOut.limit(mOut.position());
            mOut.reset();
            mCrc.digest(mOut);
            mOut.limit(mOut.capacity());
        } while (ret == NativeZLib.Z_OK);
    }

    private void flushLines(boolean finished) throws IOException {
        // A single pending filter byte with no pixel data means every row has already been sent.
        if (mLineBuf.position() == 1 && mLinePlace == 1) {
            // All lines were just sent out normally... no need for this op
            return;
        }
        mLineBuf.flip();
        // deflate may not consume the whole input when the output space is short, so the call
        // repeats until the input is used up, or fails once the output buffer is full.
        while (mLineBuf.remaining() > 0) {
            mDeflating = true;
            mOut.mark();
            int ret = mZ.deflate(mLineBuf, mOut, false, mComprLevel);
            mOut.limit(mOut.position());
            mOut.reset();
            mCrc.digest(mOut);
            mOut.limit(mOut.capacity());
            if (ret != NativeZLib.Z_OK)
                throw new IOException("Deflate failed: " + ret);
        }
        mLineBuf.clear();
    }

    private static void write(ByteBuffer buf, ByteBuffer out)
            throws IOException {
        out.put(buf);
    }
};
