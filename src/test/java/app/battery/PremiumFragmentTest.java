/*
 * Drives the paywall sheet under Robolectric. Each test shows a PremiumFragment in a bare
 * FragmentActivity and may connect the application's PremiumManager to that activity, so that
 * store products and seeded purchases arrive. It then reads the sheet's texts and the lines logged
 * under the "Analytics" tag. One test also binds the real sound service and reaches its ExoPlayer
 * instances by reflection, following volume and preview state while it collects bus events through
 * an observer that is removed after each test. Playback runs off the main thread, so waits go
 * through waitFor, which advances the main looper in small steps.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.android.billingclient.api.BillingClient;
import com.quatalio.rainrain.R;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.models.RREventBusDataModel;
import com.quatalio.rainrain.models.RRSoundMixModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.models.RRTrackModel;
import com.quatalio.rainrain.utils.RRSoundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.util.CommandType;
import app.util.EventType;
import contentserver.ContentServerRule;
import events.EventBus;

/** The paywall jobs through PremiumFragment in a host activity, the application's PremiumManager and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumFragmentTest {

    @Rule
    public final ContentServerRule content = new ContentServerRule();
    /**
     * Collects every bus event posted while observing. The observer is one method-reference
     * object, so stopObserving can remove exactly the instance that was added.
     */
    private final List<RREventBusDataModel> events = new ArrayList<>();
    private final Observer<RREventBusDataModel> observer = events::add;
    private RainRainApplication app;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        app = (RainRainApplication) RuntimeEnvironment.getApplication();
        // setup() takes the activity to resumed, so fragments shown into it are created and
        // started once the looper is idled.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void stopObserving() {
        // EventBus is a process-wide singleton, so an observer left attached would keep filling
        // this list during later tests.
        EventBus.getInstance().getEvents().removeObserver(observer);
    }

    @Test
    public void lockedSoundSheetListsStorePricesAndPreviewsWithTracksMutedThenUnmuted() {
        RRSoundService service = bindService();
        // Sound 66 is already playing before the sheet opens, so the muting and unmuting of an
        // existing track can be checked.
        service.executeCommand(CommandType.PlaySound, sound(66));
        waitFor(() -> service.getTrackCount() == 1 && player(service, 0).isPlaying());
        // Without connect the sheet has no store products and shows its error view (see the last
        // test), so no prices would appear.
        app.getPremiumManager().connect(activity);
        RRSoundModel snow = sound(150);

        // Observation starts here, so only events from the sheet's opening onward are collected.
        EventBus.getInstance().getEvents().observeForever(observer);
        PremiumFragment sheet = show(PremiumFragment.newInstanceFor("cell", snow, null));
        assertEquals("Light Snow", text(sheet, R.id.H0));
        assertEquals(app.getString(R.string.Q), text(sheet, R.id.q0));
        assertEquals(app.getString(R.string.v), text(sheet, R.id.k0));
        assertNotNull(((ImageView) sheet.getView().findViewById(R.id.A)).getDrawable());
        // Prices come from the connected store's products, shown as "<price> per month" and
        // "<price> per year".
        assertEquals("$4.99 per month", text(sheet, R.id.monthly_price));
        assertEquals("$29.99 per year", text(sheet, R.id.yearly_price));
        // source is the first argument of newInstanceFor; sound_code is the code of the sound
        // passed in.
        assertTrue(analytics().contains("track SUBSCRIBE_POPUP_SHOWN {sound_code=lightsnow, source=cell}"));
        // This is an identity check: the bus must carry the very model instance that the
        // repository returned and the sheet was given.
        waitFor(() -> events.stream().anyMatch(e -> e.getType() == EventType.DidPlayPreviewSound && e.getData() == snow));
        // While the preview plays, the track that was already playing is brought down to volume 0.
        waitFor(() -> player(service, 0).getVolume() == 0f);

        // The preview player has media prepared, so it has left the idle state.
        assertNotEquals(Player.STATE_IDLE, previewPlayer(service).getPlaybackState());

        sheet.getView().findViewById(R.id.o0).performClick();
        // After that click the earlier track is back at full volume, and the preview player is
        // idle again, which means it was stopped.
        waitFor(() -> player(service, 0).getVolume() == 1f && previewPlayer(service).getPlaybackState() == Player.STATE_IDLE);
        // Closing without buying logs purchased=false and sku=none.
        assertTrue(analytics().contains("track SUBSCRIBE_POPUP_CLOSED {sound_code=lightsnow, purchased=false, source=cell, sku=none}"));
    }

    @Test
    public void lockedMixAndPremiumButtonSheetsShowTheirTexts() {
        app.getPremiumManager().connect(activity);
        RRSoundMixModel mix = new RRSoundMixModel(new ArrayList<>(Arrays.asList(
                new RRTrackModel(66, 1f, 0f, -1f, false), new RRTrackModel(56, 1f, 0f, -1f, false))), 0);
        PremiumFragment mixSheet = show(PremiumFragment.newInstanceFor("cell_favorite", null, mix));
        assertEquals("Brown Noise", text(mixSheet, R.id.H0));
        assertEquals(app.getString(R.string.P), text(mixSheet, R.id.q0));
        assertTrue(((ImageView) mixSheet.getView().findViewById(R.id.A)).getDrawable() instanceof BitmapDrawable);
        // For a mix, sound_code joins one code per track with commas, in track order: sounds 66
        // and 56 give two codes.
        assertTrue(analytics().contains("track SUBSCRIBE_POPUP_SHOWN {sound_code=rainrainoriginal,brown, source=cell_favorite}"));
        // The mix sheet is dismissed first, so the next lookups find only the new sheet.
        mixSheet.dismiss();

        PremiumFragment buttonSheet = show(PremiumFragment.newInstance("premium_button"));
        assertEquals(app.getString(R.string.V), text(buttonSheet, R.id.H0));
        assertEquals(app.getString(R.string.T), text(buttonSheet, R.id.q0));
        assertEquals("$29.99 per year", text(buttonSheet, R.id.yearly_price));
        // newInstance takes only a source, and with no sound the code is logged as none.
        assertTrue(analytics().contains("track SUBSCRIBE_POPUP_SHOWN {sound_code=none, source=premium_button}"));
    }

    @Test
    public void buyStartsTheStorePurchaseFlowAndTheAppStaysLocked() {
        app.getPremiumManager().connect(activity);
        PremiumFragment sheet = show(PremiumFragment.newInstance("premium_button"));
        sheet.getView().findViewById(R.id.purchase_button).performClick();
        // Idling runs the work the buy click posted before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();

        // No option was picked by the test, and buying logs the annual subscription type and the
        // annual sku.
        assertTrue(analytics().contains("event purchase_started {purchase_screen=fragment, subscription_type=annual}"));
        assertTrue(analytics().contains("track SUBSCRIBE_POPUP_BUY_TAPPED {sound_code=none, source=premium_button, sku=rainrainpremiumannual}"));
        // Starting the purchase flow does not by itself grant premium; the sheet stays open with
        // its prices.
        assertFalse(app.getPremiumManager().isPremium());
        assertTrue(sheet.isAdded());
        assertEquals("$4.99 per month", text(sheet, R.id.monthly_price));
    }

    @Test
    public void subscriberSeesManageViewWithExpiryAndRenewal() {
        // The purchase is seeded before connect, so the manager already reports premium once
        // connected.
        BillingClient.setPurchasesForTest(app, "rainrainpremiumannual");
        app.getPremiumManager().connect(activity);
        assertTrue(app.getPremiumManager().isPremium());

        PremiumFragment sheet = show(PremiumFragment.newInstance("premium_button"));
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 1);
        assertEquals(app.getString(R.string.U), text(sheet, R.id.H0));
        // The expected renewal date is today plus one year, formatted as MM/dd/yyyy from the same
        // clock.
        assertEquals("Renews on " + new SimpleDateFormat("MM/dd/yyyy").format(expiry.getTime()), text(sheet, R.id.J0));
        assertEquals("Auto-renewal: on", text(sheet, R.id.I0));
        // A subscriber gets the manage view instead of the buy view, so there is no purchase
        // button.
        assertNull(sheet.getView().findViewById(R.id.purchase_button));

        sheet.getView().findViewById(R.id.n).performClick();
        Intent manage = shadowOf(activity).getNextStartedActivity();
        // The started intent's data is the store's subscription page, carrying the annual sku and
        // this app's package name.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=rainrainpremiumannual&package="
                + app.getPackageName(), manage.getDataString());
    }

    @Test
    public void withNoProductsFromTheStoreTheSheetShowsItsErrorViewUntilTheStoreAnswers() {
        // The sheet is shown before connect, so no products exist yet and its error texts replace
        // the prices.
        PremiumFragment sheet = show(PremiumFragment.newInstance("premium_button"));
        assertEquals(app.getString(R.string.n), text(sheet, R.id.G0));
        assertEquals(app.getString(R.string.m), text(sheet, R.id.F0));
        assertNull(sheet.getView().findViewById(R.id.purchase_button));

        app.getPremiumManager().connect(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the store answers, the same open sheet swaps its error view for prices and its
        // general texts without being reopened.
        assertNull(sheet.getView().findViewById(R.id.G0));
        assertEquals("$4.99 per month", text(sheet, R.id.monthly_price));
        assertEquals(app.getString(R.string.V), text(sheet, R.id.H0));
        assertEquals(View.VISIBLE, sheet.getView().findViewById(R.id.q0).getVisibility());
        assertEquals(View.VISIBLE, sheet.getView().findViewById(R.id.n0).getVisibility());
    }

    private PremiumFragment show(PremiumFragment sheet) {
        // show only enqueues the fragment transaction; idling runs it, so getView() is set when
        // the sheet is returned.
        sheet.show(activity.getSupportFragmentManager(), "premium");
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    private static String text(PremiumFragment sheet, int id) {
        // Fails the test with an exception if the id is missing from the sheet's view or is not a
        // TextView.
        return ((TextView) sheet.getView().findViewById(id)).getText().toString();
    }

    private String analytics() {
        StringBuilder all = new StringBuilder();
        // One line per message logged under the Analytics tag, so contains() can match a whole
        // logged message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) all.append(item.msg).append('\n');
        return all.toString();
    }

    private RRSoundModel sound(int id) {
        // Returns the repository's own instance, which the identity check on bus events relies on.
        return app.getSoundRepository().findSoundById(id);
    }

    private RRSoundService bindService() {
        RRSoundService created = Robolectric.buildService(RRSoundService.class).create().get();
        // The created instance's binder is registered, so the application's bindService connects
        // to this same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RRSoundService.class), created.onBind(null));
        List<RRSoundService> handed = new ArrayList<>();
        app.getServiceProvider().addServiceListener(s -> { handed.add(s); return null; });
        // The handover comes through posted callbacks, so the test waits for it; the created
        // instance is returned, and the handed one serves only as a signal.
        waitFor(() -> !handed.isEmpty());
        return created;
    }

    private static ExoPlayer player(RRSoundService service, int index) {
        // players holds wrapper objects, each with its own player field; index picks the wrapper.
        return (ExoPlayer) field(((List<?>) field(service, "players")).get(index), "player");
    }

    private static ExoPlayer previewPlayer(RRSoundService service) {
        return (ExoPlayer) field(field(service, "previewPlayer"), "player");
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses, so the name
            // must be declared there. Reflection failures become AssertionError, so the test fails
            // with the cause attached.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ExoPlayer runs on its own thread: idle the main looper in small steps until the condition holds
    private static void waitFor(BooleanSupplier condition) {
        // At most 2000 rounds: each advances the looper clock by 10 ms and sleeps 2 ms, so up to
        // 20 s of looper time and about 4 s of real sleep.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // If the condition never held within the rounds, this assertion fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
