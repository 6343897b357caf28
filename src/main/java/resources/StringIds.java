/*
 * Collects string resource ids into static fields, one per resource. Most fields take the
 * resource's own name, in either upper or lower case. Names that differ only in case point at
 * distinct resources, so the exact spelling decides which string a caller gets.
 */
package resources;

import com.quatalio.rainrain.R;

/** String resource ids, by the names the code uses. */
public final class StringIds {
    /**
     * Three numbered bullets, each split into a TITLE and a DETAIL string, with the number pairing
     * a title to its detail.
     */
    public static final int BULLET_1_DETAIL = R.string.BULLET_1_DETAIL;
    public static final int BULLET_1_TITLE = R.string.BULLET_1_TITLE;
    public static final int BULLET_2_DETAIL = R.string.BULLET_2_DETAIL;
    public static final int BULLET_2_TITLE = R.string.BULLET_2_TITLE;
    public static final int BULLET_3_DETAIL = R.string.BULLET_3_DETAIL;
    public static final int BULLET_3_TITLE = R.string.BULLET_3_TITLE;
    /**
     * Two continue-button labels, kept as separate resources.
     */
    public static final int BUTTON_CONTINUE_PREMIUM = R.string.BUTTON_CONTINUE_PREMIUM;
    public static final int BUTTON_CONTINUE_TRIAL = R.string.BUTTON_CONTINUE_TRIAL;
    /**
     * The title and message for a failed download, kept as a pair.
     */
    public static final int downloadFailedMessage = R.string.downloadFailedMessage;
    public static final int downloadFailedTitle = R.string.downloadFailedTitle;
    public static final int emptyTrack = R.string.emptyTrack;
    public static final int HEADLINE = R.string.HEADLINE;
    /**
     * The name and description strings for a notification channel.
     */
    public static final int notificationChannelDescription = R.string.notificationChannelDescription;
    public static final int notificationChannelName = R.string.notificationChannelName;
    public static final int OPTION_TAG = R.string.OPTION_TAG;
    public static final int pauseAll = R.string.pauseAll;
    public static final int pausedSoundName = R.string.pausedSoundName;
    public static final int playAll = R.string.playAll;
    /**
     * Format strings; whatever arguments they take are filled in by the callers that format them.
     */
    public static final int price_format = R.string.price_format;
    public static final int price_yearly_upsell_format = R.string.price_yearly_upsell_format;
    /**
     * Five QUESTION strings plus QUESTION_TAG, all in upper case like the resources they point at.
     */
    public static final int QUESTION_FALL_ASLEEP = R.string.QUESTION_FALL_ASLEEP;
    public static final int QUESTION_SLEEP_DURATION = R.string.QUESTION_SLEEP_DURATION;
    public static final int QUESTION_TAG = R.string.QUESTION_TAG;
    public static final int QUESTION_USE_RAIN = R.string.QUESTION_USE_RAIN;
    public static final int QUESTION_WAKE_AT_NIGHT = R.string.QUESTION_WAKE_AT_NIGHT;
    public static final int QUESTION_WAKING_UP = R.string.QUESTION_WAKING_UP;
    /**
     * Twelve template fields: three prefixes, each with a monthly and an annually form, both plain
     * and capitalized.
     */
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
    /**
     * TRIAL_DESCRIPTION and trial_description_format are different resources; so are
     * TRIAL_DESCRIPTION_SUB and trial_description_sub_format.
     */
    public static final int TRIAL_DESCRIPTION = R.string.TRIAL_DESCRIPTION;
    public static final int trial_description_format = R.string.trial_description_format;
    public static final int TRIAL_DESCRIPTION_SUB = R.string.TRIAL_DESCRIPTION_SUB;
    public static final int trial_description_sub_format = R.string.trial_description_sub_format;
    public static final int TRIAL_TITLE = R.string.TRIAL_TITLE;
}
