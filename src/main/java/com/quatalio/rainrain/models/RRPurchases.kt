/*
 * Builds a comma-separated string of purchased product ids for analytics, or returns the given
 * fallback.
 */
package com.quatalio.rainrain.models

import app.sounds.PremiumManager

object RRPurchases {
    @JvmStatic
    fun purchasesAsAnalyticsFriendlyString(premiumManager: PremiumManager?, fallback: String) : String {
        var analyticsFriendlyString = fallback
        // A null manager or a non-premium state keeps the fallback.
        if (premiumManager?.isPremium() == true) {
            // Purchases with ids [a, b] and [c] give "a,b,c".
            val purchasedProductsAnalyticsFriendlyString = premiumManager.getPurchases().joinToString(",") { purchase ->
                purchase.productIds.joinToString(",")
            }

            // A premium user with no product ids produces a blank string, so the fallback is kept.
            if (purchasedProductsAnalyticsFriendlyString.isNotBlank()) {
                analyticsFriendlyString = purchasedProductsAnalyticsFriendlyString
            }
        }

        return analyticsFriendlyString
    }
}
