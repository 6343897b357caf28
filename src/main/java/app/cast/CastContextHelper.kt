package app.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastContext

// Returns the shared cast context, or null when it cannot be obtained
fun Context.getCastContext(): CastContext? {
    // Any exception from the cast framework is swallowed, so callers see null and must handle the
    // no-cast case.
    return try {
        CastContext.getSharedInstance(this)
    } catch (e: Exception) {
        null
    }
}
