/*
 * Checks when the rating manager asks for a review, by counting application starts through
 * onCreate and timing listening sessions on the shadowed system clock, and how a stored answer,
 * valid or malformed, changes that.
 */
package app.sounds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.models.RatingResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RatingRuleTest {

    /**
     * One listening session of the given length: playback starts, the clock moves on by that many
     * minutes, and playback pauses.
     */
    private static FirstLaunchCheck session(RainRainApplication app, int minutes) {
        FirstLaunchCheck rating = app.getRatingManager();
        rating.onPlaybackStarted();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        rating.onPlaybackPaused();
        return rating;
    }

    @Test
    public void reviewIsDueAfterTwoStartsAndFiveMinutesUntilAnswered() {
        RainRainApplication app = (RainRainApplication) RuntimeEnvironment.getApplication();
        assertFalse("first start", session(app, 5).shouldRequestReview());
        app.onCreate();
        assertFalse("second start", session(app, 5).shouldRequestReview());
        app.onCreate();
        // On the third counted start a four-minute session is not enough, but the next five-minute
        // session makes the review due.
        assertFalse("four minutes", session(app, 4).shouldRequestReview());
        FirstLaunchCheck rating = session(app, 5);
        assertTrue(rating.shouldRequestReview());

        // Any answer, even LATER, stops the requests; it is stored as JSON under RATING_RESPONSE
        // and is still in force after a restart.
        rating.recordRating(RatingResponse.LATER);
        assertFalse(rating.shouldRequestReview());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getString("RATING_RESPONSE", "").contains("\"response\":\"LATER\""));
        app.onCreate();
        assertFalse("answer kept across starts", session(app, 5).shouldRequestReview());

        // A value that is not valid JSON is removed on the next start, so the review becomes due
        // again.
        prefs.edit().putString("RATING_RESPONSE", "{not json").commit();
        app.onCreate();
        assertTrue("a malformed answer is dropped", session(app, 5).shouldRequestReview());
        assertFalse(prefs.contains("RATING_RESPONSE"));
    }
}
