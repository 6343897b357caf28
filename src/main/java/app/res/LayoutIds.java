package app.res;

import com.quatalio.rainrain.R;

/** Ids of the app's resources, under the names the code reads them by. */
public final class LayoutIds {
    public static final int activity_sleep_timer_settings = R.layout.activity_sleep_timer_settings;
    /**
     * Fields in camelCase map to snake_case layout files, as with batteryOptimization.
     */
    public static final int batteryOptimization = R.layout.battery_optimization;
    public static final int f = R.layout.f;
    public static final int g = R.layout.g;
    public static final int j = R.layout.j;
    public static final int k = R.layout.k;
    public static final int listHeader = R.layout.list_header;
    public static final int soundListItem = R.layout.sound_list_item;
    public static final int stimer_entry = R.layout.stimer_entry;
}
