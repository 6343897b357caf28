/*
 * Reports an A/B enrollment event through the analytics manager once per experiment key, keeping
 * the reported keys in a separate preferences file. Because it implements a plain function type,
 * the config loader can call it once for each stored entry.
 */
package com.quatalio.rainrain.experiments

import android.content.Context
import android.content.SharedPreferences
import com.quatalio.rainrain.analytics.AnalyticsEvent
import app.sounds.AnalyticsManager

internal class ExperimentEnrollRecorder(context: Context, private val analyticsManager: AnalyticsManager) :
    (String, String?) -> Unit {

    private val enrollPrefs: SharedPreferences =
        context.getSharedPreferences("com.example.sounds.exp.enroll", Context.MODE_PRIVATE)

    // Each experiment key is reported only once
    override fun invoke(enrolledKey: String, enrolledValue: String?) {
        if (enrollPrefs.getBoolean(enrolledKey, false)) return
        // The key is marked before tracking runs, so it counts as reported even if tracking then
        // throws.
        enrollPrefs.edit().putBoolean(enrolledKey, true).apply()
        analyticsManager.trackEvent(
            AnalyticsEvent.ENROLL_AB_TEST,
            mapOf(
                "key" to enrolledKey,
                "value" to (enrolledValue.takeIf { !it.isNullOrEmpty() } ?: "empty"),
            )
        )
    }
}
