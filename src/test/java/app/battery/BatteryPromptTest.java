/*
 * Checks when the battery-optimization prompt is due, and that it shows, logs and can be turned
 * off for good, in a plain FragmentActivity under Robolectric. Whether the prompt is due is read
 * by shouldShowPrompt from an app-open counter and a stored show count, which the tests write
 * straight into the app's shared preferences. A static shown-this-process flag is cleared by
 * reflection before each test.
 */
package app.battery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.quatalio.rainrain.RainRainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import app.res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class BatteryPromptTest {

    private final RainRainApplication app = (RainRainApplication) RuntimeEnvironment.getApplication();

    /** The prompt shows at most once a process: a new process starts with the flag cleared. */
    @Before
    public void newProcess() throws Exception {
        // The flag is static, which is why setBoolean takes null as its target.
        Field shown = BatteryOptimizationFragment.class.getDeclaredField("dialogShown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
    }

    private void setAppOpens(long count) {
        // commit writes synchronously, so the count is in place before shouldShowPrompt reads it.
        app.getSharedPreferences("com.example.soundapp.counters", Context.MODE_PRIVATE).edit().putLong("app_open", count).commit();
    }

    @Test
    public void promptShowsWhenDueAndNotAfterDoNotShowAgain() throws Exception {
        setAppOpens(3);
        assertTrue(BatteryOptimizationFragment.shouldShowPrompt(app));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BatteryOptimizationFragment.showDialog(activity, "timer");
        // Idling the main looper runs the fragment transaction and dialog setup that showDialog
        // posted, before the sheet is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        BatteryOptimizationFragment sheet = (BatteryOptimizationFragment)
                activity.getSupportFragmentManager().findFragmentByTag(BatteryOptimizationFragment.TAG);
        assertTrue(sheet.getDialog().isShowing());
        // The logged event carries the source string given to showDialog.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("track BATTERY_POPUP_SHOWN {source=timer}")));

        sheet.getDialog().findViewById(ViewIds.doNotShowButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(BatteryOptimizationFragment.TAG));
        // Only the per-process flag is reset here, so a false result at 6 opens shows that the
        // do-not-show choice outlives that flag.
        newProcess();
        setAppOpens(6);
        assertFalse(BatteryOptimizationFragment.shouldShowPrompt(app));
    }

    @Test
    public void promptIsDueEveryThirdOpenUpToFiveShows() {
        // 4 opens is not due while 6 is; with the stored show count set to 5, the same 6 opens is
        // no longer due.
        setAppOpens(4);
        assertFalse(BatteryOptimizationFragment.shouldShowPrompt(app));
        setAppOpens(6);
        assertTrue(BatteryOptimizationFragment.shouldShowPrompt(app));
        app.getSharedPreferences("com.example.rainrain.battery", Context.MODE_PRIVATE).edit()
                .putInt("battery_optimization_dialog_show_count", 5).commit();
        assertFalse(BatteryOptimizationFragment.shouldShowPrompt(app));
    }
}
