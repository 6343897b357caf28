package app.res;

import com.quatalio.rainrain.R;

public final class StringIds {
    public static final int batteryOptimizationHeadline = R.string.batteryOptimizationHeadline;
    public static final int batteryOptimizationIgnored = R.string.batteryOptimizationIgnored;
    public static final int mixesHeaderTitle = R.string.mixesHeaderTitle;
    public static final int permission_name_alarm = R.string.permission_name_alarm;
    public static final int permission_name_notification = R.string.permission_name_notification;
    public static final int permissions_dismiss = R.string.permissions_dismiss;
    public static final int permissions_grant_alarm = R.string.permissions_grant_alarm;
    public static final int permissions_grant_both = R.string.permissions_grant_both;
    public static final int permissions_grant_notification = R.string.permissions_grant_notification;
    public static final int permissions_requires_message = R.string.permissions_requires_message;
    public static final int permissions_requires_title = R.string.permissions_requires_title;
    public static final int remaining = R.string.remaining;
    public static final int soundsHeaderTitle = R.string.soundsHeaderTitle;
}
