package app.res;

import com.quatalio.rainrain.R;

/** R.dimen ids under the names the code reads. */
public final class DimenIds {
    public static final int spacing_medium = R.dimen.spacing_medium;
    public static final int timer_picker_height = R.dimen.timer_picker_height;
}
