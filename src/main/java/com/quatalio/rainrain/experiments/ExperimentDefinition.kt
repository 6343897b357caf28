package com.quatalio.rainrain.experiments

import com.google.gson.Gson

/**
 * A parsed experiment: which value a user gets for the bucket (1..100) they are in.
 */
internal class ExperimentDefinition(
    val name: String,
    val bucketKey: String?,
    val defaultValue: String?,
    private val variants: List<ExperimentVariant>,
) {
    /**
     * Percentiles are cumulative and checked in list order, not sorted. With 30 then 100, buckets
     * 1..30 get the first variant and 31..100 the second.
     */
    class ExperimentVariant(val value: String?, val percentile: Int)

    /**
     * Each variant holds the buckets up to its percentile that no earlier variant holds; null when none does.
     */
    fun variantFor(bucket: Int): ExperimentVariant? = variants.firstOrNull { bucket <= it.percentile }

    /**
     * A missing variants list becomes an empty one, so variantFor returns null for every bucket.
     */
    companion object {
        /** The definitions in a config JSON; none for null or malformed input. */
        fun parseDefinitions(json: String?, gson: Gson): List<ExperimentDefinition> =
            with(ExperimentsJson) { gson.parseExperiments(json) }?.experiments.orEmpty().map { experiment ->
                ExperimentDefinition(
                    experiment.name,
                    experiment.bucketKey,
                    experiment.defaultValue,
                    experiment.variants.orEmpty().map { ExperimentVariant(it.value, it.percentile) },
                )
            }
    }
}
