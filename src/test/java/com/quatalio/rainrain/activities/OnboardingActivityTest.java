/*
 * Robolectric tests that walk the onboarding screens end to end. LaunchActivity is run to see
 * which screen it starts. OnboardingActivity's MotionLayout container is then stepped through its
 * states by clicks and finger taps, while frames are drawn on an offscreen canvas so that
 * transitions move on. A listener added in open records each completed state in the shared
 * completed list, which settleOn waits on and then clears, so open must run before any settle or
 * tap. Analytics are checked by reading log lines tagged "Analytics". Further tests cover a
 * returning install, a purchase the billing client reports, and back presses.
 */
package com.quatalio.rainrain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.motion.widget.TransitionAdapter;

import com.android.billingclient.api.BillingClient;
import com.quatalio.rainrain.R;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.models.RatingResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.constraintlayout.motion") // MotionLayout's moves then follow the test's clock
public class OnboardingActivityTest {

    /**
     * JUnit makes a new instance for each test, so these fields, and above all the completed list,
     * start fresh in every test.
     */
    private final RainRainApplication app = (RainRainApplication) RuntimeEnvironment.getApplication();
    /**
     * Each frame() draws the whole window into this bitmap, so the views are drawn as they would
     * be on a screen and transitions that step while drawing move on.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    /**
     * States passed to onTransitionCompleted on the container, in the order they arrive; settleOn
     * empties it after each match.
     */
    private final List<Integer> completed = new ArrayList<>();
    private OnboardingActivity activity;

    /** Starts the app as the launcher does; returns the screen it opened. */
    private Intent launch() {
        // LaunchActivity must finish straight after setup, once it has started its next screen;
        // getNextStartedActivity takes that intent off the shadow's queue, so each launch()
        // returns the screen from its own launch.
        assertTrue(Robolectric.buildActivity(LaunchActivity.class).setup().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private void open(Intent intent) {
        // Replaces activity, so a second open in one test adds a new listener to the new
        // container, and both feed the same completed list.
        activity = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        ((MotionLayout) view(R.id.CONTAINER)).addTransitionListener(new TransitionAdapter() {
            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int state) {
                completed.add(state);
            }
        });
    }

    /** Draws frames, as the screen would, until the steps settle on state. */
    private void settleOn(int state) {
        // Only the last completed state counts, so a chain of moves that passes through other
        // states keeps waiting until it ends on state; clearing afterwards stops a later settle
        // from matching an old entry.
        drawUntil(state, () -> !completed.isEmpty() && completed.get(completed.size() - 1) == state);
        completed.clear();
    }

    /** Draws frames, as the screen would, until state is reached. */
    private void drawUntil(int state, BooleanSupplier reached) {
        for (int frame = 0; !reached.getAsBoolean(); frame++) {
            // 300 frames of 16 ms is 4.8 seconds of looper time; the failure message names the
            // state's resource entry.
            assertTrue("never reached " + activity.getResources().getResourceEntryName(state), frame < 300);
            frame();
        }
    }

    private void frame() {
        // 16 ms per frame is roughly 60 frames a second; posted work and animations run before the
        // draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        activity.getWindow().getDecorView().draw(canvas);
    }

    /** A finger's tap on the view, then the frames the screen draws. */
    private void tap(View view) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at the view's centre, with time 0 and no meta state, go straight to
            // the view's touch handling, unlike performClick; choose and the plan focus rule
            // depend on this.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        // 30 frames, about 480 ms, give any transition started by the tap time to play.
        for (int frame = 0; frame < 30; frame++) {
            frame();
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, so rectangles of views in different parents can be compared with
        // contains.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tapContinue(int next) {
        // performClick fires even on a disabled view, so the check keeps the test from pressing a
        // button a user could not.
        assertTrue(view(R.id.CONTINUE_BUTTON).isEnabled());
        view(R.id.CONTINUE_BUTTON).performClick();
        settleOn(next);
    }

    /** Continue stays off until an answer is chosen by a finger's tap. */
    private void choose(View option) {
        assertFalse(view(R.id.CONTINUE_BUTTON).isEnabled());
        tap(option);
        assertTrue(view(R.id.CONTINUE_BUTTON).isEnabled());
    }

    private static List<String> analytics(String event) {
        // Messages read "event <name> <params>"; the trailing space in the filter keeps an event
        // from matching another whose name begins with it.
        return ShadowLog.getLogsForTag("Analytics").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("event " + event + " ")).collect(Collectors.toList());
    }

