package app.res;

import com.quatalio.rainrain.R;

public final class StringIds {
    public static final int batteryOptimizationHeadline = R.string.batteryOptimizationHeadline;
    public static final int batteryOptimizationIgnored = R.string.batteryOptimizationIgnored;
    public static final int mixesHeaderTitle = R.string.mixesHeaderTitle;
    public static final int soundsHeaderTitle = R.string.soundsHeaderTitle;
}
