/*
 * Exposes reminder settings as properties backed directly by the default shared preferences, so
 * each get reads the stored value and each set writes it with apply; the bedtime names alias the
 * same four keys.
 */
package app.sounds

import android.content.Context
import android.preference.PreferenceManager

class SettingsStore(context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    var reminderTime: Int
        get() = preferences.getInt("PREF_KEY_REMINDER_TIME", 0)
        set(value) = preferences.edit().putInt("PREF_KEY_REMINDER_TIME", value).apply()

    // One bit per weekday; an unset value yields an empty list.
    var weekdays: List<Boolean>
        get() = preferences.getInt("PREF_KEY_WEEKDAYS", 0).let { flags ->
            when (flags) {
                // Index 0 is bit 0, so a stored 5 reads as [true, false, true, false, false,
                // false, false]; a nonzero value always gives seven entries, and saving an
                // all-false list stores 0, which reads back empty.
                0 -> listOf()
                else -> (0..6).map { flags and (1 shl it) != 0 }
            }
        }
        set(value) = preferences.edit().putInt("PREF_KEY_WEEKDAYS", value
                .mapIndexed { index, value -> if (value) 1 shl index else 0}
                .fold(0, Int::or)).apply()

    var isReminderEnabled: Boolean
        get() = preferences.getBoolean("PREF_KEY_REMINDER_ENABLED", false)
        set(value) = preferences.edit().putBoolean("PREF_KEY_REMINDER_ENABLED", value).apply()

    var isSecondReminderEnabled: Boolean
        get() = preferences.getBoolean("PREF_KEY_SECOND_REMINDER", false)
        set(value) = preferences.edit().putBoolean("PREF_KEY_SECOND_REMINDER", value).apply()

    // The names the sleep-timer screen uses, on the same keys.
    var bedtimeTime by ::reminderTime
    var bedtimeDays by ::weekdays
    var isBedtimeEnabled by ::isReminderEnabled
    var isFadeout by ::isSecondReminderEnabled
}
