/*
 * Runs the first-launch onboarding. A looping rain video plays behind a MotionLayout that steps
 * from a welcome screen, through questions, a how-it-works page and a premium offer, to an end
 * state that opens FullscreenActivity. Continue clicks move the layout forward through
 * nextOnboardingState, and OnboardingTransitionListener reacts to each transition's start and
 * completion: it fades views, sets texts, logs analytics and rebinds the click handler. Experiment
 * config values replace the texts and the default billing period, falling back to string
 * resources. Local broadcasts from the store refresh prices and the purchase listener, and a
 * finished purchase moves to the premium-continue state.
 */
package com.quatalio.rainrain.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import app.base.BaseActivity
import com.quatalio.rainrain.RainRainApplication
import com.quatalio.rainrain.analytics.AnalyticsEvent
import com.quatalio.rainrain.experiments.ExperimentConfigLoader
import com.quatalio.rainrain.models.RRProduct
import com.quatalio.rainrain.models.RRPurchases
import com.quatalio.rainrain.widgets.PremiumOptionsView
import kotlin.jvm.internal.Ref
import app.sounds.AnalyticsManager
import app.sounds.FirstLaunchCheck
import app.sounds.PremiumManager
import resources.LayoutIds
import resources.RawIds
import resources.StringIds
import resources.ViewIds
import app.util.TagViewFinder

/**
 * The lateinit fields are assigned in onCreate and then read by the nested listener classes
 * through the activity reference, so no listener or receiver may use them before onCreate has run.
 */
class OnboardingActivity : BaseActivity() {
    private lateinit var videoPlayer: ExoPlayer
    private lateinit var onboardingContainerView: MotionLayout
    private lateinit var premiumOptionsView: PremiumOptionsView
    private lateinit var experimentManager: ExperimentConfigLoader
    private lateinit var premiumManager: PremiumManager
    private lateinit var analyticsManager: AnalyticsManager
    
    // Map question text to question ID
    private val questionStrings by lazy {
        // Keys are the localized question texts and values are fixed ids, so the logged
        // question_id does not change with the device language. The map is lazy because getString
        // needs the activity's resources, which are not available while fields are initialized.
        mapOf(
            getString(StringIds.QUESTION_USE_RAIN) to "userainrain",
            getString(StringIds.QUESTION_FALL_ASLEEP) to "howlongtofallasleep",
            getString(StringIds.QUESTION_SLEEP_DURATION) to "sleepduration",
            getString(StringIds.QUESTION_WAKE_AT_NIGHT) to "wakeatnight",
            getString(StringIds.QUESTION_WAKING_UP) to "wakingup"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The managers come from the application object, so premium status, products and analytics
        // state are shared with the rest of the app.
        val application = RainRainApplication.instance
        premiumManager = application.premiumManager
        analyticsManager = application.analyticsManager
        experimentManager = application.experimentManager

        setContentView(LayoutIds.ONBOARDING)

        val videoView = findViewById<TextureView>(ViewIds.VIDEO)
        // The single raw video is looped by REPEAT_MODE_ALL and starts as soon as it is prepared;
        // the player is released in onDestroy.
        videoPlayer = ExoPlayer.Builder(this).build()
        videoPlayer.addMediaItem(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(RawIds.RAIN_VIDEO)))
        videoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL)
        videoPlayer.setPlayWhenReady(true)
        videoPlayer.setVideoTextureView(videoView)
        videoPlayer.prepare()
        videoPlayer.play()

        onboardingContainerView = findViewById(ViewIds.CONTAINER)

        val progressBar = onboardingContainerView.findViewById<SeekBar>(ViewIds.BAR)
        progressBar.progress = 0
        // Returning true consumes every touch, so the bar only shows progress and the user cannot
        // drag it.
        progressBar.setOnTouchListener { view, motionEvent -> ignoreTouchOnBar(view, motionEvent) }

