/* Stand-in for Google Play Billing (not served as a library here): only the members the app calls. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final String type;
    private final String price;
    private final String subscriptionPeriod;

    SkuDetails(String sku, String title, String type, String price, String subscriptionPeriod) {
        this.sku = sku;
        this.title = title;
        this.type = type;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    /**
     * In this stub the description is the title, unlike Play Billing.
     */
    public String getDescription() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getType() {
        return type;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
