package resources;

import com.quatalio.rainrain.R;

/** String resource ids, by the names the code uses. */
public final class StringIds {
    public static final int downloadFailedMessage = R.string.downloadFailedMessage;
    public static final int downloadFailedTitle = R.string.downloadFailedTitle;
    public static final int emptyTrack = R.string.emptyTrack;
    public static final int notificationChannelDescription = R.string.notificationChannelDescription;
    public static final int notificationChannelName = R.string.notificationChannelName;
    public static final int pauseAll = R.string.pauseAll;
    public static final int pausedSoundName = R.string.pausedSoundName;
    public static final int playAll = R.string.playAll;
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
