package resources;

import com.quatalio.rainrain.R;

/** Ids of the app's resources, under the names the code reads them by. */
public final class LayoutIds {
    public static final int premium_options_view = R.layout.premium_options_view;
}
