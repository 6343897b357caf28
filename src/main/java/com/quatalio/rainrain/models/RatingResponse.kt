/*
 * Enum with two constants, LATER and NOW, for rating responses.
 */
package com.quatalio.rainrain.models

enum class RatingResponse {
    LATER,
    NOW
}
