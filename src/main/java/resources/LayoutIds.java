package resources;

import com.quatalio.rainrain.R;

/** Layout resource ids, by the names the code uses. */
public final class LayoutIds {
    public static final int activityFullscreen = R.layout.activity_fullscreen;
    /**
     * The field names mix cases, but each points at the snake_case layout file on the right.
     */
    public static final int ONBOARDING = R.layout.onboarding;
    public static final int premium_options_view = R.layout.premium_options_view;
    public static final int trackSettingsDialog = R.layout.track_settings_dialog;
}
