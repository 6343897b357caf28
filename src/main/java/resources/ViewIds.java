package resources;

import com.quatalio.rainrain.R;

/** Ids of the app's resources, under the names the code reads them by. */
public final class ViewIds {
    public static final int monthly_option = R.id.monthly_option;
    public static final int monthly_price = R.id.monthly_price;
    public static final int monthly_upsell = R.id.monthly_upsell;
    public static final int options_container = R.id.options_container;
    public static final int purchase_button = R.id.purchase_button;
    public static final int trial_description = R.id.trial_description;
    public static final int trial_description_sub = R.id.trial_description_sub;
    public static final int trial_title = R.id.trial_title;
    public static final int yearly_option = R.id.yearly_option;
    public static final int yearly_price = R.id.yearly_price;
    public static final int yearly_upsell = R.id.yearly_upsell;
}
