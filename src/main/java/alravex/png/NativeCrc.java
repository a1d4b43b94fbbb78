package alravex.png;

import java.nio.ByteBuffer;

/** Native-code implementation of PNG CRC32.
 *
 * Performed using direct byte buffers to avoid copies. The buffer's position
 * and limit make boundaries of the data. The buffer's position and remaining
 * are changed to point to the last consumed byte.
 *
 * Objects of this class are stateful... a chain of digest() calls processes
 * the result of all the calls, where the crc value persists in the
 * NativeCrc object. Successful operation requires that NativePng.init()
 * be successful and that cogmacpng native library was able to be found for
 * loading.
 *
 */

public class NativeCrc {
    /** A new CRC starting from zero. */
    public NativeCrc() {
    }

    /** A new CRC with a CRC to continue calculating.
     *
     * @param crc Continuation for the CRC, instead of beginning a new one.
     */
    public NativeCrc(int crc) {
        // The value is kept as given, so passing ~0 continues from a pre-inverted CRC state; any
        // inversion of the result is left to updateCrc.
        mValue = crc;
    }

    /** Updates the CRC value from the provided byte buffer.
     *
     * Updates are performed against the entire buffer from the position to the
     * limit. Upon return, the buffer is then set such that the position is now
     * at the limit.
     *
     * @param buf Buffer to scan
     * @return The internal CRC value
     */
    public int digest(ByteBuffer buf) {
        // Position and remaining are read before the position moves, so the native call sees
        // exactly the bytes from position to limit.
        mValue = updateCrc(mValue, buf, buf.position(), buf.remaining());
        // Counted before the position jumps to the limit; afterwards remaining() would be zero.
        // An empty buffer leaves the count unchanged.
        mConsumed += buf.remaining();
        // The buffer is consumed entirely; callers that need the bytes again must mark or save the
        // position first.
        buf.position(buf.limit());
        return mValue;
    }

    /** Returns the CRC value of all bytes which have been consumed by this
     * object's digest(). */
    public int getCrc() {
        return mValue;
    }

    /** Returns the number of bytes which have been consumed by this object's
     * digest() */
    public long getConsumed() {
        return mConsumed;
    }

    /** Reset the state of the digest. */
    public void clear() {
        // This resets to zero, not to the value given to the constructor, so an object built with
        // ~0 starts from zero after clear().
        mValue = 0;
        mConsumed = 0;
    }

    private int mValue = 0;
    private long mConsumed = 0;

    /** Calculates the CRC32 value of a buffer.
     *
     * @param crc Result of a previous CRC32 calculation (0 for new)
     * @param buf Buffer to scan, from position to the limit
     * @param pos Buffer to start handling
     * @param len Number of array elements to operate on
     * @return New CRC32 value
     */
    private static native int updateCrc(int crc, ByteBuffer buf, int pos,
            int len);
};
