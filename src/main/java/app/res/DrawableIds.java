package app.res;

import com.quatalio.rainrain.R;

/** R.drawable ids under the names the code reads. */
public final class DrawableIds {
    public static final int empty_oval = R.drawable.empty_oval;
    public static final int fadeout = R.drawable.fadeout;
    public static final int fadeoutclicked = R.drawable.fadeoutclicked;
    public static final int oval = R.drawable.oval;
}
