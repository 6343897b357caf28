/*
 * Bottom-sheet subscription screen. Users who are not premium see monthly and annual plans,
 * premium users see subscription management and expiry, and an error view is shown when store
 * products or purchases are unavailable. newInstance and newInstanceFor put a source tag and an
 * optional sound or mix into the arguments. onCreateView reads these, fills the title, subtitle,
 * bullets and call-to-action from experiment config with string-resource fallbacks, then calls
 * refreshContent, which puts one of three prebuilt views into the content container. Local
 * broadcasts re-run refreshContent or dismiss the sheet. While the sheet is up it plays a preview
 * of the chosen sound and records shown, buy-tapped and closed analytics events.
 */
package app.battery;

import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.resources.ResourceIds;
import app.sounds.AnalyticsManager;
import app.sounds.PremiumManager;
import app.sounds.SoundImageLoader;
import app.sounds.SoundRepository;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.analytics.AnalyticsEvent;
import com.quatalio.rainrain.experiments.ExperimentConfigLoader;
import com.quatalio.rainrain.models.RRProduct;
import com.quatalio.rainrain.models.RRPurchase;
import com.quatalio.rainrain.models.RRPurchases;
import com.quatalio.rainrain.models.RRSoundMixModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.models.RRTrackModel;
import com.quatalio.rainrain.utils.RRSoundService;
import com.quatalio.rainrain.widgets.PremiumOptionsView;
import app.util.CommandType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PremiumFragment extends BottomSheetDialogFragment {

    /**
     * Sent with every analytics event. onCreateView replaces it with the "source" argument.
     */
    private String source = "unknown";
    /**
     * Comes from the arguments. For a mix it is replaced by the sound of the first premium track,
     * so the preview plays that sound.
     */
    private RRSoundModel sound;
    private RRSoundMixModel soundMix;
    /**
     * Set in onCreateView to true when the user is not premium. The shown event is sent only when
     * this is true, and the closed event when this or purchaseStarted is true.
     */
    private boolean isSubscribed;
    /**
     * Set as soon as a plan is tapped, before the store flow starts.
     */
    private boolean purchaseStarted;

    private View rootView;
    /**
     * Title text after the arguments are applied. refreshContent restores it when switching to the
     * purchase view, because configureManageView overwrites the title.
     */
    private CharSequence title;
    /**
     * The error, manage and purchase views are built once per onCreateView. refreshContent moves
     * them in and out of the content container.
     */
    private View errorView;
    private View manageView;
    private PremiumOptionsView purchaseView;

    private SoundImageLoader imageLoader;
    private SoundRepository soundRepository;
    private PremiumManager billingManager;
    private ExperimentConfigLoader experiments;
    private AnalyticsManager analytics;
    private RRSoundService.ServiceProvider soundServiceHolder;

    public static PremiumFragment newInstance(final String source) {
        return newInstanceFor(source, null, null);
    }

    /**
     * sound and mix are optional, and each is stored as a Serializable only when non-null. Both
     * can be given, and onCreateView handles the sound first, then the mix.
     */
    public static PremiumFragment newInstanceFor(final String source, final RRSoundModel sound, final RRSoundMixModel mix) {
        final Bundle args = new Bundle();
        args.putString("source", source);

        if (sound != null) {
            args.putSerializable("sound", sound);
        }

        if (mix != null) {
            args.putSerializable("sound_mix", mix);
        }

        final PremiumFragment fragment = new PremiumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Scales by the display density, e.g. 32dp at density 2.75 gives 88px.
     */
    private static float dpToPx(@NonNull final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Shrinks the header to 32dp and makes it invisible, shows a fixed title, and hides the
     * subtitle and footer. It is used for both the manage and error states and is undone in the
     * purchase branch of refreshContent.
     */
    private void configureManageView(@NonNull final View view) {
        final ViewGroup container = view.findViewById(ViewIds.n0);
        final TextView titleView = view.findViewById(ViewIds.H0);
        final TextView subtitleView = view.findViewById(ViewIds.q0);
        final View footerView = view.findViewById(ViewIds.r0);

        final ViewGroup.LayoutParams p = container.getLayoutParams();
        if (p != null) {
            p.height = (int) dpToPx(view.getContext(), 32);
            container.setLayoutParams(p);
        }
        container.setVisibility(View.INVISIBLE);
        titleView.setText(StringIds.U);
        subtitleView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
    }

    private void showErrorText(@NonNull final View view) {
        final TextView titleView = view.findViewById(ViewIds.G0);
        final TextView subtitleView = view.findViewById(ViewIds.F0);
        titleView.setText(this.getResources().getText(StringIds.n));
        subtitleView.setText(this.getResources().getText(StringIds.m));
    }

    /**
     * Uses only the first purchase. With an empty list the button gets no listener and the expiry
     * texts keep their layout values.
     */
    private void bindManageView(@NonNull final View view, @NonNull final List<RRPurchase> purchases, @NonNull final List<RRProduct> products) {
        final Button manageButton = view.findViewById(ViewIds.n);

        if (purchases.isEmpty()) return;

        final RRPurchase purchase = purchases.get(0);

        // Open the store's subscription management page
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query carries the purchase's first product id as sku and its package name,
                // so the store opens that one subscription.
                final String subscriptionUrl =
                        "https://play.google.com/store/account/subscriptions" +
                                "?sku=" + purchase.getProductIds().get(0) +
                                "&package=" + purchase.getPackageName();

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(subscriptionUrl));

                PremiumFragment.this.startActivity(intent);
            }
        });

        bindExpiration(view, purchase, products);
    }


    /**
     * The AtomicReferences only act as mutable holders that the listener created below can
     * capture. Products with other ids are ignored. A null formatted price leaves the view's
     * default price text.
     */
    private void bindPurchaseView(@NonNull final PremiumOptionsView view, @NonNull final List<RRProduct> products) {
        final Activity activity = this.getActivity();
        final AtomicReference<RRProduct> monthlyProduct = new AtomicReference<>();
        final AtomicReference<RRProduct> annualProduct = new AtomicReference<>();

        for (final RRProduct product : products) {
            final String pid = product.getId();
            final String price = product.getFormattedPrice();

            if (pid.equals(RRProduct.KnownId.MONTHLY.getId())) {
                monthlyProduct.set(product);
                if (price != null) {
                    view.setPriceMonthly(price);
                }
            } else if (pid.equals(RRProduct.KnownId.ANNUALLY.getId())) {
                annualProduct.set(product);
                if (price != null) {
                    view.setPriceYearly(price);
                }
            }
        }

        view.setListener(new PremiumOptionsView.PurchaseListener() {
            @Override
            public void onPurchase(PremiumOptionsView.BillingPeriod period) {
                final RRProduct product;
                final String subscriptionType;
                // A period whose product was not in the list leaves its reference null, and that
                // null is what reaches launchPurchaseFlow.
                switch (period) {
                    case MONTHLY:
                        product = monthlyProduct.get();
                        subscriptionType = "monthly";
                        break;
                    case ANNUALLY:
                        product = annualProduct.get();
                        subscriptionType = "annual";
                        break;
                    default:
                        throw new IllegalArgumentException("Unexpected period: " + period);
                }

                // Set before the launch, so the closed event is still sent when the flow fails to
                // start.
                PremiumFragment.this.purchaseStarted = true;

                // Uses the activity read when the view was bound, not one read at tap time.
                final boolean success = PremiumFragment.this.billingManager.launchPurchaseFlow(activity, product);
                // Both analytics events are sent only when the flow reports that it launched.
                if (success) {
                    {
                        final Map<String, String> event = new HashMap<>();
                        event.put("purchase_screen", "fragment");
                        event.put("subscription_type", subscriptionType);
                        PremiumFragment.this.analytics.logEvent("purchase_started", event);
                    }

                    PremiumFragment.this.trackBuyTapped(product.getId());
                }
            }
        });
    }

    /**
     * Finds the product whose id matches the purchase's first product id. When several match, the
     * last one wins, and with no match both texts keep their layout values.
     */
    private void bindExpiration(@NonNull final View view, @NonNull final RRPurchase purchase, @NonNull final List<RRProduct> products) {
        final TextView expirationText = view.findViewById(ViewIds.J0);
        final TextView renewalText = view.findViewById(ViewIds.I0);

        RRProduct purchasedProduct = null;

        for (final RRProduct product : products) {
            if (purchase.getProductIds().get(0).equals(product.getId())) {
                purchasedProduct = product;
            }
        }

        if (purchasedProduct == null) return;

        final Date expiry = purchase.getExpirationDateFor(purchasedProduct);
        if (expiry != null) {
            // Formats as two-digit month, two-digit day and four-digit year in the default locale.
            // The auto-renewing flag chooses which of two format strings wraps it.
            final String date = new SimpleDateFormat("MM/dd/yyyy").format(expiry);
            expirationText.setText(purchase.isAutoRenewing() ? this.getString(StringIds.S, date) : this.getString(StringIds.R, date));
        }

        // Fills one format string with one of two words, chosen by whether the purchase renews.
        renewalText.setText(this.getString(StringIds.O, purchase.isAutoRenewing() ? this.getString(StringIds.d0) : this.getString(StringIds.c0)));
    }

    @NonNull
    private String buildSoundCode() {

        String soundCode = null;

        if (this.sound != null) {
            soundCode = this.sound.getSoundCode();
        }

        if (this.soundMix != null) {

            final ArrayList<RRTrackModel> tracks = this.soundMix.getTracks();

            if (!tracks.isEmpty()) {

                // Comma-separated list of the mix's sound codes
                soundCode = "";

                for (int i = 0; i < tracks.size(); i++) {
                    // Resolves the track against the repository. A track with no sound, or a sound
                    // with no code, adds nothing.
                    final RRSoundModel sound = RRTrackModel.soundOf(this.soundRepository, tracks.get(i));
                    if (sound == null || sound.getSoundCode() == null) continue;

                    soundCode += sound.getSoundCode();

                    // Add trailing comma IF this is not the last item
                    if (i != tracks.size() - 1) {
                        soundCode += ",";
                    }
                }

            }
        }

        // If failed to find any sound code
        if (soundCode == null) {
            soundCode = "none";
        }

        return soundCode;
    }

    /**
     * Records the tapped product id together with the current sound code and source.
     */
    private void trackBuyTapped(@NonNull final String sku) {
        final Map<String, Object> params = new HashMap<>();

        params.put("sound_code", this.buildSoundCode());
        params.put("source", this.source);
        params.put("sku", sku);

        this.analytics.trackEvent(AnalyticsEvent.SUBSCRIBE_POPUP_BUY_TAPPED, params);
    }

    private void trackClosed() {
        // Don't track if no dialog was triggered
        if (this.isSubscribed || this.purchaseStarted) {
            final Map<String, Object> params = new HashMap<>();

            params.put("sound_code", this.buildSoundCode());
            params.put("source", this.source);
            // Premium state is read when the sheet closes, so a purchase made during the session
            // is reported as true.
            params.put("purchased", this.billingManager.isPremium());
            // Lists the current purchases for analytics, or "none" when there are none.
            params.put("sku", RRPurchases.purchasesAsAnalyticsFriendlyString(this.billingManager, "none"));

            this.analytics.trackEvent(AnalyticsEvent.SUBSCRIBE_POPUP_CLOSED, params);
        }
    }

    private void trackShown() {
        // Don't track if no dialog was triggered
        if (this.isSubscribed) {
            final Map<String, Object> params = new HashMap<>();

            params.put("sound_code", this.buildSoundCode());
            params.put("source", this.source);

            this.analytics.trackEvent(AnalyticsEvent.SUBSCRIBE_POPUP_SHOWN, params);
        }
    }

    /**
     * Does nothing when no sound was given or resolved, or when the service is not bound yet.
     */
    private void startPreview() {
        if (this.sound == null) return;

        final RRSoundService service = this.soundServiceHolder.getService();
        if (service == null) return;

        // If sound(s) are already playing, mute them
        if (!service.getPlayingTracks().isEmpty()) {
            service.executeCommand(CommandType.MuteAllSounds, null);
        }

        // Play preview sound
        service.executeCommand(CommandType.PlayPreviewSound, this.sound);
    }

    /**
     * Sends stop even when no preview was started. It runs on cancel, dismiss and pause, so it can
     * run several times per session.
     */
    private void stopPreview() {
        final RRSoundService service = this.soundServiceHolder.getService();
        if (service == null) return;

        service.executeCommand(CommandType.StopPreviewSound, null);

        // If sound(s) were playing before preview started, unmute them
        if (!service.getPlayingTracks().isEmpty()) {
            service.executeCommand(CommandType.UnmuteAllSounds, null);
        }
    }

    /**
     * Redraws the sheet when purchases or store products change, since either can move it between
     * the error, purchase and manage states.
     */
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PremiumFragment.this.refreshContent();
        }
    };

    /**
     * Once a purchase is acknowledged, the sheet is closed through dismiss().
     */
    private final BroadcastReceiver acknowledgedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PremiumFragment.this.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = this.getContext();
        if (context != null) {
            final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);

            // Register only when a context exists. onDestroy applies the same guard.
            broadcaster.registerReceiver(this.purchaseReceiver, new IntentFilter("purchasesUpdated"));
            broadcaster.registerReceiver(this.acknowledgedReceiver, new IntentFilter("purchasesAcknowledged"));

            // The same receiver is registered for two actions. A single unregister in onDestroy removes
            // both registrations.
            broadcaster.registerReceiver(this.purchaseReceiver, new IntentFilter("storeUpdated"));
        }

        // These dependencies come from the application in onCreate, so they are available before onCreateView
        // reads experiments and billingManager.
        final RainRainApplication application = RainRainApplication.getInstance();
        this.billingManager = application.getPremiumManager();
        this.imageLoader = application.getSoundImageLoader();
        this.analytics = application.getAnalyticsManager();
        this.soundRepository = application.getSoundRepository();
        this.soundServiceHolder = application.getServiceProvider();
        this.experiments = application.getExperimentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated again on every call, unlike views that are kept. The three content views below
        // are rebuilt each time as well.
        this.rootView = inflater.inflate(LayoutIds.f, container, false);

        final RelativeLayout contentLayout = this.rootView.findViewById(ViewIds.p0);

        final TextView titleView = this.rootView.findViewById(ViewIds.H0);
        // Each text comes from the experiment config, with the string resource as the default
        // value.
        titleView.setText(this.experiments.getConfigValue("sub_new_title", getString(StringIds.V)));
        final TextView subtitleView = this.rootView.findViewById(ViewIds.q0);
        subtitleView.setText(this.experiments.getConfigValue("sub_new_subtitle_nosound", getString(StringIds.T)));
        final ImageView imageView = this.rootView.findViewById(ViewIds.A);
        final TextView bullet1 = this.rootView.findViewById(ViewIds.k0);
        final TextView bullet2 = this.rootView.findViewById(ViewIds.m0);
        final TextView bullet3 = this.rootView.findViewById(ViewIds.l0);
        final TextView bullet4 = this.rootView.findViewById(ViewIds.j0);
        // By default the four resource strings are joined with "/" and split back. A config value
        // with fewer than four parts leaves the layout's bullet texts, and any parts after the
        // fourth are ignored.
        final String bulletList = this.experiments.getConfigValue("sub_new_bullets", String.join("/", getString(StringIds.v), getString(StringIds.x), getString(StringIds.w), getString(StringIds.u)));
        if (bulletList != null) {
            String[] bullets = bulletList.split("/");

            if (bullets.length >= 4) {
                bullet1.setText(bullets[0]);
                bullet2.setText(bullets[1]);
                bullet3.setText(bullets[2]);
                bullet4.setText(bullets[3]);
            }
        }

        // Inflated with the container only for layout parameters. They are not attached until
        // refreshContent adds one.
        this.errorView = inflater.inflate(LayoutIds.j, contentLayout, false);
        this.manageView = inflater.inflate(LayoutIds.k, contentLayout, false);

        this.purchaseView = new PremiumOptionsView(this.rootView.getContext());
        this.purchaseView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.purchaseView.setTrialTitle(this.experiments.getConfigValue("sub_popup_cta", getString(StringIds.y)));
        this.purchaseView.setTrialDescriptionFormat(this.experiments.getConfigValue("sub_popup_cta_description", getString(StringIds.H)));

        final String promoMessage = experiments.getConfigValue("sub_popup_promo", null);
        if (promoMessage != null) {

            // split takes a regex, so the pipe is escaped. For "A|B" the monthly format is "A" and
            // the yearly format "B", and a value with no pipe leaves the yearly format empty.
            final String[] parts = promoMessage.split("\\|");

            final String left = parts.length >= 1 ? parts[0] : "";
            final String right = parts.length >= 2 ? parts[1] : "";

            this.purchaseView.setPriceMonthlyUpsellFormat(left);
            this.purchaseView.setPriceYearlyUpsellFormat(right);
        }

        final Bundle args = this.getArguments();
        if (args != null) {
            this.source = args.getString("source");

            this.sound = (RRSoundModel) args.getSerializable("sound");
            if (this.sound != null) {
                titleView.setText(this.sound.getName());
                subtitleView.setText(this.experiments.getConfigValue("sub_new_subtitle_withsound", getString(StringIds.Q)));

                this.imageLoader.loadSoundImage(this.sound, imageView);
            }

            this.soundMix = (RRSoundMixModel) args.getSerializable("sound_mix");
            if (this.soundMix != null) {

                // Set mix name as title OR first premium sound in mix, whichever is available
                final List<RRTrackModel> premiumTracks = RRSoundMixModel.premiumTracksFor(this.soundRepository, this.soundMix);

                String title = null;

                if (premiumTracks.size() > 0) {
                    final RRSoundModel sound = RRTrackModel.soundOf(this.soundRepository, premiumTracks.get(0));
                    if (sound != null) {
                        this.sound = sound;
                        title = this.sound.getName();
                    }
                }

                // Falls back to the mix name when there are no premium tracks or the first one
                // does not resolve to a sound.
                titleView.setText(title == null ? RRSoundMixModel.mixNameFor(this.soundRepository, this.soundMix) : title);

                subtitleView.setText(this.experiments.getConfigValue("sub_new_subtitle_withmix", getString(StringIds.P)));

                // Restrict max dimensions for image
                final int maxWidth;
                final int maxHeight;
                {
                    final Context context = this.rootView.getContext();
                    final Resources resources = context.getResources();

                    final int itemDimenPx = resources.getDimensionPixelSize(DimenIds.b);
                    final int screenWidthPx = resources.getDisplayMetrics().widthPixels;

                    // For example, 4 tracks at 200px each on a 1080px-wide screen gives min(1080,
                    // 800) = 800px.
                    maxWidth = Math.min(screenWidthPx, this.soundMix.getTracksSize() * itemDimenPx);
                    maxHeight = (int) dpToPx(context, 480);
                }

                // Draw only the premium tracks when the mix has any
                final Bitmap bmp;
                // With premium tracks only those are drawn. Otherwise the whole mix thumbnail is
                // used.
                if (premiumTracks.size() > 0) {
                    bmp = this.imageLoader.createMixBitmap(premiumTracks, maxWidth, maxHeight);
                } else {
                    bmp = this.imageLoader.createMixThumbnail(this.soundMix, maxWidth, maxHeight);
                }

                imageView.setImageBitmap(bmp);
            }
        }

        // Indicates dialog was triggered
        isSubscribed = !this.billingManager.isPremium();

        // Null when the fragment is not shown as a dialog, in which case no peek height, preview
        // or shown event is set up.
        final Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    final BottomSheetDialog d = (BottomSheetDialog) dialog;

                    final View bottomSheet = d.findViewById(ResourceIds.bottomSheet);
                    if (bottomSheet != null) {

                        // Uses the system display height, not this fragment's resources.
                        final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

                        final int peekHeightPx;
                        if (PremiumFragment.this.soundMix == null) {

                            final int desiredPct = 95;
                            // For example, a 2400px screen gives a peek height of 2280px.
                            peekHeightPx = (int) (screenHeight * (desiredPct / 100f));
                        } else {

                            // A mix uses the full screen height, leaving room for the mix image.
                            peekHeightPx = screenHeight;
                        }

                        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                        behavior.setPeekHeight(peekHeightPx);
                    }

                    // Preview and the shown event start only once the sheet is actually on screen.
                    PremiumFragment.this.startPreview();

                    PremiumFragment.this.trackShown();
                }
            });
        }

        this.rootView.findViewById(ViewIds.o0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through dismiss, so onDismiss stops the preview and records the closed
                // event.
                PremiumFragment.this.dismiss();
            }
        });

        // Read after the argument handling, so it holds the sound or mix title when one was given.
        this.title = titleView.getText();

        this.refreshContent();

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // A single unregister per receiver removes every action it was registered for.
        final Context context = this.getContext();
        if (context != null) {
            final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
            broadcaster.unregisterReceiver(this.purchaseReceiver);
            broadcaster.unregisterReceiver(this.acknowledgedReceiver);
        }

        super.onDestroy();
    }

    /**
     * Does nothing before onCreateView has run or after the fragment is detached. Each call swaps
     * the content to exactly one of the three views.
     */
    public void refreshContent() {
        if (this.rootView == null) return;

        final Context context = this.getContext();
        if (context == null) return;

        final RelativeLayout content = this.rootView.findViewById(ViewIds.p0);
        // The content views are reused, and a view that already has a parent cannot be added
        // again, so the container is cleared first.
        content.removeAllViews();

        final List<RRProduct> products = this.billingManager.getProducts();
        final List<RRPurchase> purchases = this.billingManager.getPurchases();

        // The error view is shown when products are missing or empty, or when purchases are null.
        // An empty purchase list still counts as loaded.
        if (products != null && !products.isEmpty() && purchases != null) {
            if (this.billingManager.isPremium()) {
                Log.e("PremiumFragment", "Populating manage view");

                this.bindManageView(this.manageView, purchases, products);
                content.addView(this.manageView);

                // Applied after the manage view is added, because it changes the shared header in
                // rootView.
                this.configureManageView(this.rootView);
            } else {
                Log.e("PremiumFragment", "Populating purchase view");

                this.bindPurchaseView(this.purchaseView, products);
                content.addView(this.purchaseView);

                // Undo configureManageView for a sheet that showed the error view before the store answered
                final View header = this.rootView.findViewById(ViewIds.n0);
                // Resets the header height that configureManageView fixed at 32dp.
                header.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                header.setVisibility(View.VISIBLE);
                ((TextView) this.rootView.findViewById(ViewIds.H0)).setText(this.title);
                this.rootView.findViewById(ViewIds.q0).setVisibility(View.VISIBLE);
                this.rootView.findViewById(ViewIds.r0).setVisibility(View.VISIBLE);
            }
        } else {
            Log.e("PremiumFragment", "Populating error view");

            this.showErrorText(this.errorView);
            content.addView(this.errorView);

            this.configureManageView(this.rootView);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancelling also leads to onDismiss, so the preview is stopped again there.
        super.onCancel(dialog);

        this.stopPreview();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The closed event is recorded after the preview stops, using the flags set during this
        // session.
        this.stopPreview();

        this.trackClosed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the preview when the screen goes to the background, even though the sheet itself
        // stays open.
        this.stopPreview();
    }
}
