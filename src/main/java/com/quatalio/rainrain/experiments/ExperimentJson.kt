package com.quatalio.rainrain.experiments

import com.google.gson.annotations.SerializedName

/**
 * One experiment of the config JSON: its key, the key of the bucket it shares (its own key when absent), the
 * value when no variant holds the user's bucket, and the variants.
 */
internal data class ExperimentJson(
    @SerializedName("n") val name: String,
    @SerializedName("b") val bucketKey: String?,
    @SerializedName("d") val defaultValue: String?,
    @SerializedName("vs") val variants: List<ExperimentVariantJson>?,
)
