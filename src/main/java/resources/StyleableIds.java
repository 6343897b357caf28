package resources;

import com.quatalio.rainrain.R;

/** Ids of the app's resources, under the names the code reads them by. */
public final class StyleableIds {
    /**
     * The array passed when reading this styleable; the two constants below are indexes into it.
     */
    public static final int[] PremiumOptionsView = R.styleable.PremiumOptionsView;
    public static final int PremiumOptionsView_layout = R.styleable.PremiumOptionsView_layout;
    public static final int PremiumOptionsView_optionsHidden = R.styleable.PremiumOptionsView_optionsHidden;
}
