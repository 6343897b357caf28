/*
 * Decides when to ask for a review from three signals: a persistent app-open count, a five-minute
 * timer that playback starts and pausing stops, and the user's last rating, kept as Gson JSON
 * under "RATING_RESPONSE" in the default shared preferences. Construction loads that rating,
 * recordRating replaces and saves it, and shouldRequestReview checks all three.
 */
package app.sounds

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import app.util.PersistentCounter
import app.util.Timers
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.quatalio.rainrain.models.LatestRating
import com.quatalio.rainrain.models.RatingResponse
import java.util.Date
import java.util.concurrent.TimeUnit

class FirstLaunchCheck(private val context: Context, private val analyticsManager: AnalyticsManager) {
    private val ticker = Timers.createTimer(5, TimeUnit.MINUTES)
    private val appOpenCounter = with(PersistentCounter) { context.create("app_open") }
    private var latestRating: LatestRating? = null

    companion object {

        /**
         * Checks the same key without an instance; any non-blank string counts, even one that
         * would not parse.
         */
        fun Context.hasSavedRating(): Boolean {
            val json = PreferenceManager.getDefaultSharedPreferences(this).getString("RATING_RESPONSE", "")
            return !json.isNullOrBlank()
        }
    }

    init {
        loadRating()
    }

    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Load and save share this date pattern so that a stored Date reads back.
     */
    private fun createGson(): Gson {
        return GsonBuilder()
                .setDateFormat("MMM dd, yyyy HH:mm:ss")
                .create()
    }

    /**
     * A value that fails to parse is removed so later launches do not hit the same error, and
     * latestRating stays null.
     */
    private fun loadRating() {
        val json = preferences.getString("RATING_RESPONSE", "")!!
        Log.e("RatingManager", "Loaded preferences json: " + json)
        analyticsManager.logEvent("load_rating_response", hashMapOf("json" to json))

        try {
            latestRating = createGson().fromJson(json, LatestRating::class.java)
        } catch (e: JsonSyntaxException) {
            Log.e("RatingManager", "Failed to deserialize rating response from json. Removing malformed value from preferences", e)
            preferences.edit().remove("RATING_RESPONSE").apply()
        }
    }

    private fun saveRating() {
        if (latestRating == null) return
        val json = createGson().toJson(latestRating)
        Log.e("RatingManager", "Saving rating response, the json is " + json)
        preferences.edit().putString("RATING_RESPONSE", json).apply()
    }

    fun onPlaybackStarted() {
        ticker.start()
    }

    fun onPlaybackPaused() {
        ticker.stop()
    }

    /**
     * Stamps the response with the installed versionName and the current time and saves it at
     * once; throws if versionName is null.
     */
    fun recordRating(response: RatingResponse) {
        latestRating = LatestRating(
                context.packageManager.getPackageInfo(context.packageName, 0).versionName!!,
                Date(),
                response)
        saveRating()
    }

    fun shouldRequestReview(): Boolean {
        val latestRating = this.latestRating
        // Needs more than two opens, no rating on record and an expired timer; a count of 2 fails
        // whatever the timer says.
        return appOpenCounter.value > 2 && latestRating == null && ticker.isExpired()
    }
}
