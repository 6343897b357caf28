package app.res;

import com.quatalio.rainrain.R;

/** R.layout ids under the names the code reads. */
public final class LayoutIds {
    public static final int activity_sleep_timer_settings = R.layout.activity_sleep_timer_settings;
    public static final int stimer_entry = R.layout.stimer_entry;
}
