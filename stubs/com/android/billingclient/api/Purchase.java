/* Stand-in for Google Play Billing (not served as a library here): only the members the app calls. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String packageName;
    private final List<String> products;
    private final String purchaseToken;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String packageName, List<String> products, String purchaseToken, long purchaseTime) {
        this.packageName = packageName;
        this.products = products;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    /**
     * This stub always reports PURCHASED, so a purchase is never PENDING here, unlike Play
     * Billing.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getProducts() {
        return products;
    }

    /**
     * This stub always reports auto-renewing, unlike Play Billing, which returns the purchase's
     * real state.
     */
    public boolean isAutoRenewing() {
        return true;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
