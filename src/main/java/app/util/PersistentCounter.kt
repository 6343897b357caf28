/*
 * Long counter stored in a private SharedPreferences file under a caller-given key; each read goes
 * straight to the preferences and each write uses apply, so the object caches nothing.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences

class PersistentCounter private constructor(
    private val preferences: SharedPreferences,
    private val key: String,
    private val initialValue: Long,
) {

    companion object Factory {
        /**
         * Because it is an extension declared in the companion, create needs a Context receiver
         * with the companion in scope.
         */
        fun Context.create(key: String, initialValue: Long = 0L): PersistentCounter =
            getSharedPreferences(
                "com.example.soundapp.counters",
                Context.MODE_PRIVATE,
            )
                .let { sharedPreferences ->
                    PersistentCounter(
                        sharedPreferences,
                        key,
                        initialValue,
                    )
                }
    }

    var value: Long
        get() = preferences.getLong(key, initialValue)
        set(value) {
            preferences.edit().also { editor -> editor.putLong(key, value) }.apply()
        }

    fun increment(): Long {
        val incremented = value + 1
        value = incremented
        return incremented
    }
}
