package app.res;

import com.quatalio.rainrain.R;

public final class StringIds {
    public static final int batteryOptimizationHeadline = R.string.batteryOptimizationHeadline;
    public static final int batteryOptimizationIgnored = R.string.batteryOptimizationIgnored;
}
