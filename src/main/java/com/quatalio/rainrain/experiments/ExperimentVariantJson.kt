/*
 * Gson shape of one variant: its value under key v, its percentile under key p.
 */
package com.quatalio.rainrain.experiments

import com.google.gson.annotations.SerializedName

internal data class ExperimentVariantJson(
    @SerializedName("v") var value: String?,
    @SerializedName("p") var percentile: Int,
)
