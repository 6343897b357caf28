/*
 * Describes the top-level experiments payload, a list under key e, and adds a Gson extension that
 * parses raw text into it.
 */
package com.quatalio.rainrain.experiments

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName

internal data class ExperimentsJson(
    @SerializedName("e") val experiments: List<ExperimentJson> = emptyList()
) {
    companion object {
        fun Gson.parseExperiments(json: String?): ExperimentsJson? {
            // Null input returns null without calling Gson.
            if (json == null) return null
            var experiments: ExperimentsJson? = null
            try {
                experiments =
                    fromJson(json, ExperimentsJson::class.java)
            } catch (e: JsonSyntaxException) {
                // Only syntax errors are caught; they are logged together with the raw input, and
                // the result then stays null.
                Log.e("Experiments", "Failure while parsing experiments from: $json", e)
            }
            return experiments
        }
    }
}
