/* Stand-in for Google Play Billing (not served as a library here): only the members the app calls. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> details);
}
