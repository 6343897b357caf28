/*
 * Lets the user start a sleep timer, either for a chosen duration or until a chosen clock time,
 * and set up a bedtime reminder for selected weekdays. Sleep options and reminder slots are built
 * as lists of minute offsets and shown through two adapters. Tapping a sleep option goes through
 * startSleepTimer to the shared SleepTimer instance. Every reminder control updates the shared
 * fields reminderTimes, weekdayStates, reminderEnabled and repeatWeekly, and most write them to
 * AppPreferences, before calling rescheduleReminders. That method cancels every alarm and
 * registers new AlarmManager broadcasts to RRBedtimeReminderReceiver from those fields, so the
 * fields must be current before it runs.
 */
package com.quatalio.rainrain;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.quatalio.rainrain.f.AppPreferences;
import com.quatalio.rainrain.f.Weekday;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * As a ListActivity, the layout must contain a ListView with id android.R.id.list; here that list
 * shows the sleep options.
 */
public class SleepTimerSettingsActivity extends ListActivity {

    private ListView sleepListView;
    private ListView reminderList;
    private DurationAdapter durationAdapter;
    private ArrayList<SleepOption> sleepOptions;
    private LinearLayout fadeOutContainer;
    private LinearLayout reminderContainer;
    private SwitchButton fadeOutSwitch;
    private SwitchButton reminderSwitch;
    private RadioButton durationRadio;
    private RadioButton timeRadio;
    /**
     * Set by the radio buttons and passed to each new DurationAdapter; nothing else in the class
     * reads it.
     */
    private int listMode;
    private final int durationMode = 1;
    private final int timeMode = 2;
    /**
     * Ninety-six quarter-hour slots of the day. The click handler leaves exactly one of them
     * enabled, and rescheduleReminders uses only the first enabled one.
     */
    private ArrayList<ReminderTime> reminderTimes;
    private ReminderTimeAdapter reminderAdapter;
    /**
     * Seven flags, one per weekday. rescheduleReminders maps index j to Calendar DAY_OF_WEEK j +
     * 1, so index 0 is Calendar.SUNDAY and index 6 is Calendar.SATURDAY. The whole list is written
     * to preferences after each change.
     */
    private ArrayList<Boolean> weekdayStates;
    private ImageView checkImage;
    private TextView reminderHintView;

    private TextView mondayView;
    private TextView tuesdayView;
    private TextView wednesdayView;
    private TextView thursdayView;
    private TextView fridayView;
    private TextView saturdayView;
    private TextView sundayView;

    /**
     * Both flags are loaded from AppPreferences in onCreate and written back whenever the user
     * toggles them.
     */
    private boolean repeatWeekly = false;
    private boolean reminderEnabled = false;

