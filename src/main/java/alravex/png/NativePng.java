package alravex.png;

import java.util.logging.Logger;

/** Access to native code.
 *
 * Usage: successful use of other classes in this package requires that NativePng.init() be
 * successful and that cogmacpng native library can be found for loading.
 *
 */

public class NativePng {

    /** Attempts to load the cogmacpng native library.
     *
     * Only requires a single attempt.
     *
     * @return Whether the code is actually available
     */
    public static synchronized boolean init() {
        // sInitialized is set before loading, so a failed load is never retried and every later
        // call returns false.
        if (sInitialized)
            return sAvailable;
        sInitialized = true;

        try {
            System.loadLibrary("cogmacpng");
            sAvailable = true;
        } catch (Throwable t) {
            sLog.warning("JNI library not found: cogmacpng");
        }
        return sAvailable;
    }

    // Members
    //

    private static final Logger sLog = Logger.getLogger(NativePng.class
            .getName());

    private static boolean sInitialized = false;
    private static boolean sAvailable = false;
};
