/*
 * Linearly interpolates within a float range; for 0..10 and 0.25 it returns 2.5.
 */
package app.util

fun ClosedFloatingPointRange<Float>.lerp(percentage: Float): Float {
    if ((percentage < 0.0f) || (percentage > 1.0f)) {
        throw IllegalArgumentException("Percentage must be between 0.0 and 1.0")
    }
    return start + (percentage * (endInclusive - start))
}
