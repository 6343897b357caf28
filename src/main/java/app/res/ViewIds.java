package app.res;

import com.quatalio.rainrain.R;

public final class ViewIds {
    public static final int doNotShowButton = R.id.doNotShowButton;
    public static final int headerTitle = R.id.headerTitle;
    public static final int headline = R.id.headline;
    public static final int itemAction = R.id.itemAction;
    public static final int itemActive = R.id.itemActive;
    public static final int itemCheck = R.id.itemCheck;
    public static final int itemFavorite = R.id.itemFavorite;
    public static final int itemImage = R.id.itemImage;
    public static final int itemPremium = R.id.itemPremium;
    public static final int itemProgress = R.id.itemProgress;
    public static final int itemTitle = R.id.itemTitle;
    public static final int o = R.id.o;
    public static final int openSettingsButton = R.id.openSettingsButton;
    public static final int x0 = R.id.x0;
}
