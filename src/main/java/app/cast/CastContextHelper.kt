package app.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastContext

object CastContextHelper {
    // Returns the shared cast context, or null when it cannot be obtained
    @JvmStatic
    fun getCastContext(context: Context): CastContext? {
        // Any exception from the cast framework is swallowed, so callers see null and must handle the
        // no-cast case.
        return try {
            CastContext.getSharedInstance(context)
        } catch (e: Exception) {
            null
        }
    }
}
