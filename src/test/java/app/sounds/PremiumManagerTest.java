/*
 * Drives the application's PremiumManager through its billing client and records the local
 * broadcasts it sends. The tests check the store's product list, a purchase flow that ends without
 * a purchase, and a premium status that follows whatever purchases the store reports on each
 * query. The billing client's test purchases set which subscription, if any, the store returns.
 * Each connect or query is followed by idling the main looper, so its results and broadcasts
 * arrive before the asserts.
 */
package app.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.models.RRProduct;
import com.quatalio.rainrain.models.RRPurchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {
    private final RainRainApplication app = (RainRainApplication) RuntimeEnvironment.getApplication();
    private final PremiumManager premium = app.getPremiumManager();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Registers a receiver for the four actions before connecting, so every broadcast from the
     * connection is caught in the order sent. It then idles the main looper to let the
     * connection's callbacks run.
     */
    private void connect() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"storeUpdated", "purchasesUpdated", "purchasesAcknowledged", "purchaseFinished"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        premium.connect(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storeListsBothSubscriptionsAndBuyingEndsUnpaid() {
        connect();
        Map<String, String> prices = premium.getProducts().stream()
                .collect(Collectors.toMap(RRProduct::getId, RRProduct::getFormattedPrice));
        // Both subscriptions are listed with their formatted prices; with no purchase yet, the
        // connection sends only the store update and the purchase update.
        assertEquals(Map.of("rainrainpremium", "$4.99", "rainrainpremiumannual", "$29.99"), prices);
        assertFalse(premium.isPremium());
        assertTrue(premium.getPurchases().isEmpty());
        assertEquals(List.of("storeUpdated", "purchasesUpdated"), broadcasts);

        // The flow starts, but it ends with purchaseFinished and no premium, and with no purchases
        // the analytics string falls back to the given "none".
        assertTrue(premium.launchPurchaseFlow(activity, premium.getProducts().get(1)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("purchaseFinished", broadcasts.get(broadcasts.size() - 1));
        assertFalse(premium.isPremium());
        assertEquals("none", RRPurchases.purchasesAsAnalyticsFriendlyString(premium, "none"));
    }

    @Test
    public void premiumOnlyWhileTheStoreReportsAPurchase() {
        // Set before connecting, so that the first purchase query already finds the annual
        // subscription.
        BillingClient.setPurchasesForTest(app, "rainrainpremiumannual");
        connect();
        assertTrue(premium.isPremium());
        // the new purchase is acknowledged once: the sheet closes and the library unlocks
        assertEquals(List.of("storeUpdated", "purchasesAcknowledged", "purchasesUpdated", "purchasesUpdated"), broadcasts);
        assertEquals("rainrainpremiumannual", RRPurchases.purchasesAsAnalyticsFriendlyString(premium, "none"));

        broadcasts.clear();
        // A purchase that is already acknowledged is not acknowledged again, so a further query
        // sends only one purchasesUpdated.
        premium.queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(premium.isPremium());
        assertEquals(List.of("purchasesUpdated"), broadcasts);

        // the subscription lapses: the next query relocks
        BillingClient.setPurchasesForTest(app);
        // The store now reports no purchases, so this query relocks; the list was not cleared
        // after the previous query, which is why it holds two purchasesUpdated.
        premium.queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(premium.isPremium());
        assertTrue(premium.getPurchases().isEmpty());
        assertEquals(List.of("purchasesUpdated", "purchasesUpdated"), broadcasts);
    }
}
