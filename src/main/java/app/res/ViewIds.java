package app.res;

import com.quatalio.rainrain.R;

/** R.id ids under the names the code reads. */
public final class ViewIds {
    public static final int R_text = R.id.R_text;
    public static final int activeSleepTimer = R.id.activeSleepTimer;
    public static final int bedtimeList = R.id.bedtimeList;
    public static final int bedtimeSwitch = R.id.bedtimeSwitch;
    public static final int cancelButton = R.id.cancelButton;
    public static final int durationRadio = R.id.durationRadio;
    public static final int fridayView = R.id.fridayView;
    public static final int hiddenLabel = R.id.hiddenLabel;
    public static final int mondayView = R.id.mondayView;
    public static final int saturdayView = R.id.saturdayView;
    public static final int selected_timer = R.id.selected_timer;
    public static final int sleepTimerSwitch = R.id.sleepTimerSwitch;
    public static final int stimer_bedtime_container = R.id.stimer_bedtime_container;
    public static final int stimer_container = R.id.stimer_container;
    public static final int sts_back_button = R.id.sts_back_button;
    public static final int sundayView = R.id.sundayView;
    public static final int thursdayView = R.id.thursdayView;
    public static final int timeRadio = R.id.timeRadio;
    public static final int timer_text = R.id.timer_text;
    public static final int tuesdayView = R.id.tuesdayView;
    public static final int wednesdayView = R.id.wednesdayView;
}