    // Request code bases for the reminder alarms and their follow-up alarms, one per weekday
    private final int alarmRequestBase = 1000;
    private final int repeatRequestBase = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer_settings);

        findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        durationRadio = (RadioButton) findViewById(R.id.durationRadioButton);

        // The option list and the adapter are replaced together because the item click handler
        // indexes into the sleepOptions field, so a row position must refer to the list that is
        // currently shown.
        durationRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listMode = durationMode;
                sleepOptions.clear();
                sleepOptions = createDurationOptions();
                durationAdapter = new DurationAdapter(SleepTimerSettingsActivity.this, sleepOptions, listMode);
                sleepListView.setAdapter(durationAdapter);
            }
        });

        timeRadio = (RadioButton) findViewById(R.id.timeRadioButton);

        timeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listMode = timeMode;
                sleepOptions.clear();
                sleepOptions = createTimeOptions();
                durationAdapter = new DurationAdapter(SleepTimerSettingsActivity.this, sleepOptions, listMode);
                sleepListView.setAdapter(durationAdapter);
            }
        });

        // The screen opens in duration mode.
        sleepOptions = new ArrayList<>();
        sleepOptions = createDurationOptions();

        sleepListView = (ListView) findViewById(android.R.id.list);
        durationAdapter = new DurationAdapter(this, sleepOptions, durationMode);

        sleepListView.setAdapter(durationAdapter);

        sleepListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The index refers to whichever list the radio buttons last installed.
                SleepOption option = sleepOptions.get(index);
                startSleepTimer(option);
            }
        });

        fadeOutContainer = (LinearLayout) findViewById(R.id.fadeOutTimerContainer);
        // A duration of 0 collapses the fade-out area at once, so it starts hidden; the switch
        // later expands or collapses it over 300 ms.
        animateHeight(false, fadeOutContainer, 0);

        fadeOutSwitch = (SwitchButton) findViewById(R.id.fadeOutTimerSwitchButton);
        fadeOutSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {

                animateHeight(isChecked, fadeOutContainer, 300);

            }
        });

        reminderTimes = new ArrayList<>();
        // Built from the stored bedtime, so the slot that was saved before shows the check mark.
        reminderTimes = createReminderTimes();

        reminderList = (ListView) findViewById(R.id.reminderTimeList);

        reminderAdapter = new ReminderTimeAdapter(this, reminderTimes);
        reminderList.setAdapter(reminderAdapter);

        reminderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

                // The tapped slot becomes the only enabled one. The adapter is then rebuilt so
                // that the rows redraw their check marks.
                for (int i = 0; i < reminderTimes.size(); i++) {
                    if (i == index) {
                        reminderTimes.get(i).enabled = true;
                    } else {
                        reminderTimes.get(i).enabled = false;
                    }
                }

                reminderAdapter = new ReminderTimeAdapter(SleepTimerSettingsActivity.this, reminderTimes);
                reminderList.setAdapter(reminderAdapter);

                rescheduleReminders();
            }
        });

        reminderContainer = (LinearLayout) findViewById(R.id.reminderLayout);
        // Starts collapsed and is opened again further down if reminders were enabled.
        animateHeight(false, reminderContainer, 0);

        reminderEnabled = AppPreferences.from(this).isReminderEnabled();
        repeatWeekly = AppPreferences.from(this).isRepeatWeekly();
        checkImage = (ImageView) findViewById(R.id.checkImageView);

        // The check image mirrors the stored flag; the click handler below toggles the flag, saves
        // it and reschedules.
        if (repeatWeekly) {
            checkImage.setImageResource(R.drawable.ic_check_orange);
        } else {
            checkImage.setImageDrawable(getResources().getDrawable(R.drawable.shape_check_background));
        }

        checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repeatWeekly = !repeatWeekly;

                if (repeatWeekly) {
                    checkImage.setImageResource(R.drawable.ic_check_orange);
                } else {
                    checkImage.setImageDrawable(getResources().getDrawable(R.drawable.shape_check_background));
                }

                AppPreferences.from(SleepTimerSettingsActivity.this).setRepeatWeekly(repeatWeekly);

                rescheduleReminders();
            }
        });

        ViewCompat.setNestedScrollingEnabled(sleepListView, true);
        ViewCompat.setNestedScrollingEnabled(reminderList, true);

        reminderHintView = (TextView) findViewById(R.id.reminderHintTextView);
        // Shown only while the stored bedtime is 0, the value rescheduleReminders writes when
        // reminders are turned off.
        reminderHintView.setVisibility(AppPreferences.from(this).getBedtimeSeconds() == 0 ? View.VISIBLE : View.GONE);


        // Default flags: under the j + 1 day mapping, indexes 1 to 5 are Monday to Friday. On the
        // first run they are saved, so later reads get a list back.
        weekdayStates = new ArrayList<Boolean>() {{
            add(false);
            add(true);
            add(true);
            add(true);
            add(true);
            add(true);
            add(false);
        }};

        if (AppPreferences.from(this).getWeekdayStates() == null) {
            AppPreferences.from(this).setWeekdayStates(weekdayStates);
        } else {
            weekdayStates = (ArrayList<Boolean>) AppPreferences.from(this).getWeekdayStates();
        }

        mondayView = (TextView) findViewById(R.id.mondayTextView);

       // Each of the seven day handlers works the same way. It flips the day's flag through
       // setWeekdayChecked, which repaints and saves the flag, and then reschedules, so the alarms
       // follow the new set of days.
       mondayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean state = !weekdayStates.get(Weekday.monday.index());

                setWeekdayChecked(mondayView, Weekday.monday, state);

                rescheduleReminders();
            }
        });

        tuesdayView = (TextView) findViewById(R.id.tuesdayTextView);

        tuesdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean state = !weekdayStates.get(Weekday.tuesday.index());

                setWeekdayChecked(tuesdayView, Weekday.tuesday, state);

                rescheduleReminders();
            }
        });

        wednesdayView = (TextView) findViewById(R.id.wednesdayTextView);

        wednesdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean state = !weekdayStates.get(Weekday.wednesday.index());

                setWeekdayChecked(wednesdayView, Weekday.wednesday, state);

                rescheduleReminders();
            }
        });

        thursdayView = (TextView) findViewById(R.id.thursdayTextView);

        thursdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean state = !weekdayStates.get(Weekday.thursday.index());

                setWeekdayChecked(thursdayView, Weekday.thursday, state);

                rescheduleReminders();
            }
        });

        fridayView = (TextView) findViewById(R.id.fridayTextView);

        fridayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean state = !weekdayStates.get(Weekday.friday.index());

                setWeekdayChecked(fridayView, Weekday.friday, state);

                rescheduleReminders();
            }
        });

        saturdayView = (TextView) findViewById(R.id.saturdayTextView);

        saturdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean state = !weekdayStates.get(Weekday.saturday.index());

                setWeekdayChecked(saturdayView, Weekday.saturday, state);

                rescheduleReminders();
            }
        });

        sundayView = (TextView) findViewById(R.id.sundayTextView);

        sundayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean state = !weekdayStates.get(Weekday.sunday.index());

                setWeekdayChecked(sundayView, Weekday.sunday, state);

                rescheduleReminders();
            }
        });

        reminderSwitch = (SwitchButton) findViewById(R.id.bedtimeReminderSwitchButton);
        // Turning the switch off makes rescheduleReminders cancel every alarm and reset the stored
        // bedtime to 0; turning it on registers the alarms for the current slot and days.
        reminderSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {


                animateHeight(isChecked, reminderContainer, 300);

                reminderEnabled = isChecked;
                AppPreferences.from(SleepTimerSettingsActivity.this).setReminderEnabled(reminderEnabled);
                rescheduleReminders();
            }
        });

        reminderSwitch.setChecked(reminderEnabled);
        // A duration of 0 snaps the reminder area to the stored state without animation.
        animateHeight(reminderEnabled, reminderContainer, 0);

        // Paints each day from its stored flag. Each call also writes the full list back to
        // preferences.
        setWeekdayChecked(mondayView, Weekday.monday, weekdayStates.get(Weekday.monday.index()));
        setWeekdayChecked(tuesdayView, Weekday.tuesday, weekdayStates.get(Weekday.tuesday.index()));
        setWeekdayChecked(wednesdayView, Weekday.wednesday, weekdayStates.get(Weekday.wednesday.index()));
        setWeekdayChecked(thursdayView, Weekday.thursday, weekdayStates.get(Weekday.thursday.index()));
        setWeekdayChecked(fridayView, Weekday.friday, weekdayStates.get(Weekday.friday.index()));
        setWeekdayChecked(saturdayView, Weekday.saturday, weekdayStates.get(Weekday.saturday.index()));
        setWeekdayChecked(sundayView, Weekday.sunday, weekdayStates.get(Weekday.sunday.index()));

        // Decides whether the running-timer summary or the option list is shown.
        updateSummary();

    }


    /**
     * Builds minute values: every 15 minutes below 2 hours, every 30 minutes up to 5.5 hours, then
     * hourly up to 12 hours. That gives 15 to 105 (7 values), 120 to 330 (8 values) and 360 to 720
     * (7 values), 22 options in all. SleepOption turns each value into seconds.
     */
    private ArrayList<SleepOption> createDurationOptions() {
        ArrayList<SleepOption> options = new ArrayList<>();
        for (int i = 15; i <= 720; i += 15) {
            if (i < 120 || (i % 30 == 0 && i < 360) || i % 60 == 0) {
                options.add(new SleepOption(i, durationMode));
            }
        }
        return options;
    }

    /**
     * Each value is an offset in minutes from the start of the current hour. startSleepTimer and
     * getTimeSpan split it into hours to add and a minute of the hour.
     */
    private ArrayList<SleepOption> createTimeOptions() {
        ArrayList<SleepOption> options = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int minute = cal.get(Calendar.MINUTE);

        // Moves to the next quarter hour and then one more, so the first choice is always more
        // than 15 minutes away. At minute 40: 40 < 45 gives 60, which is the next hour at :00. At
        // minute 45: 45 < 60 gives 75, which is the next hour at :15. At minute 0: 0 < 15 gives
        // 30.
        for (int i = 15; i <= 60; i += 15) {
            if (minute < i) {
                minute = i + 15;
                break;
            }
        }

        // A full day of quarter-hour choices, 96 options, starting from the rounded offset.
        for (int i = minute; i < minute + 60 * 24; i += 15) {
            options.add(new SleepOption(i, timeMode));
        }
        return options;
    }

    /**
     * Slot i covers minutes i from midnight, 0 to 1425, so there are 96 slots. Only the slot whose
     * seconds equal the stored bedtime starts enabled.
     */
    private ArrayList<ReminderTime> createReminderTimes() {
        ArrayList<ReminderTime> reminderTimes = new ArrayList<>();

        int bedtime = AppPreferences.from(this).getBedtimeSeconds();

        for (int i = 0; i < 60 * 24; i += 15) {
            // A stored bedtime of 0 matches the first slot, 12:00 AM.
            reminderTimes.add(new ReminderTime(i, bedtime == i * 60));
        }
        return reminderTimes;
    }

    /**
     * Updates the shared flag before saving, so preferences always hold the list as it is shown.
     */
    void setWeekdayChecked(View view, Weekday weekday, boolean on) {
        weekdayStates.set(weekday.index(), on);
        if (on) {
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_weekday_background_selected));
        } else {
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_weekday_background));
        }
        AppPreferences.from(this).setWeekdayStates(weekdayStates);
    }


    /**
     * Registers one exact wake-up broadcast. The request code is both the PendingIntent identity
     * and an extra the receiver can read.
     */
    void scheduleAlarm(Calendar cal, int requestCode, boolean repeat) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), RRBedtimeReminderReceiver.class);
        intent.putExtra("requestCode", requestCode);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
        // replaces its extras, so scheduling a code again replaces its earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This changes the caller's Calendar in place. rescheduleReminders relies on that order:
        // it sets the main alarm first and then the follow-up 10 minutes later from the same
        // object.
        if (repeat) {
            cal.add(Calendar.MINUTE, 10);
        }

        // API 23 and up can fire in Doze. API 19 and up need setExact for exact timing, and older
        // releases fire set alarms exactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Cancels all 14 possible alarms, request codes 1000 to 1006 and 2000 to 2006. PendingIntent
     * matching ignores extras, so an intent without the requestCode extra still matches the ones
     * created in scheduleAlarm.
     */
    void cancelAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), RRBedtimeReminderReceiver.class);

        for (int i = 0; i < 7; i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), i + alarmRequestBase, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);

            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), i + repeatRequestBase, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    void animateHeight(boolean expand, final View view, int duration) {

        // This cast requires the animated view to sit directly inside a LinearLayout.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

        // Expanding always ends at this fixed height, not at the content's measured height.
        final int height = getResources().getDimensionPixelSize(R.dimen.size_300);

        ValueAnimator valueAnimator;

        if (expand) {
            valueAnimator = ValueAnimator.ofInt(height);
        } else {
            valueAnimator = ValueAnimator.ofInt(height, 0);
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame writes the height and requests layout so that the parent applies it.
                params.height = (Integer) animator.getAnimatedValue();
                view.requestLayout();
            }
        });

        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * A running timer hides the option list and shows its expiry time with a cancel button. The
     * fade-out switch is set to match whether the timer is running.
     */
    private void updateSummary() {
        SleepTimer sleepTimer = SleepTimer.getInstance();

        View sumView = findViewById(R.id.summaryLayout);
        View listView = findViewById(android.R.id.list);

        if (sleepTimer.isRunning()) {
            sumView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            fadeOutSwitch.setChecked(true);
        } else {
            sumView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            fadeOutSwitch.setChecked(false);
        }

        TextView notificationView = (TextView) findViewById(R.id.notificationTextView);
        notificationView.setText("Sleep Timer expires at " + sleepTimer.getExpiryTime());

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelClicked(view);
            }
        });
    }

    /**
     * Alarms are rebuilt from scratch each time: all 14 are cancelled first, so days that were
     * unticked lose their alarms.
     */
    private void rescheduleReminders() {
        if (reminderEnabled) {
            cancelAlarms();

            for (int i = 0; i < reminderTimes.size(); i++) {
                ReminderTime reminderTime = reminderTimes.get(i);

                if (reminderTime.enabled) {

                    // The chosen slot is saved as the bedtime so that createReminderTimes can
                    // check it again next time.
                    AppPreferences.from(this).setBedtimeSeconds(reminderTime.seconds);

                    for (int j = 0; j < weekdayStates.size(); j++) {
                        if (weekdayStates.get(j)) {
                            Calendar schedule = reminderTime.toCalendar();
                            // DAY_OF_WEEK moves the date within the current calendar week. For
                            // example, on a Wednesday a Monday 22:00 alarm falls earlier in that
                            // week, so 7 days are added to reach next Monday.
                            schedule.set(Calendar.DAY_OF_WEEK, j + 1);

                            if (Calendar.getInstance().after(schedule)) {
                                schedule.add(Calendar.DATE, 7);
                            }
                            // The request code is the day index plus 1000, so each day replaces
                            // only its own alarm.
                            scheduleAlarm(schedule, j + alarmRequestBase, false);

                            if (repeatWeekly) {
                                // Adds a second alarm 10 minutes after each main alarm, under
                                // request code day plus 2000.
                                scheduleAlarm(schedule, j + repeatRequestBase, true);
                            }
                        }
                    }
                    // Only the first enabled slot is used; if no slot is enabled, the alarms stay
                    // cancelled and the stored bedtime is unchanged.
                    break;
                }
            }

        } else {
            // Bedtime 0 makes the hint reappear when the screen is opened again.
            AppPreferences.from(this).setBedtimeSeconds(0);
            cancelAlarms();
        }

        reminderHintView.setVisibility(reminderEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Stops the shared timer and refreshes the summary, which brings the option list back.
     */
    public void cancelClicked(View view) {
        SleepTimer sleepTimer = SleepTimer.getInstance();
        sleepTimer.cancel();

        Toast.makeText(getApplicationContext(), "Sleep timer canceled", Toast.LENGTH_LONG).show();

        updateSummary();
    }

    /**
     * Starts the shared timer from an option, using the mode stored in the option rather than the
     * current radio choice.
     */
    private void startSleepTimer(SleepOption option) {

        if (option.kind == durationMode) {
            int seconds = option.seconds;

            // Example: the 90-minute option holds 5400 seconds, so the timer expires 5,400,000 ms
            // from now.
            SleepTimer.getInstance().start(new Date(new Date().getTime() + (seconds * 1000)));
        } else {
            // Turns the option back into a clock time. The whole hours are added to the current
            // hour and the minute is set directly. For example, at 22:40 an option of 1500 minutes
            // (25 h) gives hrs 25, min 0, so the timer ends at 23:00 the next day.
            int min = ((option.seconds / 60) % 60);
            int hrs = (option.seconds / 3600);

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, hrs);
            cal.set(Calendar.MINUTE, min);

            SleepTimer.getInstance().start(cal.getTime());
        }

        // The toast uses the application context, so it still shows after the activity finishes.
        finish();

        Toast.makeText(getApplicationContext(), "Sleep timer ends in " + option.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Holds a minute value converted to seconds. In duration mode it is a length of time; in time
     * mode it is an offset from the start of the current hour, as built by createTimeOptions.
     */
    private class SleepOption {
        public int seconds;
        public int kind;

        public SleepOption(int aMinutes, int aKind) {
            seconds = aMinutes * 60;
            kind = aKind;
        }

        /**
         * Gives the remaining time and the end time. Example at 22:40 for the time option 60: the
         * minute is set to 0 and 1 hour is added, giving 23:00. The difference is 20 minutes, so
         * the text is "20 minutes at 11:00 PM".
         */
        public String toString() {
            int min = ((seconds / 60) % 60);
            int hrs = (seconds / 3600);

            Calendar cal = Calendar.getInstance();
            if (kind == durationMode) {
                cal.add(Calendar.SECOND, seconds);
            } else {
                cal.set(Calendar.MINUTE, min);
                cal.add(Calendar.HOUR, hrs);
            }

            Calendar now = Calendar.getInstance();
            now.setTime(new Date());

            long diff = cal.getTimeInMillis() - now.getTimeInMillis();
            // cal is created a few milliseconds before now, so the difference is slightly short,
            // for example 5399.998 s. Rounding gives back the whole second, 5400, so the minute
            // count does not come out one too low.
            long seconds = Math.round(diff / 1000.0);

            int minutes = (int) seconds / 60 % 60;
            int hours = (int) seconds / 3600;

            String string = "";

            if (hours != 0) {
                string = hours + " hour" + (hours != 1 ? "s" : "");
            }

            if (minutes != 0) {
                if (hours != 0) {
                    string += " ";
                }
                string += minutes + " minutes";
            }

            string += " at " + new SimpleDateFormat("hh:mm a").format(cal.getTime());
            return string;
        }

        /**
         * Shows the length, then the end time at 75% size in grey. For example, 90 minutes gives
         * "1 hour 30 minutes" and the time it ends.
         */
        public SpannableString getDurationSpan() {
            int seconds = this.seconds;

            int min = ((seconds / 60) % 60);
            int hrs = ((seconds / 3600) % 24);

            String string = "";

            if (hrs != 0) {
                string = hrs + " hour" + (hrs != 1 ? "s" : "");
            }

            if (min != 0) {
                if (hrs != 0) {
                    string += " ";
                }
                string += min + " minutes";
            }

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, seconds);

            String time = " " + new SimpleDateFormat("hh:mm a").format(cal.getTime());
            string += time;

            SpannableString spannableString = new SpannableString(string);
            // The span starts at the space before the time, so the space is styled too.
            spannableString.setSpan(new RelativeSizeSpan(0.75f), string.length() - time.length(), string.length(), 0);
            int color = getResources().getColor(R.color.colorGreyBB);

            spannableString.setSpan(new ForegroundColorSpan(color), string.length() - time.length(), string.length(), 0);

            return spannableString;
        }

        /**
         * Turns the offset back into a clock time in the same way as startSleepTimer. The date is
         * added so that times on the next day can be told apart, and the date part is small and
         * grey.
         */
        public SpannableString getTimeSpan() {
            int seconds = this.seconds;

            int min = ((seconds / 60) % 60);
            int hrs = (seconds / 3600);

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, hrs);
            cal.set(Calendar.MINUTE, min);

            String time = new SimpleDateFormat("hh:mm a").format(cal.getTime());
            String date = new SimpleDateFormat("MM/dd/yy").format(cal.getTime());

            String string = time + " " + date;

            SpannableString spannableString = new SpannableString(string);
            spannableString.setSpan(new RelativeSizeSpan(0.75f), time.length(), string.length(), 0);
            int color = getResources().getColor(R.color.colorGreyBB);

            spannableString.setSpan(new ForegroundColorSpan(color), time.length(), string.length(), 0);

            return spannableString;
        }
    }

    /**
     * A time of day stored as seconds after midnight. For example, slot 1350 minutes holds 81000
     * seconds, which is hours 22 and minute 30, shown as 10:30 PM.
     */
    private class ReminderTime {

        public int seconds;
        public boolean enabled;

        public ReminderTime(int aMinutes, boolean enabled) {
            seconds = aMinutes * 60;
            this.enabled = enabled;
        }

        public String toString() {
            int min = ((seconds / 60) % 60);
            int hrs = ((seconds / 3600) % 24);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hrs);
            cal.set(Calendar.MINUTE, min);
            cal.set(Calendar.SECOND, 0);

            return new SimpleDateFormat("hh:mm a").format(cal.getTime());
        }

        /**
         * Returns a new Calendar for today at this time with seconds zeroed, so the caller can
         * change its day and add minutes freely.
         */
        public Calendar toCalendar() {
            int min = ((seconds / 60) % 60);
            int hrs = ((seconds / 3600) % 24);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hrs);
            cal.set(Calendar.MINUTE, min);
            cal.set(Calendar.SECOND, 0);

            return cal;
        }
    }

    /**
     * Draws sleep options using the reminder row layout. mode chooses between the duration text
     * and the clock-time text.
     */
    private class DurationAdapter extends ArrayAdapter<SleepOption> {

        int mode;

        public DurationAdapter(Context context, List<SleepOption> options, int mode) {
            super(context, 0, options);

            this.mode = mode;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SleepTimerSettingsActivity.this).inflate(R.layout.item_reminder_time, parent, false);
            }

            TextView momentView = (TextView) convertView.findViewById(R.id.momentTextView);
            ImageView checkView = (ImageView) convertView.findViewById(R.id.checkImageView);
            // The check mark is hidden again on every call because rows are recycled.
            checkView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) momentView.getLayoutParams();
            // The row height is 12% of the screen width; for example, 1080 px gives 129 px.
            int height = (int) (getContext().getResources()
                    .getDisplayMetrics().widthPixels * 0.12);

            if (params == null) {
                momentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            } else {
                params.height = height;
            }

            // This cast needs the text view's parent in the row layout to be a RelativeLayout. The
            // rules are set again on each call, which is harmless for recycled rows.
            if (params != null) {
                if (Build.VERSION.SDK_INT >= 17) {
                    // removeRule exists only from API 17.
                    params.removeRule(RelativeLayout.CENTER_IN_PARENT);
                }

                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.size_16);
                params.rightMargin = params.leftMargin;
            }

            SleepOption option = getItem(position);
            if (mode == durationMode) {
                momentView.setText(option.getDurationSpan());
            } else {
                momentView.setText(option.getTimeSpan());
            }

            return convertView;
        }
    }

    /**
     * Shows the reminder slots, with a check mark on the enabled one.
     */
    private class ReminderTimeAdapter extends ArrayAdapter<ReminderTime> {

        public ReminderTimeAdapter(Context context, List<ReminderTime> reminderTimes) {
            super(context, 0, reminderTimes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SleepTimerSettingsActivity.this).inflate(R.layout.item_reminder_time, parent, false);
            }

            TextView momentView = (TextView) convertView.findViewById(R.id.momentTextView);
            ImageView checkView = (ImageView) convertView.findViewById(R.id.checkImageView);

            ViewGroup.LayoutParams params = momentView.getLayoutParams();
            int height = (int) (getContext().getResources()
                    .getDisplayMetrics().widthPixels * 0.12);

            if (params == null) {
                momentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            } else {
                params.height = height;
            }


            ReminderTime reminderTime = getItem(position);
            momentView.setText(reminderTime.toString());

            // Both branches set visibility because a recycled row may still carry the check mark
            // from another slot.
            if (reminderTime.enabled) {
                checkView.setVisibility(View.VISIBLE);
            } else {
                checkView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
