/*
 * Stand-in for Google Play Billing (not served as a library here): only the members the app calls. It answers
 * unpaid: setup succeeds, the product queries list the app's two subscriptions with their prices, the app owns
 * no purchase, and a purchase flow ends without a purchase. Only a test's own call (setPurchasesForTest) gives
 * the app a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The store's catalogue: product id, title, billing period, price in micros, shown price. */
    private static final String[][] CATALOGUE = {
            {"rainrainpremium", "Premium (monthly)", "P1M", "4990000", "$4.99"},
            {"rainrainpremiumannual", "Premium (yearly)", "P1Y", "29990000", "$29.99"},
    };

    /** The purchases the store holds, per application. */
    private static final Map<Context, List<Purchase>> OWNED = new WeakHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the store now holds one purchase (not yet acknowledged) of each product id for the app. */
    public static synchronized void setPurchasesForTest(Context context, String... productIds) {
        List<Purchase> purchases = new ArrayList<>();
        for (String productId : productIds) {
            purchases.add(new Purchase(context.getPackageName(), Collections.singletonList(productId),
                    UUID.randomUUID().toString(), System.currentTimeMillis()));
        }
        OWNED.put(context.getApplicationContext(), purchases);
    }

    private static synchronized List<Purchase> owned(Context context) {
        List<Purchase> purchases = OWNED.get(context);
        return purchases == null ? new ArrayList<>() : new ArrayList<>(purchases);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "billing stand-in");
    }

    /**
     * Reports a successful setup at once, inside this call; the real client connects to the Play
     * service and reports the result later, asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public BillingResult isFeatureSupported(String feature) {
        boolean supported = FeatureType.SUBSCRIPTIONS.equals(feature) || FeatureType.PRODUCT_DETAILS.equals(feature);
        return result(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /** The flow opens and ends without a purchase: the user is told it was cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    /**
     * Answers synchronously inside the call; the real client delivers product details
     * asynchronously.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String[] entry = find(product.productId, product.productType);
            if (entry != null) {
                ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(Long.parseLong(entry[3]), entry[4], entry[2]);
                ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                        "offer-" + entry[0], new ProductDetails.PricingPhases(Collections.singletonList(phase)));
                details.add(new ProductDetails(entry[0], entry[1], ProductType.SUBS, Collections.singletonList(offer)));
            }
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            String[] entry = find(sku, params.skuType);
            if (entry != null) {
                details.add(new SkuDetails(entry[0], entry[1], SkuType.SUBS, entry[4], entry[2]));
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = ProductType.SUBS.equals(params.productType) ? owned(context) : new ArrayList<>();
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : owned(context)) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
                return;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED));
    }

    /** The catalogue entry of a subscription, or null. */
    private static String[] find(String productId, String productType) {
        for (String[] entry : CATALOGUE) {
            if (entry[0].equals(productId) && ProductType.SUBS.equals(productType)) {
                return entry;
            }
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored in this stub; the real builder uses it to enable pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set, unlike the real builder, which rejects a missing
         * purchases-updated listener.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
