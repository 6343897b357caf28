package com.quatalio.rainrain.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.util.PendingIntentFlags;

import com.quatalio.rainrain.R;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.activities.SleepTimerSettingsActivity;

import java.util.Calendar;

/**
 * Receives the bedtime alarms that SleepTimerSettingsActivity sets (request code 1000 + day index for the reminder,
 * 2000 + day index for the fade-out alarm 10 minutes later; day index 0 is Sunday): shows the bedtime reminder
 * notification, which opens the app, and sets the same alarm again for the next week.
 */
public class RRBedtimeReminderReceiver extends BroadcastReceiver {

    /**
     * Changing this id makes a new channel. The user's settings on the old one do not carry over.
     */
    private static final String CHANNEL_ID = "bedtime_reminder";
    /** Its own id, apart from the sound service's playback notification (res.Integers.NOTIFICATION_ID). */
    private static final int NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra falls back to 1000, the Sunday reminder.
        int requestCode = intent.getIntExtra(SleepTimerSettingsActivity.REQUEST_CODE_PARAM, 1000);
        showNotification(context);
        scheduleNextWeek(context, requestCode);
    }

    private void showNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. Creating an existing channel again only updates its
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.bedtime_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // This is the launcher intent limited to this package, so a tap opens the app's main
        // activity.
        Intent openApp = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The id is fixed, so each reminder replaces the one before. setAutoCancel removes it on
        // tap.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.oval)
                .setContentTitle(context.getString(R.string.bedtime_reminder_title))
                .setContentText(context.getString(R.string.bedtime_reminder_text))
                .setContentIntent(PendingIntent.getActivity(context, 0, openApp, PendingIntentFlags.flags()))
                .setAutoCancel(true)
                .build());
    }

    /** Sets the alarm at the stored bedtime on its weekday, at the next such moment after now. */
    private void scheduleNextWeek(Context context, int requestCode) {
        int seconds = RainRainApplication.getInstance().getSettingsStore().getReminderTime();
        Calendar c = Calendar.getInstance();
        // requestCode % 1000 is the day index 0..6 for both the 1000s and the 2000s, and +1 maps
        // it to Calendar's Sunday = 1. For example, 2003 gives 3 + 1 = 4, Wednesday.
        c.set(Calendar.DAY_OF_WEEK, requestCode % 1000 + 1);
        // The time is in seconds. For example, 79500 gives hour 22 and minute 1325 % 60 = 5.
        c.set(Calendar.HOUR_OF_DAY, (seconds / 3600) % 24);
        // Alarms in the 2000s are 10 minutes later. A minute of 50 or more becomes 60+, which the
        // lenient Calendar carries into the next hour.
        c.set(Calendar.MINUTE, (seconds / 60) % 60 + (requestCode >= 2000 ? 10 : 0));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Setting DAY_OF_WEEK stays within the current week, so the moment may already be past.
        // Adding 7 days moves it to next week.
        if (!c.after(Calendar.getInstance())) {
            c.add(Calendar.DAY_OF_MONTH, 7);
        }
        Intent intent = new Intent(context, RRBedtimeReminderReceiver.class)
                .putExtra(SleepTimerSettingsActivity.REQUEST_CODE_PARAM, requestCode);
        // The same request code and target as the alarm that just fired, so this PendingIntent
        // replaces that one rather than adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntentFlags.flags());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12, exact alarms need permission. Without it an inexact alarm is set, which
        // the system may delay, also in idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
        }
    }
}
