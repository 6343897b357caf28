/*
 * Fetches experiment definitions from a remote endpoint as soon as the loader is constructed,
 * resolves one value per experiment and saves those values, then serves them through
 * getConfigValue. The HTTP callback parses the body into definitions. Each definition gets a value
 * through a bucket stored per bucket key, so a user's value stays stable across runs, and the
 * resulting map is written to preferences. After each save, every stored config entry is passed to
 * the enroller. close cancels the call that pendingCall holds.
 */
package com.quatalio.rainrain.experiments

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import constants.Integers
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.sounds.AnalyticsManager
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

class ExperimentConfigLoader(
    context: Context,
    private val analyticsManager: AnalyticsManager,
    private val apiEndpointUrl: HttpUrl = "https://api.sounds.example/experiments/2".toHttpUrl(),
    private val okHttpClient: OkHttpClient = OkHttpClient(),
    private val gson: Gson = Gson(),
    private val analyticsEnroller: (String, String?) -> Unit = ExperimentEnrollRecorder(context, analyticsManager),
    seed: Int? = null,
) : Closeable {
    private val configPrefs: SharedPreferences =
        context.getSharedPreferences("com.example.sounds.exp.config", Context.MODE_PRIVATE)
    private val bucketPrefs: SharedPreferences =
        context.getSharedPreferences("com.example.sounds.exp.buckets", Context.MODE_PRIVATE)
    /**
     * A seed makes bucket assignment reproducible; without one, the shared default generator is
     * used.
     */
    private val random: Random = seed?.let { Random(it) } ?: Random.Default
    private val pendingCall: AtomicReference<Call?> = AtomicReference()

    /**
     * Kotlin runs initializers in textual order, so this block must stay below the preference and
     * pendingCall properties; placed above them, fetchConfig would see them uninitialized.
     */
    init {
        fetchConfig()
    }

    private fun saveFetchedConfig(definitions: List<ExperimentDefinition>) {
        // toMap keeps the last pair for each key, so a later definition with a duplicate name
        // overwrites an earlier one.
        val inMemory = definitions.map { definition ->
            val value = resolveValue(definition)
            definition.name to value
        }.toMap()
        with(configPrefs) {
            with(edit()) {
                inMemory.forEach {
                    // A null value passed to putString removes that key instead of storing null.
                    putString(it.key, it.value)
                }
                apply()
            }
            // apply updates the in-memory preferences at once, so this read already sees the
            // values just written. It also includes keys left from earlier fetches, and the
            // enroller receives each of them.
            all.forEach {
                analyticsEnroller(it.key, it.value?.toString())
            }
        }
    }

    private fun resolveValue(definition: ExperimentDefinition): String? {
        val variant = resolveVariant(definition)
        // Falls back to the definition default both when no variant is chosen and when the chosen
        // variant's value is null.
        return variant?.value ?: definition.defaultValue
    }

    private fun resolveVariant(definition: ExperimentDefinition): ExperimentDefinition.ExperimentVariant? {
        // Definitions that share a bucketKey also share one stored bucket.
        val bucketKey = definition.bucketKey ?: definition.name
        // Int.MIN_VALUE marks a key with no stored bucket yet; assigned buckets never take that
        // value.
        var bucket = bucketPrefs.getInt(bucketKey, Int.MIN_VALUE)
        // First use: assign a persistent bucket in 1..100
        if (bucket == Int.MIN_VALUE) {
            bucket = random.nextInt(1, 101)
            bucketPrefs.edit().putInt(bucketKey, bucket).apply()
        }
        return definition.variantFor(bucket)
    }

    private fun fetchConfig() {
        val request = Request.Builder()
            .url(apiEndpointUrl)
            .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // use closes the body after reading it; a missing body gives a null string,
                    // which is still passed to the parser.
                    val bodyStr = response.body?.use { it.string() }
                    val definitions =
                        ExperimentDefinition.parseDefinitions(bodyStr, gson)
                    // An empty result leaves the previously stored values untouched and triggers
                    // no enrollment.
                    if (definitions.isNotEmpty()) {
                        saveFetchedConfig(definitions)
                    }
                } else {
                    Log.e(
                        "Experiments",
                        "Config fetch request failed with response code [${response.code}] and message: ${response.message}"
                    )
                    // This branch never reads the body, so it closes the response explicitly.
                    response.close()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("Experiments", "Config fetch request failed due to: ${e.message}", e)
            }
        })
        // The new call is enqueued before it is stored. Any earlier call still held is cancelled,
        // so close can only reach the latest fetch.
        pendingCall.getAndSet(call)?.cancel()
    }

    override fun close() {
        // Clearing the reference means a second close finds nothing to cancel.
        pendingCall.getAndSet(null)?.cancel()
    }

    fun getConfigValue(key: String, defaultValue: String?): String? {
        // When this flag is set, stored values are bypassed and the caller's default is returned.
        if (Integers.EXPERIMENTS_CONFIG_IGNORED) return defaultValue
        return configPrefs.getString(key, defaultValue)
    }
}
