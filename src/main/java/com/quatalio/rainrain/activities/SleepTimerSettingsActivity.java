/*
 * Drives a settings screen for two features: a sleep timer, picked from a list of durations or
 * clock times, and weekly bedtime reminders built from a 15-minute time slot, seven weekday
 * toggles and a fade-out toggle. Picking a timer entry sets an expiry on the app-wide SleepTimer
 * object. Each bedtime control change ends in updateBedtimeReminders. That method cancels every
 * reminder alarm and schedules a fresh one per enabled weekday through AlarmManager, plus a second
 * alarm ten minutes later when fade-out is on. The slot list, the days list, bedtimeEnabled and
 * fadeout are shared across these handlers. On Android 13 and later, onResume asks for
 * notification permission and switches bedtime off if notifications or exact alarms are refused.
 */
package com.quatalio.rainrain.activities;

import app.res.ColorIds;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.animation.SleepTimer;
import app.base.BaseActivity;
import app.battery.BatteryOptimizationFragment;
import app.battery.PermissionRequester;
import app.sounds.AnalyticsManager;
import app.sounds.SettingsStore;
import app.util.CollectionUtilsKt;
import app.util.IoUtils;
import app.util.PendingIntentFlags;
import app.util.Weekday;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.suke.widget.SwitchButton;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.utils.RRBedtimeReminderReceiver;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SleepTimerSettingsActivity extends BaseActivity {

    /**
     * Extra key that carries each alarm's request code (1000–1006 or 2000–2006) in the intent
     * delivered to RRBedtimeReminderReceiver.
     */
    public static final String REQUEST_CODE_PARAM = "requestCode";

    /**
     * One row of the sleep-timer picker. It is an inner class because its labels need the
     * activity's context and resources for time formatting and colors.
     */
    private class SleepTimerEntry {

        /**
         * DURATION means seconds counts from now; TIME means seconds counts from the top of the
         * current hour, as buildTimeEntries produces.
         */
        public static final int DURATION = 1;
        public static final int TIME = 2;

        /**
         * Stored in seconds, though entries are always built from a whole number of minutes.
         */
        public int seconds;
        public int kind;

        /**
         * Takes minutes and stores seconds; for example, 90 gives 5400.
         */
        public SleepTimerEntry(int min, int kind) {
            seconds = min * 60;
            this.kind = kind;
        }

        @Override
        public String toString() {
            // Builds the toast and analytics text "N hours M minutes at <clock time>", measuring
            // the span from the current instant to the entry's end time.
            int min = (seconds / 60) % 60;
            int h = seconds / 3600;

            Calendar timerEnd = Calendar.getInstance();
            if (kind == DURATION)
                timerEnd.add(Calendar.SECOND, seconds);
            else {
                // For a TIME entry, the minute is set first and the whole hours are added after.
                // For example, t=75 (4500 s, h=1, min=15) at 22:07 gives 23:15.
                timerEnd.set(Calendar.MINUTE, min);
                timerEnd.add(Calendar.HOUR, h);
            }
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());

            // Rounds to whole seconds so that the carried-over current seconds do not shave a
            // minute off. For example, 22:07 to 22:30 gives about 1380 s, which is 23 minutes.
            long timeFromNow = Math.round((timerEnd.getTimeInMillis() - now.getTimeInMillis()) / 1000.0);
            int minutes = (int) (timeFromNow / 60) % 60;
            int hours = (int) (timeFromNow / 3600);

            // An hours part appears only when non-zero, with a plural "s" except for exactly 1.
            // The minutes part is added after a space only when an hours part exists.
            String label = "";
            if (hours != 0)
                label = hours + " hour" + (hours != 1 ? "s" : "");
            if (minutes != 0)
                label += (hours != 0 ? " " : "") + minutes + " minutes";

            label += " at " + DateFormat.getTimeFormat(getApplicationContext()).format(timerEnd.getTime());
            return label;
        }

        /**
         * Label for duration mode: the length, then the clock time it would end if started now.
         * The trailing time is shrunk to 75% and tinted.
         */
        public SpannableString durationLabel() {
            int min = (seconds / 60) % 60;
            int h = seconds / 3600;
            String label = "";
            if (h != 0)
                label = h + " hour" + (h != 1 ? "s" : "");
            if (min != 0)
                label += (h != 0 ? " " : "") + min + " minutes";

            // The end time is computed at bind time, so the shown clock value is as of when the
            // row was last drawn.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.SECOND, seconds);

            String timeStr = " " + DateFormat.getTimeFormat(getApplicationContext()).format(c.getTime());
            label += timeStr;

            SpannableString s = new SpannableString(label);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.75f);
            // The span covers only the trailing time string, including its leading space, so the
            // duration text keeps full size and color.
            s.setSpan(sizeSpan, label.length() - timeStr.length(), label.length(), 0);

            ForegroundColorSpan colorSpan =
                    new ForegroundColorSpan(getResources().getColor(ColorIds.eggplant));
            s.setSpan(colorSpan, label.length() - timeStr.length(), label.length(), 0);
            return s;
        }

        /**
         * Label for time mode: the target clock time at full size, followed by its date in the
         * smaller tinted style. The date shows when the target rolls past midnight.
         */
        public SpannableString timeLabel() {
            int min = (seconds / 60) % 60;
            int h = seconds / 3600;

            Calendar c = Calendar.getInstance();
            // Same arithmetic as startSleepTimer's TIME branch, so the label and the real expiry
            // agree. Whole hours are added to now, then the minute field is overwritten.
            c.add(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, min);

            String timeStr = DateFormat.getTimeFormat(getApplicationContext()).format(c.getTime());
            String dateStr = DateFormat.getDateFormat(getApplicationContext()).format(c.getTime());
            String label = timeStr + " " + dateStr;

            SpannableString s = new SpannableString(label);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.75f);
            // Spans start right after the time string, so only " <date>" is restyled.
            s.setSpan(sizeSpan, timeStr.length(), label.length(), 0);

            ForegroundColorSpan colorSpan =
                    new ForegroundColorSpan(getResources().getColor(ColorIds.eggplant));
            s.setSpan(colorSpan, timeStr.length(), label.length(), 0);
            return s;
        }
    }

    /**
     * One selectable bedtime in the reminder list; enabled marks the single chosen slot.
     */
    private class BedtimeSlot {
        public int seconds;
        public boolean enabled;

        public BedtimeSlot(int min, boolean enabled) {
            this.seconds = min * 60;
            this.enabled = enabled;
        }

        /**
         * Builds today's date at the slot's hour and minute with seconds zeroed. The hour is taken
         * mod 24, so the value is always a time within today.
         */
        public Calendar toCalendar() {
            int min = (seconds / 60) % 60;
            int h = (seconds / 3600) % 24;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, 0);
            return c;
        }

        @Override
        public String toString() {
            // Formats the slot as a locale-aware clock time using the same hour and minute math as
            // toCalendar.
            int min = (seconds / 60) % 60;
            int h = (seconds / 3600) % 24;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, 0);
            return DateFormat.getTimeFormat(getApplicationContext()).format(c.getTime());
        }
    }

    /**
     * Renders SleepTimerEntry rows and picks the duration or time label from the mode fixed at
     * construction. The radio handlers therefore build a new adapter instead of changing mode.
     */
    private class TimerOptionAdapter extends ArrayAdapter {
        /**
         * Either SleepTimerEntry.DURATION or SleepTimerEntry.TIME.
         */
        int mode;

        public TimerOptionAdapter(Context context, List objects, int mode_) {
            super(context, 0, objects);
            mode = mode_;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused as-is, and every field below is reset on each bind so
            // no stale state carries over.
            if (null == convertView) {
                convertView = LayoutInflater.from(SleepTimerSettingsActivity.this)
                        .inflate(LayoutIds.stimer_entry, parent, false);
            }

            TextView textView = convertView.findViewById(ViewIds.timer_text);
            ImageView imgView = convertView.findViewById(ViewIds.selected_timer);
            // Timer rows never show the selection icon; it is hidden on every bind because
            // recycled views may come from anywhere.
            imgView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) textView.getLayoutParams();

            // Row height is 12% of the screen width; for example, a 1080 px wide display gives 129
            // px.
            int desiredheight = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.12);
            if (layoutParams == null) {
                textView.setLayoutParams(
                        new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, desiredheight));
            } else {
                layoutParams.height = desiredheight;
            }

            // Only existing layout params are re-centered and given side margins
            if (layoutParams != null) {
                // Swaps centering in the parent for vertical-only centering so that the side
                // margins can take effect. The cast above assumes the row's text sits in a
                // RelativeLayout.
                layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.leftMargin = layoutParams.rightMargin =
                        getResources().getDimensionPixelSize(DimenIds.spacing_medium);
            }

            // Items are cast to SleepTimerEntry, so the list passed in must hold only those.
            SleepTimerEntry entry = (SleepTimerEntry) getItem(position);
            if (mode == SleepTimerEntry.DURATION) {
                textView.setText(entry.durationLabel());
            } else {
                textView.setText(entry.timeLabel());
            }
            return convertView;
        }
    }

    /**
     * Renders BedtimeSlot rows, showing the selection icon only on the enabled slot.
     */
    private class BedtimeSlotAdapter extends ArrayAdapter {
        public BedtimeSlotAdapter(Context context, List objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(SleepTimerSettingsActivity.this)
                        .inflate(LayoutIds.stimer_entry, parent, false);
            }

            TextView textView = convertView.findViewById(ViewIds.timer_text);
            ImageView imgView = convertView.findViewById(ViewIds.selected_timer);

            // Sets the same width-based height as the timer rows but leaves centering and margins
            // untouched.
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            int desiredheight = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.12);
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, desiredheight);
                textView.setLayoutParams(layoutParams);
            } else {
                layoutParams.height = desiredheight;
            }

            BedtimeSlot slot = (BedtimeSlot) getItem(position);
            textView.setText(slot.toString());

            // Both branches set visibility so that recycled rows drop a checkmark left by another
            // slot.
            if (slot.enabled) {
                imgView.setVisibility(View.VISIBLE);
            } else {
                imgView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * App-wide persisted settings. Bedtime time, days, enabled flag and fade-out flag are read in
     * onCreate and written back on every change.
     */
    private SettingsStore settings;
    private SwitchButton bedtimeSwitch;
    /**
     * Mirrors the bedtime switch. The permission callback can force it false, and
     * updateBedtimeReminders reads it to decide between cancel-only and reschedule.
     */
    private boolean bedtimeEnabled = false;
    /**
     * When true, each reminder also gets a second alarm ten minutes later under request codes
     * 2000+.
     */
    private boolean fadeout = false;

    /**
     * 96 BedtimeSlot items at 15-minute steps across the day, with at most one marked enabled by
     * the click handler.
     */
    private ArrayList bedtimeSlots;
    private ListView bedtimeList;
    private LinearLayout bedtimeContainer;
    private BedtimeSlotAdapter bedtimeAdapter;
    private TextView tuesdayView;
    private TextView wednesdayView;
    private TextView thursdayView;
    private TextView fridayView;
    private TextView saturdayView;
    private TextView sundayView;
    private TextView mondayView;
    private TextView hiddenLabel;
    /**
     * Seven Booleans indexed Sunday first (index j maps to Calendar DAY_OF_WEEK j+1), persisted
     * through settings as a whole list.
     */
    private List days;

    /**
     * Builds one slot per 15 minutes from 0 to 1425 minutes of the day.
     */
    private ArrayList buildBedtimeSlots() {
        ArrayList slots = new ArrayList();
        // The stored bedtime is in seconds, so each slot is compared as slotTime*60. A stored 0,
        // which disabling bedtime writes, matches the midnight slot.
        int bedtimeSeconds = settings.getBedtimeTime();
        for (int slotTime = 0; slotTime < 24 * 60; slotTime += 15)
            slots.add(new BedtimeSlot(slotTime, bedtimeSeconds == slotTime * 60));
        return slots;
    }

    /**
     * Handle to the pending permission request. It is closed before each new request and in
     * onDestroy so that at most one callback stays registered.
     */
    private Closeable permissionRequest;
    private ImageView fadeoutIcon;

    @Override
    protected void onDestroy() {
        // Releases any outstanding permission request before the activity goes away.
        IoUtils.close(this.permissionRequest);
        super.onDestroy();
    }

    /**
     * Runs only while bedtime is on and only on Android 13 or later, where POST_NOTIFICATIONS
     * exists. Otherwise it returns at once.
     */
    private void requestNotificationPermission() {
        if (!bedtimeEnabled || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU)
            return;

        // Drops the previous request first, because updateBedtimeReminders calls this on every
        // bedtime change.
        IoUtils.close(this.permissionRequest);

        this.permissionRequest =
                PermissionRequester.request(
                        this,
                        Collections.singleton(Manifest.permission.POST_NOTIFICATIONS),
                        (permissions) -> {
                            Boolean postNotificationsGranted = permissions.get(Manifest.permission.POST_NOTIFICATIONS);
                            // A missing entry in the result map counts as denied, the same as an
                            // explicit false.
                            boolean notificationPermissionIsDenied = !(postNotificationsGranted != null && postNotificationsGranted);
                            // Exact-alarm access is checked here too, so the dialog can list both
                            // permissions in one go.
                            boolean alarmPermissionIsDenied = !((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
                            // Checking if application has Post Notification and alarms permissions from the user. if any of it denied
                            // then show dialog suggesting to grant permissions
                            if (notificationPermissionIsDenied || alarmPermissionIsDenied) {
                                showPermissionDialog(notificationPermissionIsDenied, alarmPermissionIsDenied);

                                // With either permission missing, bedtime is turned off in the
                                // field, the switch, the settings and the alarms, so no partial
                                // reminders remain.
                                bedtimeEnabled = false;
                                // Unchecking is posted instead of done inline so it runs after the
                                // current callback returns. Unchecking also fires the switch
                                // listener, which saves false and reschedules again.
                                bedtimeSwitch.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                SleepTimerSettingsActivity.this.bedtimeSwitch.setChecked(false);
                                            }
                                        },
                                        0L);
                                // updateBedtimeReminders sees bedtimeEnabled false here, so it
                                // skips the permission request and only cancels alarms and resets
                                // the stored time.
                                settings.setBedtimeEnabled(false);
                                updateBedtimeReminders();


                            }
                            // The callback's result is unused; null satisfies the Kotlin function
                            // type.
                            return null;
                        }
                );
    }

    /**
     * Show dialog suggesting to grant the user to grant permissions
     *
     * @param      notificationPermissionIsDenied  Whether POST_NOTIFICATION permssion has been denied or
     *                                             not, that will affect on the dialog content and button
     *                                             text
     * @param      alarmPermissionIsDenied         Whether SCHEDULE_EXACT_ALARM permission has been denied or
     *                                             not, that will affect on the dialog content and button
     *                                             text
     */
    private void showPermissionDialog(boolean notificationPermissionIsDenied, boolean alarmPermissionIsDenied) {
        // One localized name per denied permission. Its size is also the number of grant buttons
        // the dialog will show.
        List<String> permissionNames = new ArrayList<>();
        if (notificationPermissionIsDenied) {
            permissionNames.add(this.getString(StringIds.permission_name_notification));
        }
        if (alarmPermissionIsDenied) {
            permissionNames.add(this.getString(StringIds.permission_name_alarm));
        }
        // Names go into both title and message; for example, both denied gives "<notification>,
        // <alarm>".
        String permissionTitle = CollectionUtilsKt.joinWithSeparator(permissionNames, ", ");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(StringIds.permissions_requires_title,permissionTitle))
                .setMessage(getString(StringIds.permissions_requires_message, permissionTitle))
                .setNeutralButton(StringIds.permissions_dismiss, (d, v) -> d.dismiss())
                .setCancelable(false);
        if (notificationPermissionIsDenied) {
            int notificationTextId = alarmPermissionIsDenied
                    ? StringIds.permissions_grant_both
                    : StringIds.permissions_grant_notification;
            // A null listener here, replaced in the show listener below, keeps AlertDialog from
            // auto-dismissing on click, so the counter alone decides when to close.
            builder.setPositiveButton(notificationTextId, null);
        }
        if (alarmPermissionIsDenied) {
            builder.setNegativeButton(StringIds.permissions_grant_alarm, null);
        }
        final AlertDialog dialog = builder.create();
        // Dismiss the dialog once every offered permission button has been clicked.
        final AtomicInteger pendingButtons = new AtomicInteger(permissionNames.size());
        // Buttons exist only after the dialog is shown, so the click handlers are attached here.
        // getButton returns null for a button that was never added.
        dialog.setOnShowListener(dialogInterface -> {
            Button notificationPermissionButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button alarmPermissionButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (notificationPermissionButton != null) {
                notificationPermissionButton.setOnClickListener(v -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens this app's system details page, where notification permission can be
                    // granted.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    if (pendingButtons.decrementAndGet() == 0) {
                        dialog.dismiss();
                    }
                });
            }
            if (alarmPermissionButton != null) {
                alarmPermissionButton.setOnClickListener(v -> {
                    // The exact-alarm settings screen is opened only on Android 13 and later. On
                    // older versions the click still counts toward closing the dialog.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        startActivity(intent);
                    }
                    if (pendingButtons.decrementAndGet() == 0) {
                        dialog.dismiss();
                    }
                });
            }
        });
        // Shown non-cancelable, so it closes through the Dismiss button or after every grant
        // button was clicked once.
        dialog.show();
    }
    /**
     * Receives the timer-start event, the bedtime user properties and the reminder events.
     */
    private AnalyticsManager analytics;
    /**
     * App-wide timer whose expiry this screen sets and whose active state decides which panel
     * refreshTimerViews shows.
     */
    private SleepTimer sleepTimer;
    private LinearLayout timerContainer;
    private ListView timerList;
    private TimerOptionAdapter timerAdapter;
    /**
     * Current picker rows. It is replaced, not refilled, when the mode changes, and the item click
     * handler always reads this field.
     */
    private ArrayList timerEntries;
    private SwitchButton timerSwitch;
    private RadioButton durationRadio;
    private RadioButton timeRadio;
    /**
     * Last mode picked by a radio button and passed to the new adapter.
     */
    private int timerMode;

    /**
     * Sets the shared timer's expiry from the picked entry, collapses the picker, shows the
     * running-timer panel, and logs the start to analytics. It then either prompts about battery
     * optimization or shows a toast.
     */
    private void startSleepTimer(SleepTimerEntry timerOption) {

        if (timerOption.kind == SleepTimerEntry.DURATION) {
            Date now = new Date();
            // Fits in int: the largest entry is 1440 minutes, so 86,400 s times 1000 gives
            // 86,400,000 ms.
            sleepTimer.setExpiry(new Date(now.getTime() + timerOption.seconds * 1000));
        } else {
            int min = (timerOption.seconds / 60) % 60;
            // Same hour-then-minute arithmetic as timeLabel; for example, t=75 at 22:07 gives
            // 23:15 today.
            int h = timerOption.seconds / 3600;

            Calendar c = Calendar.getInstance();
            c.add(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, min);
            sleepTimer.setExpiry(c.getTime());
        }

        // Collapses the picker over 500 ms before the view refresh swaps in the active panel.
        animateHeight(false, timerContainer, 500);
        refreshTimerViews();

        HashMap<String, String> params = new HashMap<>();
        params.put(
                "type",
                timerOption.kind == SleepTimerEntry.DURATION
                        ? "duration"
                        : "time");
        // The analytics "duration" value is the human-readable toString label, not a number.
        params.put("duration", timerOption.toString());

        analytics.logEvent("sleep_timer_started", params);

        // The toast is skipped when the battery-optimization dialog is due, so only one message
        // appears.
        if (BatteryOptimizationFragment.shouldShowPrompt(this)) {
            BatteryOptimizationFragment.showDialog(
                    this,
                    "fadeout_timer");
        } else {
            Toast.makeText(
                            getApplicationContext(),
                            "Sleep timer ends in " + timerOption, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Shows either the active-timer panel or the picker list based on isActive, and updates the
     * remaining-time text.
     */
    private void refreshTimerViews() {
        View activeView = findViewById(ViewIds.activeSleepTimer);
        View nonActiveView = findViewById(android.R.id.list);

        if (sleepTimer.isActive()) {
            nonActiveView.setVisibility(View.GONE);
            activeView.setVisibility(View.VISIBLE);

        } else {
            activeView.setVisibility(View.GONE);
            nonActiveView.setVisibility(View.VISIBLE);
        }

        TextView remaining = findViewById(ViewIds.R_text);
        // Remaining time comes preformatted from the shared timer.
        remaining.setText(getString(StringIds.remaining, sleepTimer.getFormattedTime()));

        // Rebinds the cancel button on each refresh. Its handler turns the switch off, which leads
        // to cancelSleepTimer through the switch listener.
        findViewById(ViewIds.cancelButton).setOnClickListener(this::cancelClicked);
    }

    /**
     * Writes the day's flag at day.id(), swaps the filled or empty oval background, and saves the
     * whole list. It does not reschedule alarms; the click handlers do that afterward.
     */
    private void updateDayView(View view, Weekday day, boolean isEnabled) {
        days.set(day.id(), isEnabled);
        if (isEnabled)
            view.setBackground(ContextCompat.getDrawable(SleepTimerSettingsActivity.this, DrawableIds.oval));
        else
            view.setBackground(ContextCompat.getDrawable(SleepTimerSettingsActivity.this, DrawableIds.empty_oval));
        // Saves all seven flags on every call, including the initial repaint in onCreate.
        settings.setBedtimeDays(days);
    }

    /**
     * Builds durations of 15 to 105 minutes in 15-minute steps, then 120 to 1440 in 30-minute
     * steps. That gives 7 + 45 = 52 entries.
     */
    private ArrayList buildDurationEntries() {
        ArrayList entries = new ArrayList();

        for (int t = 15; t <= 24 * 60; t += 15)
            if (t < 120 || (t % 30) == 0)
                entries.add(new SleepTimerEntry(t, SleepTimerEntry.DURATION));
        return entries;
    }

    /**
     * Builds 96 clock-time entries at 15-minute steps for the next 24 hours. The first starts one
     * quarter hour past the next quarter-hour boundary.
     */
    private ArrayList buildTimeEntries() {
        ArrayList entries = new ArrayList();

        Calendar nowCalendar = Calendar.getInstance();
        Date now = new Date();
        nowCalendar.setTime(now);

        // Example: at minute 7 the first delay above it is 15, so curMin becomes 30. At minute 52
        // it becomes 75, the next hour's :15.
        int curMin = nowCalendar.get(Calendar.MINUTE);
        // Start one quarter hour after the next 15 minutes interval
        for (int delay = 15; delay <= 60; delay += 15)
            if (curMin < delay) {
                curMin = delay + 15;
                break;
            }

        // t counts minutes from the top of the current hour and may exceed 60. SleepTimerEntry
        // splits it into hours and minutes.
        for (int t = curMin; t < curMin + 24 * 60; t += 15)
            entries.add(new SleepTimerEntry(t, SleepTimerEntry.TIME));

        return entries;
    }

    /**
     * Turns the switch off; the switch listener then cancels the active timer.
     */
    public void cancelClicked(View v) {
        timerSwitch.setChecked(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Services come from the application singleton, so timer state survives this activity
        // being recreated.
        super.onCreate(savedInstanceState);
        RainRainApplication app = RainRainApplication.getInstance();

        // The sleep timer, analytics and settings are shared objects. This screen only reads and
        // writes them.
        this.sleepTimer = app.getSleepTimer();
        this.analytics = app.getAnalyticsManager();
        this.settings = app.getSettingsStore();

        setContentView(LayoutIds.activity_sleep_timer_settings);
        findViewById(ViewIds.sts_back_button).setOnClickListener(v -> finish());

        durationRadio = findViewById(ViewIds.durationRadio);
        // Each radio click rebuilds the entry list and a new adapter, since TimerOptionAdapter
        // fixes its mode at construction.
        durationRadio.setOnClickListener(
                v -> {
                    this.timerMode = SleepTimerEntry.DURATION;
                    // Empties the list the old adapter still holds before the field is pointed at
                    // a freshly built one.
                    this.timerEntries.clear();
                    this.timerEntries = buildDurationEntries();
                    timerAdapter = new TimerOptionAdapter(this, timerEntries, timerMode);
                    timerList.setAdapter(timerAdapter);
                });

        timeRadio = findViewById(ViewIds.timeRadio);
        timeRadio.setOnClickListener(
                v -> {
                    this.timerMode = SleepTimerEntry.TIME;
                    this.timerEntries.clear();
                    this.timerEntries = buildTimeEntries();
                    timerAdapter = new TimerOptionAdapter(this, timerEntries, timerMode);
                    timerList.setAdapter(timerAdapter);
                });

        // Starts in duration mode. The new ArrayList is immediately replaced by the built one.
        timerEntries = new ArrayList();
        timerEntries = buildDurationEntries();

        timerList = findViewById(android.R.id.list);

        timerAdapter = new TimerOptionAdapter(this, timerEntries, SleepTimerEntry.DURATION);
        timerList.setAdapter(timerAdapter);

        // Looks up the entry in timerEntries, which must stay in step with the adapter currently
        // set on the list.
        timerList.setOnItemClickListener(
                (adapterView, view, position, id) -> {
                    SleepTimerEntry selTimer = (SleepTimerEntry) timerEntries.get(position);
                    startSleepTimer(selTimer);
                });

        timerContainer = findViewById(ViewIds.stimer_container);
        // Duration 0 collapses the picker instantly on first draw.
        animateHeight(false, timerContainer, 0);

        timerSwitch = findViewById(ViewIds.sleepTimerSwitch);
        // The initial state is set before the listener is attached, so opening the screen does not
        // expand or cancel anything.
        timerSwitch.setChecked(sleepTimer.isActive());

        timerSwitch.setOnCheckedChangeListener(
                (view, isChecked) -> {
                    // Turning on, or toggling while no timer runs, only shows or hides the picker.
                    // Turning off during an active timer cancels it instead.
                    if (!sleepTimer.isActive() || isChecked)
                        animateHeight(isChecked, timerContainer, 300);
                    else // The user has turned the switch off while a sleep timer is active:
                        // cancel the timer.
                        cancelSleepTimer();
                });

        // The empty list is immediately replaced by the slots built from the stored bedtime.
        bedtimeSlots = new ArrayList();
        bedtimeSlots = buildBedtimeSlots();

        bedtimeList = findViewById(ViewIds.bedtimeList);
        bedtimeAdapter = new BedtimeSlotAdapter(this, bedtimeSlots);
        bedtimeList.setAdapter(bedtimeAdapter);
        // Single-select: every slot is disabled except the clicked one. The list is redrawn and
        // the alarms are rescheduled for the new time.
        bedtimeList.setOnItemClickListener(
                (adapterView, view, position, id) -> {
                    for (int i = 0; i < bedtimeSlots.size(); ++i) {
                        BedtimeSlot s = (BedtimeSlot) bedtimeSlots.get(i);
                        s.enabled = (i == position);
                    }
                    bedtimeAdapter.notifyDataSetChanged();
                    updateBedtimeReminders();
                });

        bedtimeContainer = findViewById(ViewIds.stimer_bedtime_container);
        // Starts collapsed; it is opened below if bedtime was saved as enabled.
        animateHeight(false, bedtimeContainer, 0);

        // Must be read before the bedtime switch is checked below, because the listener and
        // updateBedtimeReminders read this field.
        bedtimeEnabled = settings.isBedtimeEnabled();

        fadeout = settings.isFadeout();
        // The icon reflects the stored fade-out flag using the same two drawables as the toggle
        // below.
        fadeoutIcon = findViewById(ViewIds.selected_timer);
        if (fadeout) {
            fadeoutIcon.setImageResource(DrawableIds.fadeoutclicked);
        } else {
            fadeoutIcon.setImageDrawable(getResources().getDrawable(DrawableIds.fadeout));
        }

        // Toggling saves the flag and reschedules, so the extra alarms under codes 2000+ are added
        // or left cancelled.
        fadeoutIcon.setOnClickListener(
                view -> {
                    fadeout = !fadeout;
                    if (fadeout) {
                        fadeoutIcon.setImageResource(DrawableIds.fadeoutclicked);
                    } else {
                        fadeoutIcon.setImageDrawable(getResources().getDrawable(DrawableIds.fadeout));
                    }

                    this.settings.setFadeout(fadeout);
                    updateBedtimeReminders();
                });

        // Lets both lists scroll inside the surrounding scrolling parent.
        ViewCompat.setNestedScrollingEnabled(timerList, true);
        ViewCompat.setNestedScrollingEnabled(bedtimeList, true);

        hiddenLabel = findViewById(ViewIds.hiddenLabel);
        hiddenLabel.setVisibility(View.GONE);

        // Default days in Sunday-first order: Sunday and Saturday off, Monday to Friday on.
        days =
                new ArrayList<Boolean>() {
                    {
                        add(false);
                        add(true);
                        add(true);
                        add(true);
                        add(true);
                        add(true);
                        add(false);
                    }
                };

        // Saves the defaults when nothing is stored; otherwise the stored list replaces them, so
        // the click handlers read the saved state.
        if (settings.getBedtimeDays().isEmpty()) {
            settings.setBedtimeDays(days);
        } else {
            days = settings.getBedtimeDays();
        }

        mondayView = findViewById(ViewIds.mondayView);
        // Each weekday handler flips that day's flag, repaints and saves it, then reschedules all
        // reminders. The other six handlers follow the same pattern.
        mondayView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isEnabled = !(boolean) days.get(Weekday.monday.id());
                        updateDayView(mondayView, Weekday.monday, isEnabled);
                        updateBedtimeReminders();
                    }
                });

        tuesdayView = findViewById(ViewIds.tuesdayView);
        tuesdayView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isEnabled = !(boolean) days.get(Weekday.tuesday.id());
                        updateDayView(tuesdayView, Weekday.tuesday, isEnabled);
                        updateBedtimeReminders();
                    }
                });

        wednesdayView = findViewById(ViewIds.wednesdayView);
        wednesdayView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isEnabled = !(boolean) days.get(Weekday.wednesday.id());
                        updateDayView(wednesdayView, Weekday.wednesday, isEnabled);
                        updateBedtimeReminders();
                    }
                });

        thursdayView = findViewById(ViewIds.thursdayView);
        thursdayView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isEnabled = !(boolean) days.get(Weekday.thursday.id());
                        updateDayView(thursdayView, Weekday.thursday, isEnabled);
                        updateBedtimeReminders();
                    }
                });

        fridayView = findViewById(ViewIds.fridayView);
        fridayView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isEnabled = !(boolean) days.get(Weekday.friday.id());
                        updateDayView(fridayView, Weekday.friday, isEnabled);
                        updateBedtimeReminders();
                    }
                });

        saturdayView = findViewById(ViewIds.saturdayView);
        saturdayView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isEnabled = !(boolean) days.get(Weekday.saturday.id());
                        updateDayView(saturdayView, Weekday.saturday, isEnabled);
                        updateBedtimeReminders();
                    }
                });

        sundayView = findViewById(ViewIds.sundayView);
        sundayView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isEnabled = !(boolean) days.get(Weekday.sunday.id());
                        updateDayView(sundayView, Weekday.sunday, isEnabled);
                        updateBedtimeReminders();
                    }
                });

        bedtimeSwitch = findViewById(ViewIds.bedtimeSwitch);
        // Expands or collapses the bedtime panel, saves the flag, and reschedules. When enabled,
        // that also triggers the permission request.
        bedtimeSwitch.setOnCheckedChangeListener(
                (view, isChecked) -> {
                    animateHeight(isChecked, bedtimeContainer, 300);
                    bedtimeEnabled = isChecked;
                    settings.setBedtimeEnabled(bedtimeEnabled);
                    updateBedtimeReminders();
                });

        // The listener is already attached here. The explicit animateHeight call below makes sure
        // the panel matches the stored state either way.
        bedtimeSwitch.setChecked(bedtimeEnabled);
        animateHeight(bedtimeEnabled, bedtimeContainer, 0);

        // Paints each day's oval from the loaded flags; this also saves the list back unchanged.
        updateDayView(mondayView, Weekday.monday, (boolean) days.get(Weekday.monday.id()));
        updateDayView(tuesdayView, Weekday.tuesday, (boolean) days.get(Weekday.tuesday.id()));
        updateDayView(wednesdayView, Weekday.wednesday, (boolean) days.get(Weekday.wednesday.id()));
        updateDayView(thursdayView, Weekday.thursday, (boolean) days.get(Weekday.thursday.id()));
        updateDayView(fridayView, Weekday.friday, (boolean) days.get(Weekday.friday.id()));
        updateDayView(saturdayView, Weekday.saturday, (boolean) days.get(Weekday.saturday.id()));
        updateDayView(sundayView, Weekday.sunday, (boolean) days.get(Weekday.sunday.id()));

        // Picks the active or picker panel for the timer's current state.
        refreshTimerViews();
    }

    @Override
    protected void onResume() {
        // Asks again each time the screen returns to the foreground, for example back from the
        // system settings page the permission dialog opened.
        super.onResume();
        requestNotificationPermission();
    }

    /**
     * Animates the view's height between 0 and the timer_picker_height dimension. The view must
     * sit in a LinearLayout because its params are cast to LinearLayout.LayoutParams.
     */
    void animateHeight(boolean isShowing, View view, int duration) {
        final LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) view.getLayoutParams();
        int maxHeight = getResources().getDimensionPixelSize(DimenIds.timer_picker_height);

        ValueAnimator va;
        // Showing animates up to the maximum height; hiding always runs from the maximum height
        // down to 0.
        if (isShowing) va = ValueAnimator.ofInt(maxHeight);
        else va = ValueAnimator.ofInt(maxHeight, 0);
        va.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Writes into the live layout params object and requests a layout on every
                        // frame.
                        layoutParams.height = (int) animation.getAnimatedValue();
                        view.requestLayout();
                    }
                });
        // A duration of 0 makes the change take effect at once, which onCreate uses to set the
        // initial state.
        va.setDuration(duration);
        va.start();
    }

    /**
     * Rebuilds all bedtime alarms from current state: it cancels every code, then schedules per
     * enabled day for the first enabled slot. It also updates the stored time and the analytics
     * properties.
     */
    void updateBedtimeReminders() {
        // Runs the permission check first. If permission is refused, the callback later disables
        // bedtime and calls back here.
        requestNotificationPermission();

        // When disabled, the stored time resets to 0, the analytics days show all dashes, and all
        // 14 possible alarms are cancelled.
        if (!bedtimeEnabled) {
            settings.setBedtimeTime(0);
            analytics.setUserProperty("bedtime_time", Integer.toString(0));
            analytics.setUserProperty("bedtime_days", "-------");

            cancelBedtimeAlarms();
            return;
        }
        // Cancels first, so days that were just switched off lose their alarms.
        cancelBedtimeAlarms();
        for (int i = 0; i < bedtimeSlots.size(); ++i) {
            BedtimeSlot s = (BedtimeSlot) bedtimeSlots.get(i);
            // Only the first enabled slot is used, because of the break below. With no slot
            // enabled, nothing is scheduled or saved, but the event is still tracked.
            if (!s.enabled) continue;
            settings.setBedtimeTime(s.seconds);
            analytics.setUserProperty("bedtime_time", Integer.toString(s.seconds));

            StringBuilder builder = new StringBuilder();

            for (int j = 0; j < days.size(); ++j) {
                if ((boolean) days.get(j)) {
                    // A fresh Calendar is built per day because scheduleAlarm mutates it when
                    // adding the fade-out offset.
                    Calendar c = s.toCalendar();
                    c.set(Calendar.DAY_OF_WEEK, j + 1);
                    // Setting DAY_OF_WEEK moves within the current week. If that moment has
                    // passed, it moves a week ahead; for example, Monday 22:30 checked at Monday
                    // 23:00 becomes next Monday 22:30.
                    if (Calendar.getInstance().after(c)) {
                        c.add(Calendar.DAY_OF_MONTH, 7);
                    }
                    // Reminder codes are 1000 plus the day index; cancelBedtimeAlarms relies on
                    // the same numbering.
                    scheduleAlarm(c, 1000 + j, false);

                    // Must come after the reminder call: it adds 10 minutes to the shared
                    // calendar, for example 22:30 becomes 22:40.
                    if (fadeout)
                        scheduleAlarm(c, 2000 + j, true);

                    // Day letters in Sunday-first order; off days show a dash.
                    builder.append("SMTWTFS".charAt(j));
                } else {
                    builder.append('-');
                }
            }

            // Rotates Sunday to the end for analytics; for example, "-MTWTF-" becomes "MTWTF--".
            String daysChar = builder.substring(1) + builder.substring(0, 1);
            analytics.setUserProperty("bedtime_days", daysChar);
            // Stops after the first enabled slot, since only one bedtime is supported.
            break;
        }
        // Sent for every enabled-path run, including one with no enabled slot.
        analytics.trackNamedEvent("bedtime_reminder_set");
    }

    // Schedule alarm on date
    void scheduleAlarm(Calendar c, int requestCode, boolean forFadeout) {
        // Schedules a wake-up broadcast to RRBedtimeReminderReceiver at c. When forFadeout is set,
        // c is moved 10 minutes later and the caller's calendar changes too.
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), RRBedtimeReminderReceiver.class);
        // The receiver can tell the reminder alarm from the fade-out alarm, and which day it is,
        // by this code.
        intent.putExtra(REQUEST_CODE_PARAM, requestCode);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        getApplicationContext(), requestCode, intent, PendingIntentFlags.flags());

        // The PendingIntent is already built, so this shift only changes the trigger time.
        if (forFadeout)
            c.add(Calendar.MINUTE, 10);

        // Build.VERSION.SDK_INT >= Build.VERSION_CODES.M to make sure the alarm fires even in
        // doze mode.
        // From Build.VERSION_CODES.S on, exact alarms need the user's permission; without it an
        // inexact alarm is set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android 12, exact idle-allowed alarms need no permission. From 12 on,
            // canScheduleExactAlarms gates them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            } else {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
                } else {
                    Log.e("STimerSettingsActivity", "Exact alarm cannot be set. This is an unexpected state, was tryObtainsPermissionsIfNeeded called? Reporting this and falling back to non-exact alarm");
                    analytics.trackNamedEvent("bedtime_reminder_exact_alarm_disabled");
                    // The fallback inexact alarm may fire late, and the event records that this
                    // happened.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
                }
            }
        } else {
            // Before Android 6 there is no doze mode, so a plain exact alarm is enough.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
        }

    }

    /**
     * Cancels all fourteen alarm codes: 1000–1006 for reminders and 2000–2006 for fade-out.
     */
    void cancelBedtimeAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), RRBedtimeReminderReceiver.class);
        for (int i = 0; i < 7; i++) {
            // PendingIntent matching ignores extras, so this bare intent with the same component
            // and request code finds the alarms scheduled with the extra.
            PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 1000 + i, intent, PendingIntentFlags.flags());
            alarmManager.cancel(pi);

            PendingIntent pi2 = PendingIntent.getBroadcast(getApplicationContext(), 2000 + i, intent, PendingIntentFlags.flags());

            alarmManager.cancel(pi2);
        }
    }


    /**
     * Reached when the switch is turned off during an active timer. It calls start on the shared
     * timer, shows a toast and refreshes the panels.
     */
    public void cancelSleepTimer() {
        this.sleepTimer.start();
        Toast.makeText(getApplicationContext(), "Sleep timer canceled", Toast.LENGTH_LONG).show();
        // The refresh reads isActive afterward to choose between the active panel and the picker
        // list.
        refreshTimerViews();
    }
}
