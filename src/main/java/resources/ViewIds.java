package resources;

import com.quatalio.rainrain.R;

/** View ids, by the names the code uses. */
public final class ViewIds {
    public static final int addButton = R.id.addButton;
    public static final int expandingImage = R.id.expandingImage;
    public static final int favoritesContainer = R.id.favoritesContainer;
    public static final int mediaRouteButton = R.id.mediaRouteButton;
    public static final int mixFavoriteButton = R.id.mixFavoriteButton;
    public static final int monthly_option = R.id.monthly_option;
    public static final int monthly_price = R.id.monthly_price;
    public static final int monthly_upsell = R.id.monthly_upsell;
    public static final int options_container = R.id.options_container;
    public static final int playAllButton = R.id.playAllButton;
    public static final int premiumButton = R.id.premiumButton;
    public static final int purchase_button = R.id.purchase_button;
    public static final int settingsAnchor = R.id.settingsAnchor;
    public static final int settingsClose = R.id.settingsClose;
    public static final int settingsOscillateGroup = R.id.settingsOscillateGroup;
    public static final int settingsOscillateLevel = R.id.settingsOscillateLevel;
    public static final int settingsOscillateSpeed = R.id.settingsOscillateSpeed;
    public static final int settingsOscillateSwitch = R.id.settingsOscillateSwitch;
    public static final int settingsSoften = R.id.settingsSoften;
    public static final int settingsSoundName = R.id.settingsSoundName;
    public static final int settingsVolume = R.id.settingsVolume;
    public static final int sleepTimerButton = R.id.sleepTimerButton;
    public static final int sliderContainer = R.id.sliderContainer;
    public static final int tabLayout = R.id.tabLayout;
    public static final int trackContainer = R.id.trackContainer;
    public static final int trackListFrame = R.id.trackListFrame;
    public static final int trial_description = R.id.trial_description;
    public static final int trial_description_sub = R.id.trial_description_sub;
    public static final int trial_title = R.id.trial_title;
    public static final int viewPager = R.id.viewPager;
    public static final int volumeBar = R.id.volumeBar;
    public static final int yearly_option = R.id.yearly_option;
    public static final int yearly_price = R.id.yearly_price;
    public static final int yearly_upsell = R.id.yearly_upsell;
}
