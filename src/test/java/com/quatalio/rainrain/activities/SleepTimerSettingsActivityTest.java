/*
 * Robolectric tests for the sleep timer settings screen and its bedtime reminders. The
 * application's own SleepTimer and SettingsStore are driven through the screen's list, switches
 * and buttons, then checked together with what the shadows show of scheduled alarms, posted
 * notifications, permission requests and dialogs. The main looper is idled after actions so that
 * posted work runs. Expected end times come from the real clock read around each click, and one
 * test checks the weekday list against its stored bitmask.
 */
package com.quatalio.rainrain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.SleepTimer;
import app.res.StringIds;
import app.res.ViewIds;
import app.sounds.SettingsStore;

import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.utils.RRBedtimeReminderReceiver;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerSettingsActivityTest {

    private final RainRainApplication app = (RainRainApplication) RuntimeEnvironment.getApplication();
    /**
     * The application's instances, shared with the screen and the reminder receiver, so what the
     * test sets here is what they read.
     */
    private final SleepTimer timer = app.getSleepTimer();
    private final SettingsStore settings = app.getSettingsStore();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private static void idle() {
        // One second of main-looper time per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static SleepTimerSettingsActivity open() {
        // setup() runs the screen through create, start and resume before the idle.
        SleepTimerSettingsActivity screen = Robolectric.buildActivity(SleepTimerSettingsActivity.class).setup().get();
        idle();
        return screen;
    }

    /** Clicks the timer option at index and checks the end time against the rule, applied to the moments around the click. */
    private void startTimerEndingAt(SleepTimerSettingsActivity screen, int index, UnaryOperator<Calendar> rule) {
        // The rule is applied just before and just after the click, since the minute may change in
        // between; for example a 90-minute timer clicked at 10:59:59.9 may end at 12:29 or 12:30,
        // and the set holds whichever strings occur.
        Set<String> expected = new java.util.HashSet<>();
        expected.add(clock(rule.apply(Calendar.getInstance())));
        ((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, index, index);
        expected.add(clock(rule.apply(Calendar.getInstance())));
        assertTrue(timer.isActive());
        // The timer's end time must equal one of the computed clock strings.
        assertTrue(timer.getFormattedTime() + " not in " + expected, expected.contains(timer.getFormattedTime()));
        // The remaining-time text is built from the same formatted end time.
        assertEquals(screen.getString(StringIds.remaining, timer.getFormattedTime()),
                ((TextView) screen.findViewById(ViewIds.R_text)).getText().toString());
        // Once a timer runs, its panel is shown and the list of choices is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.activeSleepTimer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(android.R.id.list).getVisibility());
    }

    private static String clock(Calendar c) {
        // Formatted in the default locale and lowercased, as in "10:30 pm", to match the timer's
        // format.
        return new SimpleDateFormat("h:mm a").format(c.getTime()).toLowerCase();
    }

    @Test
    public void timerByDurationEndsAfterItAndIsCancelled() {
        SleepTimerSettingsActivity screen = open();
        ((SwitchButton) screen.findViewById(ViewIds.sleepTimerSwitch)).toggle();
        idle();
        // Options run 15, 30, ... 105 minutes, so index 5 is 90 minutes.
        startTimerEndingAt(screen, 5, c -> { c.add(Calendar.MINUTE, 90); return c; });

        // Cancelling stops the timer and brings the list of choices back.
        screen.findViewById(ViewIds.cancelButton).performClick();
        idle();
        assertFalse(timer.isActive());
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void timerByClockTimeEndsAtTheQuarterHourAfterNextQuarterHour() {
        SleepTimerSettingsActivity screen = open();
        // Switches the list to clock-time choices, of which index 0 is taken.
        screen.findViewById(ViewIds.timeRadio).performClick();
        startTimerEndingAt(screen, 0, c -> {
            int minute = c.get(Calendar.MINUTE);
            c.set(Calendar.MINUTE, 0);
            // Rounds up past the next quarter hour and adds another: 10:07 gives 7 / 15 = 0, so 0
            // + 15 + 15 = 10:30; 10:15 gives 1, so 30 + 15 = 10:45; 10:59 gives 3, so 60 + 15 =
            // 11:15.
            c.add(Calendar.MINUTE, (minute / 15 + 1) * 15 + 15);
            return c;
        });
    }

    @Test
    public void sleepTimerFadesTheVolumeInItsLastQuarterHourAndEnds() {
        List<String> heard = new ArrayList<>();
        // Records each callback; the final check expects no "started", so setting the expiry
        // directly does not report a start.
        timer.setListener(new SleepTimer.SleepTimerListener() {
            public void onStarted() { heard.add("started"); }
            public void onVolumeChanged(float volume) { heard.add("volume"); }
            public void onExpired() { heard.add("finished"); }
        });
        // 450,000 ms is 7.5 minutes, half of the last quarter hour, so the volume should have
        // faded to about half.
        timer.setExpiry(new java.util.Date(System.currentTimeMillis() + 450_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0.5f, timer.getVolume(), 0.01f);

        // An expiry already past ends the timer on the next tick, restoring full volume and
        // reporting one volume change and then the end.
        timer.setExpiry(new java.util.Date(System.currentTimeMillis() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(timer.isActive());
        assertEquals(1f, timer.getVolume(), 0f);
        assertEquals(Arrays.asList("volume", "finished"), heard);
    }

    private void grantAll() {
        // Grants both the notification permission and exact alarms, so turning bedtime on goes
        // straight to scheduling.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void bedtimeChoicesAreKeptAndSetWeeklyAlarms() {
        grantAll();
        SleepTimerSettingsActivity screen = open();
        ((SwitchButton) screen.findViewById(ViewIds.bedtimeSwitch)).toggle();
        idle();
        ((ListView) screen.findViewById(ViewIds.bedtimeList)).performItemClick(null, 88, 88); // 22:00
        // Clicking Sunday turns it off; it is the seventh entry of the stored day list.
        screen.findViewById(ViewIds.sundayView).performClick();
        screen.findViewById(ViewIds.selected_timer).performClick(); // fade-out alarm on

        assertTrue(settings.isBedtimeEnabled());
        assertEquals(22 * 3600, settings.getBedtimeTime());
        assertEquals(Arrays.asList(true, true, true, true, true, true, false), settings.getBedtimeDays());
        assertTrue(settings.isFadeout());
        // A newly opened screen shows the switch on, so the choice was stored.
        assertTrue(((SwitchButton) open().findViewById(ViewIds.bedtimeSwitch)).isChecked());

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Six days, each with a reminder at 22:00 (request codes from 1000) and a fade-out alarm
        // at 22:10 (codes from 2000).
        assertEquals(12, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            int code = shadowOf(alarm.operation).getRequestCode();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // The code's last three digits give the day with Sunday as 0, one below Calendar's
            // numbering; for example code 2002 is Tuesday at 22:10.
            assertEquals(code % 1000 + 1, at.get(Calendar.DAY_OF_WEEK));
            assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(code >= 2000 ? 10 : 0, at.get(Calendar.MINUTE));
            long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
            // Every alarm falls within the coming week.
            assertTrue(ahead > 0 && ahead <= 7 * 24 * 3600_000L);
        }
    }

    @Test
    public void firedReminderShowsNotificationAndSetsNextWeeksAlarm() {
        grantAll();
        // All seven days are on, so today has an alarm too.
        settings.setBedtimeDays(Arrays.asList(true, true, true, true, true, true, true));
        SleepTimerSettingsActivity screen = open();
        // The stored time 0 chooses 00:00, so today's alarm has passed and stands a week ahead.
        ((SwitchButton) screen.findViewById(ViewIds.bedtimeSwitch)).toggle();
        idle();
        // Today in the same Sunday-is-0 scheme; a Wednesday (DAY_OF_WEEK 4) gives 3, so request
        // code 1003.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        ScheduledAlarm fired = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getRequestCode() == 1000 + today).findFirst().get();
        // Cancelled, so the alarm found later must have been set again by the receiver.
        alarms.cancel(fired.operation);

        // The intent as Android delivers it. (Robolectric keeps the one Intent object the screen reuses for all its
        // PendingIntents, so the saved intents all show the extra put last.)
        Intent delivered = new Intent(shadowOf(fired.operation).getSavedIntent())
                .putExtra(SleepTimerSettingsActivity.REQUEST_CODE_PARAM, 1000 + today);
        // The receiver is called directly with the intent, without waiting for the alarm to go
        // off.
        new RRBedtimeReminderReceiver().onReceive(app, delivered);

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(com.quatalio.rainrain.R.string.bedtime_reminder_title),
                shown.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens the app through its launcher entry.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName(), opens.getPackage());
        assertTrue(opens.hasCategory(Intent.CATEGORY_LAUNCHER));

        ScheduledAlarm again = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.operation.equals(fired.operation)).findFirst().get();
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(again.getTriggerAtMs());
        // Only the day of the year is compared, and the time must be 00:00.
        assertEquals(nextWeek.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    @Test
    public void deniedPermissionsOnAndroid13TurnBedtimeOffAndOfferTheirSettings() {
        // No grantAll here, so turning bedtime on has to ask for permission.
        SleepTimerSettingsActivity screen = open();
        ((SwitchButton) screen.findViewById(ViewIds.bedtimeSwitch)).toggle();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Exactly one permission is requested: notifications.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));

        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // A denial turns bedtime off in storage and on the switch, and schedules no alarm.
        assertFalse(settings.isBedtimeEnabled());
        assertFalse(((SwitchButton) screen.findViewById(ViewIds.bedtimeSwitch)).isChecked());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button opens the app's settings page and the negative one the exact-alarm
        // settings; the dialog is dismissed afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weekdaysRoundTripThroughTheStoredMask() {
        for (List<Boolean> days : Arrays.asList(
                Arrays.asList(true, false, false, false, false, false, false),
                Arrays.asList(false, false, false, false, false, false, true),
                Arrays.asList(false, true, true, true, true, true, false))) {
            settings.setBedtimeDays(days);
            // A new SettingsStore reads from storage, so this checks the stored value, not an
            // object held in memory.
            assertEquals(days, new SettingsStore(app).getBedtimeDays());
        }
        // The last list written, Monday to Friday, sets bit i for entry i: 2 + 4 + 8 + 16 + 32 =
        // 62.
        assertEquals(62, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("PREF_KEY_WEEKDAYS", 0));
    }
}
