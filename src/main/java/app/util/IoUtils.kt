package app.util

import java.io.Closeable
import java.io.IOException

/**
 * Closing of handles that may be missing.
 */
object IoUtils {

    /** Closes the handle, if there is one. */
    @JvmStatic
    fun close(closeable: Closeable?) {
        // An IOException from close reaches the caller.
        closeable?.close()
    }

    /** Closes the handle, if there is one, ignoring a failure to close. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        // Only IOException is swallowed. A RuntimeException from close still propagates.
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }
}
