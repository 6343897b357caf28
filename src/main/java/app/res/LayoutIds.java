package app.res;

import com.quatalio.rainrain.R;

public final class LayoutIds {
    // aapt takes only [a-z0-9_.] in a file's name, so the layout file is battery_optimization.xml.
    public static final int batteryOptimization = R.layout.battery_optimization;
}