    private void assertOpensMainScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("play_default_sound_on_start", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFreshInstallOpensOnboardingOnceThenTheMainScreen() {
        // The second launch, with onboarding never walked, already goes to the main screen.
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(FullscreenActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void anInstallThatHasSavedARatingGoesStraightToTheMainScreen() {
        // Any saved rating, even LATER, is enough to skip onboarding.
        app.getRatingManager().recordRating(RatingResponse.LATER);
        assertEquals(FullscreenActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-hdpi") // a phone's screen, tall enough for the whole offer
    public void walksWelcomeQuestionsHowItWorksAndTheOfferToTheMainScreen() {
        // Uses the intent launch() returned, so onboarding gets whatever extras LaunchActivity put
        // in it.
        open(launch());
        settleOn(R.id.STATE_WELCOME);
        tapContinue(R.id.STATE_QUESTION_1);
        int[] answers = {R.id.answers_1, R.id.answers_2, R.id.answers_3, R.id.answers_4, R.id.answers_5, R.id.answers_6};
        int[] next = {R.id.STATE_QUESTION_2, R.id.STATE_QUESTION_3, R.id.STATE_QUESTION_4, R.id.STATE_QUESTION_5,
                R.id.STATE_QUESTION_6, R.id.STATE_HOW_IT_WORKS};
        String[] questions = {"userainrain", "howlongtofallasleep", "sleepduration", "wakeatnight", "wakingup"};
        for (int i = 0; i < answers.length; i++) {
            // i % 3 picks children 0, 1, 2, 0, 1, 2, so each position is tried; for example the
            // fifth question (i = 4) takes the second answer.
            TextView answer = (TextView) ((ViewGroup) view(answers[i])).getChildAt(i % 3);
            choose(answer);
            tapContinue(next[i]);
            // Only the first five questions log analytics, each with its id from questions.
            if (i < questions.length) {
                assertTrue(analytics("nux_question_shown").contains("event nux_question_shown {question_id=" + questions[i] + "}"));
                assertTrue(analytics("nux_question_answered").contains("event nux_question_answered {question_id="
                        + questions[i] + ", answer=" + answer.getText() + "}"));
            }
        }
        // the sixth question has no analytics id
        assertEquals(5, analytics("nux_question_answered").size());
        assertEquals(activity.getString(R.string.BULLET_2_TITLE), text(R.id.BULLET_TITLE_2));

        // The panel itself serves as the answer that enables Continue on this step.
        choose(view(R.id.HOW_IT_WORKS));
        tapContinue(R.id.STATE_PREMIUM);
        assertEquals(View.VISIBLE, view(R.id.options_container).getVisibility());
        assertTrue(view(R.id.options_container).getWidth() > 0 && view(R.id.options_container).getHeight() > 0);
        assertEquals("$4.99 per month", text(R.id.monthly_price));
        assertEquals("$29.99 per year", text(R.id.yearly_price));
        // The monthly plan is selected when the offer opens.
        assertTrue(view(R.id.monthly_option).isSelected());
        // MONTHLY_OPTION starts invisible and, as checked after three seconds of idling below,
        // shows up later.
        assertEquals(View.INVISIBLE, view(R.id.MONTHLY_OPTION).getVisibility());
        // the how-it-works panel makes room for the plans in a move of its own, which ends after the steps' one;
        // the box is laid out again in the frame after
        MotionLayout panel = (MotionLayout) view(R.id.HOW_IT_WORKS);
        // The listener sits only on the container, so the panel's own move is awaited through its
        // current state.
        drawUntil(R.id.STATE_OPTIONS_SHOWN, () -> panel.getCurrentState() == R.id.STATE_OPTIONS_SHOWN);
        frame();
        assertTrue(view(R.id.purchase_button).getHeight() > 0);
        // The purchase button lies wholly inside PREMIUM_OPTIONS on screen, not cut off by the
        // phone-sized window.
        assertTrue(onScreen(view(R.id.PREMIUM_OPTIONS)).contains(onScreen(view(R.id.purchase_button))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, view(R.id.MONTHLY_OPTION).getVisibility());

        // buying goes to the store, which answers unpaid: the offer stays
        view(R.id.purchase_button).performClick();
        // Two seconds let the store's reply come back; it leaves the user unpaid and the container
        // still on STATE_PREMIUM.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("event purchase_started {purchase_screen=onboarding, subscription_type=monthly}"),
                analytics("purchase_started"));
        assertFalse(app.getPremiumManager().isPremium());
        assertEquals(R.id.STATE_PREMIUM, ((MotionLayout) view(R.id.CONTAINER)).getCurrentState());

        // the first tap on a plan gives it focus, the next selects it
        choose(view(R.id.yearly_option));
        // choose above gave the plan focus and showed that Continue turned off again after the
        // purchase attempt; this second tap selects yearly and deselects monthly.
        tap(view(R.id.yearly_option));
        assertTrue(view(R.id.yearly_option).isSelected());
        assertFalse(view(R.id.monthly_option).isSelected());
        tapContinue(R.id.STATE_PREMIUM_CONTINUE);
        // With no purchase the subtitle offers the trial.
        assertEquals(activity.getString(R.string.BUTTON_CONTINUE_TRIAL), text(R.id.SUBTITLE_TEXT));
        assertEquals(List.of("event first_welcome_screen_continued_tapped {purchased=false}"),
                analytics("first_welcome_screen_continued_tapped"));
        tapContinue(R.id.STATE_END);
        assertOpensMainScreen();
    }

    @Test
    public void aPurchaseTheStoreReportsMovesOnToContinueAsPremium() {
        // With an annual purchase on record, onboarding opens directly on STATE_PREMIUM_CONTINUE,
        // with no welcome or questions.
        BillingClient.setPurchasesForTest(app, "rainrainpremiumannual");
        open(new Intent(app, OnboardingActivity.class));
        settleOn(R.id.STATE_PREMIUM_CONTINUE);
        assertEquals(activity.getString(R.string.BUTTON_CONTINUE_PREMIUM), text(R.id.SUBTITLE_TEXT));
        tapContinue(R.id.STATE_END);
        assertOpensMainScreen();
    }

    @Test
    public void backLeavesOnlyFromTheWelcomeStep() {
        open(new Intent(app, OnboardingActivity.class));
        settleOn(R.id.STATE_WELCOME);
        tapContinue(R.id.STATE_QUESTION_1);
        // Back on a question step neither finishes the screen nor moves the steps back.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(R.id.STATE_QUESTION_1, ((MotionLayout) view(R.id.CONTAINER)).getCurrentState());

        // A fresh screen is opened, since the first one still sits on the first question.
        open(new Intent(app, OnboardingActivity.class));
        settleOn(R.id.STATE_WELCOME);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
