package app.res;

import com.quatalio.rainrain.R;

/** Ids of the app's resources, under the names the code reads them by. */
public final class DimenIds {
    public static final int b = R.dimen.b;
    /**
     * These are dimension resource ids, not pixel sizes; resolve them through Resources.
     */
    public static final int listImageHeight = R.dimen.listImageHeight;
    public static final int listImageMaxWidth = R.dimen.listImageMaxWidth;
    public static final int spacing_medium = R.dimen.spacing_medium;
    public static final int timer_picker_height = R.dimen.timer_picker_height;
}
