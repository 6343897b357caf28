package app.sounds

import android.util.Log
import com.quatalio.rainrain.analytics.AnalyticsEvent

/**
 * Records the app's analytics events. The analytics backend is not rebuilt: each call writes the event and its
 * parameters to the Android log under the tag "Analytics".
 */
class AnalyticsManager {

    fun logEvent(name: String, params: Map<String, *>) {
        Log.i(TAG, "event $name $params")
    }

    fun trackEvent(name: AnalyticsEvent, value: Map<String, *>) {
        Log.i(TAG, "track $name $value")
    }

    /**
     * The same as trackEvent with an empty map, so the log line ends in {}.
     */
    fun trackPlainEvent(name: AnalyticsEvent) = trackEvent(name, emptyMap<String, Any?>())

    fun trackNamedEvent(name: String) = logEvent(name, emptyMap<String, Any?>())

    fun log(message: String) {
        Log.i(TAG, "log $message")
    }

    /**
     * Logged at warning level, with the stack trace.
     */
    fun recordException(error: Throwable) {
        Log.w(TAG, "exception", error)
    }

    fun setUserProperty(name: String, value: String) {
        Log.i(TAG, "property $name=$value")
    }

    private companion object {
        const val TAG = "Analytics"
    }
}
