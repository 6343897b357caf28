/*
 * Gives each view id of the app's layouts a static int under the name the code looks it up by.
 * Each field holds the same number as its R.id entry, so findViewById gets the same view with
 * either. The fields are in name order, not layout or screen order.
 */
package app.res;

import com.quatalio.rainrain.R;

/** Ids of the app's resources, under the names the code reads them by. */
public final class ViewIds {
    /**
     * Since a field is just a copy of the id, views are still found only in a layout that declares
     * that id.
     */
    public static final int A = R.id.A;
    public static final int activeSleepTimer = R.id.activeSleepTimer;
    public static final int bedtimeList = R.id.bedtimeList;
    public static final int bedtimeSwitch = R.id.bedtimeSwitch;
    public static final int cancelButton = R.id.cancelButton;
    public static final int doNotShowButton = R.id.doNotShowButton;
    public static final int durationRadio = R.id.durationRadio;
    public static final int F0 = R.id.F0;
    /**
     * The seven day views are listed alphabetically here, not Sunday-first as Weekday orders them.
     * Code that pairs a Weekday with its view has to match them by name, not by position.
     */
    public static final int fridayView = R.id.fridayView;
    public static final int G0 = R.id.G0;
    public static final int H0 = R.id.H0;
    public static final int headerTitle = R.id.headerTitle;
    public static final int headline = R.id.headline;
    public static final int hiddenLabel = R.id.hiddenLabel;
    public static final int I0 = R.id.I0;
    public static final int itemAction = R.id.itemAction;
    public static final int itemActive = R.id.itemActive;
    public static final int itemCheck = R.id.itemCheck;
    public static final int itemFavorite = R.id.itemFavorite;
    public static final int itemImage = R.id.itemImage;
    public static final int itemPremium = R.id.itemPremium;
    public static final int itemProgress = R.id.itemProgress;
    public static final int itemTitle = R.id.itemTitle;
    public static final int J0 = R.id.J0;
    /**
     * j0 and J0 are different fields, since Java names are case-sensitive.
     */
    public static final int j0 = R.id.j0;
    public static final int k0 = R.id.k0;
    public static final int l0 = R.id.l0;
    public static final int m0 = R.id.m0;
    public static final int mondayView = R.id.mondayView;
    public static final int n = R.id.n;
    public static final int n0 = R.id.n0;
    public static final int o = R.id.o;
    public static final int o0 = R.id.o0;
    public static final int openSettingsButton = R.id.openSettingsButton;
    public static final int p0 = R.id.p0;
    public static final int q0 = R.id.q0;
    public static final int r0 = R.id.r0;
    /**
     * This field is named R_text, not R, so it does not hide the imported R class. That is why the
     * short R.id form works in this class, unlike in StringIds.
     */
    public static final int R_text = R.id.R_text;
    public static final int saturdayView = R.id.saturdayView;
    public static final int selected_timer = R.id.selected_timer;
    public static final int sleepTimerSwitch = R.id.sleepTimerSwitch;
    public static final int stimer_bedtime_container = R.id.stimer_bedtime_container;
    public static final int stimer_container = R.id.stimer_container;
    public static final int sts_back_button = R.id.sts_back_button;
    public static final int sundayView = R.id.sundayView;
    public static final int thursdayView = R.id.thursdayView;
    public static final int timer_text = R.id.timer_text;
    public static final int timeRadio = R.id.timeRadio;
    public static final int tuesdayView = R.id.tuesdayView;
    public static final int wednesdayView = R.id.wednesdayView;
    public static final int x0 = R.id.x0;
}
