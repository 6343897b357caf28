package app.util

import android.app.PendingIntent

/**
 * The flags for the app's PendingIntents: immutable, as Android 12 and later require, and updating the extras of
 * an existing PendingIntent for the same target and request code.
 */
object PendingIntentFlags {

    /**
     * FLAG_IMMUTABLE keeps a receiver from filling in extras of its own. FLAG_UPDATE_CURRENT
     * replaces the extras of a matching PendingIntent instead of making a new one.
     */
    @JvmStatic
    fun flags(): Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
}