        val seekProgressBar = onboardingContainerView.findViewById<SeekBar>(ViewIds.SEEK_BAR)
        seekProgressBar.progress = 0
        // Every touch is consumed here as well, which keeps this seek bar display-only.
        seekProgressBar.setOnTouchListener { view, motionEvent ->
            ignoreTouchOnSeekBar(
                view,
                motionEvent
            )
        }

        val continueButton = onboardingContainerView.findViewById<View>(ViewIds.CONTINUE_BUTTON)
        val optionTag = getString(StringIds.OPTION_TAG)
        // Giving focus to any tagged option view enables and brightens the continue button. Losing
        // focus does nothing here; the button is dimmed and disabled again at the start of the
        // next transition.
        TagViewFinder.findViewsWithTag(onboardingContainerView, optionTag).forEach {
            it.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                revealOnFocus(
                    continueButton,
                    view,
                    hasFocus
                )
            }
        }

        val backgroundView = findViewById<View>(ViewIds.BACKGROUND)

        // The listener keeps a reference to the activity so it can reach the managers, the premium
        // options view and questionStrings.
        this.onboardingContainerView.setTransitionListener(
            OnboardingTransitionListener(
                continueButton = continueButton,
                backgroundView = backgroundView,
                activity = this,
                videoView = videoView
            )
        )

        premiumOptionsView = onboardingContainerView.findViewById(ViewIds.PREMIUM_OPTIONS)
        // Each experiment key overrides the text when it is set, and the string resource is the
        // default.
        premiumOptionsView.trialTitle =
            experimentManager.getConfigValue("nux_howitworks_cta", getString(StringIds.TRIAL_TITLE))
        premiumOptionsView.trialDescriptionFormat = experimentManager.getConfigValue(
            "nux_premium_description",
            getString(StringIds.TRIAL_DESCRIPTION)
        )
        premiumOptionsView.trialDescriptionSubFormat = experimentManager.getConfigValue(
            "nux_premium_subdescription",
            getString(StringIds.TRIAL_DESCRIPTION_SUB)
        )

        val howItWorksContainer = onboardingContainerView.findViewById<MotionLayout>(ViewIds.HOW_IT_WORKS)
        val headlineTextView = howItWorksContainer.findViewById<TextView>(ViewIds.HEADLINE)
        headlineTextView.text = experimentManager.getConfigValue("nux_howitworks_headline", getString(StringIds.HEADLINE))
        // The default follows the format "title|detail/" repeated three times, so "A|a/B|b/C|c/"
        // splits into four parts, the last one empty. The size check still passes, and only the
        // first three parts are used.
        val bulletsConfig = experimentManager.getConfigValue(
            "nux_howitworks_bullets",
            "${getString(StringIds.BULLET_1_TITLE)}|${getString(StringIds.BULLET_1_DETAIL)}/${getString(StringIds.BULLET_2_TITLE)}|${getString(StringIds.BULLET_2_DETAIL)}/${getString(StringIds.BULLET_3_TITLE)}|${getString(StringIds.BULLET_3_DETAIL)}/"
        )
        // When fewer than three segments arrive, every bullet keeps its layout text. A segment
        // without "|" sets only the title and leaves the description as it is.
        bulletsConfig?.split("/")?.takeIf { it.size >= 3 }?.let { bullets ->
            listOf(
                ViewIds.BULLET_TITLE_1 to ViewIds.BULLET_DESCRIPTION_1,
                ViewIds.BULLET_TITLE_2 to ViewIds.BULLET_DESCRIPTION_2,
                ViewIds.BULLET_TITLE_3 to ViewIds.BULLET_DESCRIPTION_3
            ).forEachIndexed { index, (titleId, descId) ->
                val parts = bullets[index].split("|")
                howItWorksContainer.findViewById<TextView>(titleId).text = parts[0].trim()
                parts.getOrNull(1)?.let {
                    howItWorksContainer.findViewById<TextView>(descId).text = it.trim()
                }
            }
        }
        // Only the start of a transition toward STATE_OPTIONS_SHOWN matters here: it unhides the
        // premium options. Nothing in this listener hides them again.
        howItWorksContainer.setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionTrigger(motionLayout: MotionLayout?, i: Int, b: Boolean, v: Float) {}
            override fun onTransitionCompleted(motionLayout: MotionLayout?, i: Int) {}
            override fun onTransitionChange(motionLayout: MotionLayout?, i: Int, i1: Int, v: Float) {}

            override fun onTransitionStarted(motionLayout: MotionLayout, startId: Int, endId: Int) {
                if (endId == ViewIds.STATE_OPTIONS_SHOWN) {
                    // now we show the options
                    premiumOptionsView.optionsHidden = false
                }
            }
        })

        // start listening to premium changes
        LocalBroadcastManager.getInstance(this).apply {
            // The receivers are registered before premiumManager.connect, so broadcasts sent after
            // the connection reaches the store are received. storeUpdated refreshes prices, and
            // the other two actions check for premium.
            registerReceiver(storeUpdatedReceiver, IntentFilter("storeUpdated"))
            registerReceiver(purchaseFinishedReceiver, IntentFilter().apply {
                addAction("purchaseFinished")
                addAction("purchasesUpdated")
            })
        }

        premiumManager.connect(this)
    }

    override fun onDestroy() {
        // The player is released before super.onDestroy, and both receivers are unregistered to
        // match the registrations made in onCreate.
        videoPlayer.release()

        // stop listening to premium changes
        LocalBroadcastManager.getInstance(this).apply {
            unregisterReceiver(storeUpdatedReceiver)
            unregisterReceiver(purchaseFinishedReceiver)
        }

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // This fires on every resume, so coming back to the activity logs the event again.
        analyticsManager.trackNamedEvent("first_welcome_screen_shown")
    }

    /**
     * Drives the per-state look and the analytics of the outer container. Each completed
     * transition installs a new continue click handler bound to the question visible at that
     * state.
     */
    private class OnboardingTransitionListener(
        private val continueButton: View,
        private val backgroundView: View,
        private val activity: OnboardingActivity,
        private val videoView: TextureView
    ) : MotionLayout.TransitionListener {

        override fun onTransitionChange(p0: MotionLayout?, p1: Int, p2: Int, p3: Float) {}

        override fun onTransitionStarted(motionLayout: MotionLayout, start: Int, end: Int) {
            // The button is fully visible and enabled only when the transition ends at welcome or
            // premium-continue. Every other state starts dim and disabled until revealOnFocus
            // enables it. The title shows only on welcome, the subtitle shows everywhere else, and
            // the background dims to 0.75 on welcome.
            continueButton.animate().alpha(if (end == ViewIds.STATE_WELCOME || end == ViewIds.STATE_PREMIUM_CONTINUE) 1f else 0.5f)
                .start()
            continueButton.isEnabled = end == ViewIds.STATE_WELCOME || end == ViewIds.STATE_PREMIUM_CONTINUE
            motionLayout.findViewById<TextView>(ViewIds.TITLE_TEXT)
                .animate().alpha(if (end == ViewIds.STATE_WELCOME) 1f else 0f)
                .start()
            motionLayout.findViewById<TextView>(ViewIds.SUBTITLE_TEXT)
                .animate().alpha(if (end == ViewIds.STATE_WELCOME) 0f else 1f)
                .start()
            backgroundView
                .animate().alpha(if (end == ViewIds.STATE_WELCOME) 0.75f else 1f)
                .start()
            if (end == ViewIds.STATE_PREMIUM) {
                // Only "yearly" selects annual billing; "monthly", the missing-key default and any
                // other value all select monthly.
                val experimentalDefaultPeriod = activity.experimentManager.getConfigValue("nux_howitworks_durationdefault", "monthly")
                activity.premiumOptionsView.selectedPeriod = (
                    if (experimentalDefaultPeriod == "yearly") PremiumOptionsView.BillingPeriod.ANNUALLY
                    else if (experimentalDefaultPeriod == "monthly") PremiumOptionsView.BillingPeriod.MONTHLY
                    else PremiumOptionsView.BillingPeriod.MONTHLY
                )
            }
            if (end == ViewIds.STATE_PREMIUM_CONTINUE) {
                val subtitle = motionLayout.findViewById<TextView>(ViewIds.SUBTITLE_TEXT)
                // The subtitle wording depends on premium status at the moment the transition
                // starts.
                subtitle.text = if (activity.premiumManager.isPremium())
                    activity.getString(StringIds.BUTTON_CONTINUE_PREMIUM)
                else
                    activity.getString(StringIds.BUTTON_CONTINUE_TRIAL)
            }
            if (end == ViewIds.STATE_END) {
                // The video fades out as the end state approaches, and completing that state
                // launches the next activity.
                videoView
                    .animate().alpha(0f)
                    .start()
            }
        }

        override fun onTransitionTrigger(p0: MotionLayout?, p1: Int, p2: Boolean, p3: Float) {}

        override fun onTransitionCompleted(motionLayout: MotionLayout, newState: Int) {
            if (newState == ViewIds.STATE_PREMIUM) {
                val optionsView = activity.premiumOptionsView
                // On reaching the premium state the monthly option waits 2000 ms. The start action
                // then makes it visible at alpha 0, and it fades to full opacity over 500 ms, so
                // it is fully shown 2.5 s after the screen settles.
                optionsView.requestLayout()

                // Animate the monthly option to appear after a delay
                val monthlyOption = motionLayout.findViewById<View>(ViewIds.MONTHLY_OPTION)
                monthlyOption
                    .animate()
                    .alpha(1f)
                    .withStartAction { revealView(monthlyOption) }
                    .setDuration(500)
                    .setStartDelay(2000)
                    .start()
            }
            // A new holder is created on each completion and captured by the click listener below,
            // so an answer is reported against the question shown in that state. If no visible
            // tagged question has a known text, the element stays null and no answer is logged.
            val questionIdHolder = Ref.ObjectRef<String?>()

            TagViewFinder
                .findViewsWithTag(motionLayout, activity.getString(StringIds.QUESTION_TAG))
                .firstOrNull { it.visibility == View.VISIBLE }
                ?.let { it as? TextView }
                ?.let { textView ->
                    questionIdHolder.element = activity.questionStrings[textView.text]
                    if (!questionIdHolder.element.isNullOrBlank()) {
                        // Each question view is reported twice: once by name through logEvent and
                        // once as an AnalyticsEvent through trackEvent.
                        activity.analyticsManager.logEvent(
                            "nux_question_shown",
                            mapOf("question_id" to questionIdHolder.element)
                        )
                        activity.analyticsManager.trackEvent(
                            AnalyticsEvent.NUX_QUESTION_SHOWN,
                            mapOf("question_id" to questionIdHolder.element)
                        )
                    }
                }

            // The click handler is replaced on every completed transition so that it always
            // carries the current holder.
            continueButton.setOnClickListener { view -> onQuestionClicked(motionLayout, activity, questionIdHolder, view) }
            if (newState == ViewIds.STATE_PREMIUM) {
                activity.analyticsManager.trackPlainEvent(AnalyticsEvent.NUX_PREMIUM_SHOWN)
            }
            if (newState == ViewIds.STATE_PREMIUM_CONTINUE) {
                // The continue tap is logged with purchase status and SKU text, using "none" when
                // nothing was bought. The second event sends the same status as a string.
                activity.analyticsManager.trackEvent(
                    AnalyticsEvent.NUX_PREMIUM_CONTINUE_TAPPED,
                    mapOf(
                        "purchased" to activity.premiumManager.isPremium(),
                        "sku" to RRPurchases.purchasesAsAnalyticsFriendlyString(activity.premiumManager, "none")
                    )
                )
                activity.analyticsManager.logEvent(
                    "first_welcome_screen_continued_tapped",
                    mapOf<String, Any>("purchased" to activity.premiumManager.isPremium().toString())
                )
            }
            if (newState == ViewIds.STATE_END) {
                // The true flag asks FullscreenActivity to start with sound. Finishing here keeps
                // back navigation from returning to onboarding.
                FullscreenActivity.launchWithSound(activity, true)
                activity.finish()
            }
        }

        private fun onQuestionClicked(
            motionLayout: MotionLayout,
            activity: OnboardingActivity,
            questionIdHolder: Ref.ObjectRef<String?>,
            view: View
        ) {
            // The layout advances first, and the answer is read afterwards from whichever tagged
            // option view holds focus. An option that is not focused or has blank text logs
            // nothing.
            motionLayout.transitionToState(activity.nextOnboardingState(motionLayout))

            // Only track analytics if we have a valid question ID
            questionIdHolder.element?.let { questionId ->
                // Try to get the selected answer text
                val answerText = TagViewFinder
                    .findViewsWithTag(motionLayout, activity.getString(StringIds.OPTION_TAG))
                    .firstOrNull { it.hasFocus() && it is TextView }
                    ?.let { it as? TextView }
                    ?.text?.toString()

                // If we found the answer text, track the event
                if (!answerText.isNullOrBlank()) {
                    activity.analyticsManager.logEvent(
                        "nux_question_answered",
                        mapOf(
                            "question_id" to questionId,
                            "answer" to answerText
                        )
                    )
                    activity.analyticsManager.trackEvent(
                        AnalyticsEvent.NUX_QUESTION_ANSWERED,
                        mapOf(
                            "question_id" to questionId,
                            "answer" to answerText
                        )
                    )
                }
            }
        }

        private fun revealView(it: View) {
            // The view is made visible at alpha 0 so that the fade that follows starts from fully
            // transparent.
            it.visibility = View.VISIBLE
            it.alpha = 0f
        }
    }

    /**
     * The holders are filled by updatePrices. If the chosen period has no product, or
     * launchPurchaseFlow returns false, nothing is logged. The logged type is "annual", while the
     * config value uses "yearly".
     */
    private class OnboardingPremiumListener(
        private val monthlyHolder: Ref.ObjectRef<RRProduct?>,
        private val annualHolder: Ref.ObjectRef<RRProduct?>,
        private val activity: OnboardingActivity
    ) : PremiumOptionsView.PurchaseListener {
        override fun onPurchase(period: PremiumOptionsView.BillingPeriod) {
            var product: RRProduct? = null
            var subscriptionType: String? = null
            // Any period other than monthly or annual leaves the product null, so the call does
            // nothing.
            when (period) {
                PremiumOptionsView.BillingPeriod.MONTHLY -> {
                    product = monthlyHolder.element
                    subscriptionType = "monthly"
                }

                PremiumOptionsView.BillingPeriod.ANNUALLY -> {
                    product = annualHolder.element
                    subscriptionType = "annual"
                }

                else -> {}
            }
            if (product != null && activity.premiumManager.launchPurchaseFlow(
                    activity,
                    product
                )
            ) {
                activity.analyticsManager.logEvent(
                    "purchase_started",
                    mapOf(
                        "purchase_screen" to "onboarding",
                        "subscription_type" to subscriptionType
                    )
                )
            }
        }
    }

    // Helper method to determine the next state in the onboarding flow
    private fun nextOnboardingState(motionLayout: MotionLayout): Int {
        // The flow is one fixed chain ending at STATE_END. A state not listed here, including
        // STATE_END itself, maps to itself, so a click there keeps the layout where it is.
        return when (motionLayout.currentState) {
            ViewIds.STATE_START -> ViewIds.STATE_WELCOME
            ViewIds.STATE_WELCOME -> ViewIds.STATE_QUESTION_1
            ViewIds.STATE_QUESTION_1 -> ViewIds.STATE_QUESTION_2
            ViewIds.STATE_QUESTION_2 -> ViewIds.STATE_QUESTION_3
            ViewIds.STATE_QUESTION_3 -> ViewIds.STATE_QUESTION_4
            ViewIds.STATE_QUESTION_4 -> ViewIds.STATE_QUESTION_5
            ViewIds.STATE_QUESTION_5 -> ViewIds.STATE_QUESTION_6
            ViewIds.STATE_QUESTION_6 -> ViewIds.STATE_HOW_IT_WORKS
            ViewIds.STATE_HOW_IT_WORKS -> ViewIds.STATE_PREMIUM
            ViewIds.STATE_PREMIUM -> ViewIds.STATE_PREMIUM_CONTINUE
            ViewIds.STATE_PREMIUM_CONTINUE -> ViewIds.STATE_END
            else -> motionLayout.currentState
        }
    }

    private fun ignoreTouchOnBar(view: View, event: MotionEvent): Boolean {
        return true
    }

    private fun ignoreTouchOnSeekBar(view: View, event: MotionEvent): Boolean {
        return true
    }

    /**
     * The first parameter is the continue button. Only gaining focus has an effect, and the
     * focused view itself is not used.
     */
    private fun revealOnFocus(view: View, focusee: View, hasFocus: Boolean) {
        if (hasFocus) {
            view.animate().alpha(1f).start()
            view.isEnabled = true
        }
    }

    /**
     * This field is initialized when the activity is constructed, so it already exists when
     * onCreate registers it.
     */
    private val storeUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updatePrices()
        }
    }

    /**
     * Scans the store products by known id. If an id appears more than once, the last match wins.
     * A null formatted price leaves the previously displayed price unchanged. The purchase
     * listener is rebuilt with new holders each time, so a purchase uses the latest product list,
     * and a period with no matching product stays null.
     */
    private fun updatePrices() {
        val products = premiumManager.products
        val monthlyHolder = Ref.ObjectRef<RRProduct?>()
        val annualHolder = Ref.ObjectRef<RRProduct?>()
        products.forEach {
            val id = it.id
            val price = it.formattedPrice
            if (id == RRProduct.KnownId.MONTHLY.id) {
                monthlyHolder.element = it
                if (price != null) premiumOptionsView.priceMonthly = price
            } else if (id == RRProduct.KnownId.ANNUALLY.id) {
                annualHolder.element = it
                if (price != null) premiumOptionsView.priceYearly = price
            }
        }
        premiumOptionsView.listener = OnboardingPremiumListener(monthlyHolder, annualHolder, this)
    }

    private val purchaseFinishedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            advanceIfPremium()
        }
    }

    /**
     * Nothing happens unless the user is premium. Otherwise the move to premium-continue is posted
     * to the main looper one second later.
     */
    private fun advanceIfPremium() {
        if (!premiumManager.isPremium()) return
        Handler(mainLooper).postDelayed({ goToPremiumStep() }, 1000)
    }

    private fun goToPremiumStep() {
        onboardingContainerView.transitionToState(ViewIds.STATE_PREMIUM_CONTINUE)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back works only on the welcome state and is ignored on every other state, so the user
        // cannot leave partway through the flow.
        if (onboardingContainerView.getCurrentState() != ViewIds.STATE_WELCOME) return
        super.onBackPressed()
    }

    companion object OnboardingLauncher {
        /**
         * Written as a Context extension so any screen can call it on itself. The prefs file name
         * and key must match the ones written by startOnboarding.
         */
        @JvmStatic
        fun Context.shouldShowOnboarding(): Boolean {
            // Onboarding is offered only when no rating is saved yet (a fresh install) and
            // onboarding has never been started. The started flag is never cleared here, so it
            // shows at most once per install's preferences.
            val ratingSaved = with(FirstLaunchCheck) { hasSavedRating() }
            val onboardingStarted = getSharedPreferences("com.quatalio.rainrain.onboarding.prefs", Context.MODE_PRIVATE)
                .getBoolean("onboarding_started", false)
            return !ratingSaved && !onboardingStarted
        }

        @JvmStatic
        fun Context.startOnboarding() {
            Intent(this, OnboardingActivity::class.java).apply {
                // REORDER_TO_FRONT brings an existing OnboardingActivity forward instead of
                // stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(this)
            }
            // The started flag is written asynchronously with apply after the launch, and from
            // then on shouldShowOnboarding returns false.
            getSharedPreferences("com.quatalio.rainrain.onboarding.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarding_started", true).apply()
        }
    }
}
