package app.res;

import com.quatalio.rainrain.R;

/** R.color ids under the names the code reads. */
public final class ColorIds {
    /**
     * Copies the id once at class load; code reads this field in place of R.
     */
    public static final int eggplant = R.color.eggplant;
}
