package resources;

import com.quatalio.rainrain.R;

/** Ids of the app's resources, under the names the code reads them by. */
public final class StringIds {
    public static final int price_format = R.string.price_format;
    public static final int price_yearly_upsell_format = R.string.price_yearly_upsell_format;
    public static final int template_ply_annually = R.string.template_ply_annually;
    public static final int template_ply_capitalized_annually = R.string.template_ply_capitalized_annually;
    public static final int template_ply_capitalized_monthly = R.string.template_ply_capitalized_monthly;
    public static final int template_ply_monthly = R.string.template_ply_monthly;
    public static final int template_pp_annually = R.string.template_pp_annually;
    public static final int template_pp_capitalized_annually = R.string.template_pp_capitalized_annually;
    public static final int template_pp_capitalized_monthly = R.string.template_pp_capitalized_monthly;
    public static final int template_pp_monthly = R.string.template_pp_monthly;
    public static final int template_ss_annually = R.string.template_ss_annually;
    public static final int template_ss_capitalized_annually = R.string.template_ss_capitalized_annually;
    public static final int template_ss_capitalized_monthly = R.string.template_ss_capitalized_monthly;
    public static final int template_ss_monthly = R.string.template_ss_monthly;
    public static final int trial_description_format = R.string.trial_description_format;
    public static final int trial_description_sub_format = R.string.trial_description_sub_format;
}
