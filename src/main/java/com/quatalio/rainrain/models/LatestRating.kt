/*
 * Holds the version, date and response of the most recent rating.
 */
package com.quatalio.rainrain.models

import java.util.Date

class LatestRating(version: String, date: Date, response: RatingResponse) {
    var version: String = version
    var date: Date = date
    var response: RatingResponse = response

}
