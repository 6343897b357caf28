/*
 * Connects to the Android billing library, loads the two known subscription products and the
 * user's subscription purchases, and exposes them as RRProduct and RRPurchase wrappers. connect
 * must run first: it builds the billing client and, once setup succeeds, calls queryProducts and
 * then queryPurchases. Results land in the products, purchases and premium fields, which are
 * replaced wholesale. Each change is announced through a local broadcast (storeUpdated,
 * purchasesUpdated, purchaseFinished, purchasesAcknowledged) so listeners can reread the getters.
 * Product wrappers follow either the older SKU API or the newer product-details API, depending on
 * what the device's billing service supports.
 */
package app.sounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quatalio.rainrain.analytics.AnalyticsEvent;
import com.quatalio.rainrain.models.RRProduct;
import com.quatalio.rainrain.models.RRPurchase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PremiumManager implements PurchasesUpdatedListener {
    private final Context context;
    private final AnalyticsManager analytics;
    /**
     * Null until connect runs. launchPurchaseFlow, queryProducts and queryPurchases all
     * dereference it, so they must not be called before connect.
     */
    private BillingClient billingClient;

    /**
     * Both lists start empty and are replaced by new lists rather than edited, so a getter returns
     * whichever list was current when it was called.
     */
    private List products = Collections.emptyList();
    private List purchases = Collections.emptyList();
    /**
     * Set true by handlePurchase for any purchased item. Only queryPurchases resets it to false
     * before rechecking, so a purchase update on its own can only turn it on.
     */
    private Boolean premium = false;

    public PremiumManager(Context context, AnalyticsManager analytics) {
        this.context = context;
        this.analytics = analytics;
    }

    /**
     * Swaps in the new list and then sends storeUpdated, so receivers reading getProducts already
     * see the new products.
     */
    private void updateProducts(List newProducts) {
        products = newProducts;

        Intent intent = new Intent("storeUpdated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Accepts only wrappers built in this class, because it needs the underlying billing Purchase;
     * anything else throws. A purchased item turns premium on at once, before acknowledgement
     * finishes, and an unacknowledged one is acknowledged asynchronously with onAcknowledged as
     * the callback. Pending purchases leave premium untouched.
     */
    @SuppressWarnings("ConstantConditions")
    private void handlePurchase(RRPurchase purchase) {
        if (!(purchase instanceof PurchaseWrapper)) {
            throw new IllegalArgumentException("Unexpected purchase type: " + purchase.getClass());
        }

        PurchaseWrapper wrapper = (PurchaseWrapper) purchase;

        if (wrapper.purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            premium = true;

            // Purchases that are already acknowledged skip the call.
            if (!wrapper.purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(wrapper.purchase.getPurchaseToken())
                        .build();

                billingClient.acknowledgePurchase(params, billingResult -> onAcknowledged(purchase, billingResult));
            }
        } else if (wrapper.purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // nothing to do
        }
    }

    /**
     * Acts only on an OK result; any other response sends nothing and records nothing. On success
     * it sends two broadcasts, then logs one SUBSCRIPTION_ACTIVATED event per product id, so a
     * purchase covering two products yields two events.
     */
    private void onAcknowledged(RRPurchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.sendBroadcast(new Intent("purchasesAcknowledged"));
            manager.sendBroadcast(new Intent("purchasesUpdated"));

            for (String productId : purchase.getProductIds()) {
                analytics.trackEvent(AnalyticsEvent.SUBSCRIPTION_ACTIVATED,
                        Collections.singletonMap("sku", productId));
            }
        }
    }

    /**
     * Called by the billing client after a purchase flow. On OK with a non-null list it replaces
     * purchases and handles each one, while cancellations and errors keep the old list.
     * purchaseFinished is broadcast in every case, so a waiting screen hears back even when the
     * user cancels.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            List<PurchaseWrapper> newPurchases = new ArrayList<>();
            for (Purchase purchase : (List<Purchase>) purchases) {
                newPurchases.add(new PurchaseWrapper(purchase));
            }
            this.purchases = newPurchases;

            for (RRPurchase purchase : newPurchases) {
                handlePurchase(purchase);
            }
        }

        Intent intent = new Intent("purchaseFinished");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Builds a fresh client with this object as the purchase listener and pending purchases
     * enabled, then starts the connection. Products and purchases are fetched only after a
     * successful setup. A failed setup just logs its debug message, leaving both lists empty.
     */
    public void connect(Activity activity) {
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                if (setupResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.e("PremiumManager", "Billing client is setup");

                    queryProducts();
                    queryPurchases();
                } else {
                    Log.e("PremiumManager", setupResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("PremiumManager", "service disconnected");
                // service disconnected
            }
        });
    }

    public List<RRProduct> getProducts() {
        return products;
    }

    public List<RRPurchase> getPurchases() {
        return purchases;
    }

    public Boolean isPremium() {
        return premium;
    }

    /**
     * Returns false without launching when a subscription is requested and the billing service
     * lacks subscription support. Otherwise it builds flow params that match the wrapper's API and
     * returns whether the launch call itself reported OK. The purchase outcome arrives later
     * through onPurchasesUpdated.
     */
    public boolean launchPurchaseFlow(Activity activity, RRProduct product) {
        if (product.getType() == RRProduct.Type.SUBSCRIPTION) {
            BillingResult response = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return false;
            }
        }

        BillingFlowParams flowParams;
        if (product instanceof ProductDetailsProduct) {
            ProductDetailsProduct productDetailsProduct = (ProductDetailsProduct) product;
            List<ProductDetails.SubscriptionOfferDetails> offers =
                    productDetailsProduct.details.getSubscriptionOfferDetails();
            String offerToken = productDetailsProduct.getOfferToken();
            // The product-details flow needs an offer token, and a product with no subscription
            // offers has none, so this throws instead of launching.
            if (offerToken == null) {
                throw new IllegalStateException(
                        "No offer token available for the provided product details: "
                                + productDetailsProduct.details);
            }

            flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetailsProduct.details)
                            .setOfferToken(offerToken)
                            .build()))
                    .build();
        } else if (product instanceof SkuDetailsProduct) {
            SkuDetailsProduct skuDetailsProduct = (SkuDetailsProduct) product;

            flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsProduct.details)
                    .build();
        } else {
            // Only the two wrapper kinds that queryProducts creates are accepted.
            throw new IllegalArgumentException("Unexpected product type: " + product.getClass());
        }

        BillingResult response = billingClient.launchBillingFlow(activity, flowParams);

        return response.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Uses the product-details API when it is supported and otherwise falls back to the SKU API.
     * Either way it asks for the monthly and annual ids as subscriptions and, on an OK response,
     * replaces products with wrappers of whatever came back. A failed query keeps the previous
     * products and sends no broadcast.
     */
    public void queryProducts() {
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // New query product API
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .setProductId(RRProduct.KnownId.MONTHLY.getId())
                    .build());
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .setProductId(RRProduct.KnownId.ANNUALLY.getId())
                    .build());

            QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList);
            billingClient.queryProductDetailsAsync(params.build(), new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult result, List details) {
                    Log.e("PremiumManager", "got billing result " + result + " " + result.getDebugMessage() + " details: " + details);

                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<ProductDetailsProduct> products = new ArrayList<>();
                        for (ProductDetails detail : (List<ProductDetails>) details) {
                            products.add(new ProductDetailsProduct(detail));
                        }
                        updateProducts(products);
                    }
                }
            });
        } else {
            // Old query product API
            List skuList = new ArrayList<>();
            skuList.add(RRProduct.KnownId.MONTHLY.getId());
            skuList.add(RRProduct.KnownId.ANNUALLY.getId());

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List details) {
                    Log.e("PremiumManager", "got billing result " + result + " " + result.getDebugMessage() + " details: " + details);

                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null) {
                        List<SkuDetailsProduct> products = new ArrayList<>();
                        for (SkuDetails detail : (List<SkuDetails>) details) {
                            products.add(new SkuDetailsProduct(detail));
                        }
                        updateProducts(products);
                    }
                }
            };

            billingClient.querySkuDetailsAsync(params.build(), listener);
        }
    }

    /**
     * Fetches the subscription purchases the user currently holds. A non-OK response returns
     * early, leaving state unchanged and sending no broadcast.
     */
    public void queryPurchases() {
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List list) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                List<PurchaseWrapper> purchases = new ArrayList<>();
                for (Purchase purchase : (List<Purchase>) list) {
                    purchases.add(new PurchaseWrapper(purchase));
                }
                PremiumManager.this.purchases = purchases;
                // Reset before handling, so premium reflects only the purchases in this response.
                // If none of them is in the purchased state, for example when the list is empty,
                // it stays false.
                PremiumManager.this.premium = false;
                for (RRPurchase purchase : purchases) {
                    Log.e("PremiumManager", "Handling purchase " + purchase);
                    handlePurchase(purchase);
                }

                // Sent only after premium has been recomputed, so receivers read the new value.
                Intent intent = new Intent("purchasesUpdated");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        };

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(params, listener);
    }

    /**
     * Adapts a billing Purchase to RRPurchase while keeping the raw object reachable for
     * handlePurchase.
     */
    private static final class PurchaseWrapper implements RRPurchase {
        final Purchase purchase;

        PurchaseWrapper(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public String getPackageName() {
            return purchase.getPackageName();
        }

        @Override
        public List getProductIds() {
            return purchase.getProducts();
        }

        @Override
        public boolean isAutoRenewing() {
            return purchase.isAutoRenewing();
        }

        /**
         * Estimates the end of the current period by stepping forward from the purchase time by
         * the product's billing period until the date is no longer before now. For example, bought
         * Jan 15 on P1M with today Mar 20: Feb 15, Mar 15, then Apr 15 is returned. Returns null
         * for in-app products, when no period is known, or for an unlisted period. A purchase time
         * that is not before now is returned unchanged.
         */
        @Override
        public Date getExpirationDateFor(RRProduct product) {
            String subscriptionPeriod = null;
            if (product.getType() == RRProduct.Type.SUBSCRIPTION) {
                if (product instanceof ProductDetailsProduct) {
                    // Taking the highest-priced phase means a zero-priced trial phase is passed
                    // over whenever a paid phase exists.
                    ProductDetails.PricingPhase pricingPhase =
                            ((ProductDetailsProduct) product).getHighestPricePhase();
                    if (pricingPhase != null) {
                        subscriptionPeriod = pricingPhase.getBillingPeriod();
                    }
                } else if (product instanceof SkuDetailsProduct) {
                    subscriptionPeriod = ((SkuDetailsProduct) product).details.getSubscriptionPeriod();
                } else {
                    throw new IllegalArgumentException("Unexpected product type: " + product.getClass());
                }
            }

            if (subscriptionPeriod == null) {
                return null;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(purchase.getPurchaseTime()));
            Date currentDate = new Date();

            while (calendar.getTime().before(currentDate)) {
                switch (subscriptionPeriod) {
                    case "P1W":
                        // Adds 168 hours of elapsed time, so across a daylight-saving change the
                        // local clock time shifts by an hour.
                        calendar.add(Calendar.HOUR, 168);
                        break;
                    case "P1M":
                        calendar.add(Calendar.MONTH, 1);
                        break;
                    case "P3M":
                        calendar.add(Calendar.MONTH, 3);
                        break;
                    case "P6M":
                        calendar.add(Calendar.MONTH, 6);
                        break;
                    case "P1Y":
                        calendar.add(Calendar.YEAR, 1);
                        break;
                    // Without this return the date would never advance and the loop would not end.
                    default:
                        return null;
                }
            }

            return calendar.getTime();
        }
    }

    /**
     * Wraps details from the older SKU API. launchPurchaseFlow and getExpirationDateFor read the
     * details field directly.
     */
    private static final class SkuDetailsProduct implements RRProduct {
        final SkuDetails details;

        SkuDetailsProduct(SkuDetails details) {
            this.details = details;
        }

        @Override
        public String getDescription() {
            return details.getDescription();
        }

        @Override
        public String getFormattedPrice() {
            return details.getPrice();
        }

        @Override
        public String getId() {
            return details.getSku();
        }

        @Override
        public String getTitle() {
            return details.getTitle();
        }

        @Override
        public Type getType() {
            // Maps the SKU type string. Any type other than subs or inapp throws rather than
            // guessing.
            switch (details.getType()) {
                case BillingClient.SkuType.SUBS:
                    return Type.SUBSCRIPTION;

                case BillingClient.SkuType.INAPP:
                    return Type.IN_APP;

                default:
                    throw new IllegalStateException("Unexpected product type: " +
                            details.getType());
            }
        }
    }

    /**
     * Wraps details from the product-details API, where price and period sit in offers made of
     * pricing phases rather than on the product itself.
     */
    private static final class ProductDetailsProduct implements RRProduct {
        final ProductDetails details;

        ProductDetailsProduct(ProductDetails details) {
            this.details = details;
        }

        /**
         * Picks the token that launchPurchaseFlow sends. An offer with any zero-priced phase wins,
         * and because the break leaves only the inner loop, the last such offer in list order is
         * kept when several qualify. With no free phase it falls back to the first offer, and with
         * no offers at all it returns null.
         */
        private String getOfferToken() {
            List<ProductDetails.SubscriptionOfferDetails> offers =
                    details.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                return null;
            }

            String bestOfferToken = null;
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                for (ProductDetails.PricingPhase pricingPhase : offer.getPricingPhases().getPricingPhaseList()) {
                    if (pricingPhase.getPriceAmountMicros() == 0) {
                        // Prefer an offer that contains a zero-priced pricing phase.
                        bestOfferToken = offer.getOfferToken();
                        break;
                    }
                }
            }

            if (bestOfferToken == null) {
                // Set the offer to the first one by default
                bestOfferToken = offers.get(0).getOfferToken();
            }

            return bestOfferToken;
        }

        @Override
        public String getDescription() {
            return details.getDescription();
        }

        @Override
        public String getFormattedPrice() {
            // Uses the highest-priced phase, so an offer with a free trial followed by a paid
            // phase shows the paid price; with no offers the result is null.
            ProductDetails.PricingPhase pricingPhase = getHighestPricePhase();
            if (pricingPhase == null) {
                return null;
            }

            return pricingPhase.getFormattedPrice();
        }

        @Override
        public String getId() {
            return details.getProductId();
        }

        @Override
        public String getTitle() {
            return details.getTitle();
        }

        @Override
        public Type getType() {
            // Same mapping as the SKU wrapper, using the product-details type constants; unknown
            // types throw.
            switch (details.getProductType()) {
                case BillingClient.ProductType.SUBS:
                    return Type.SUBSCRIPTION;

                case BillingClient.ProductType.INAPP:
                    return Type.IN_APP;

                default:
                    throw new IllegalStateException("Unexpected product type: " +
                            details.getProductType());
            }
        }

        /**
         * Scans every phase of every offer for the largest micros amount. Starting from
         * Long.MIN_VALUE lets the first phase win even at zero, and the strict comparison keeps
         * the earliest phase on ties. For example, phases of 0 and 4,990,000 micros give the
         * latter.
         */
        private ProductDetails.PricingPhase getHighestPricePhase() {
            List<ProductDetails.SubscriptionOfferDetails> offers =
                    details.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                return null;
            }

            long maxPrice = Long.MIN_VALUE;
            ProductDetails.PricingPhase bestPricingPhase = null;
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                for (ProductDetails.PricingPhase pricingPhase : offer.getPricingPhases().getPricingPhaseList()) {
                    long price = pricingPhase.getPriceAmountMicros();
                    if (price > maxPrice) {
                        maxPrice = price;
                        bestPricingPhase = pricingPhase;
                    }
                }
            }
            return bestPricingPhase;
        }
    }
}
