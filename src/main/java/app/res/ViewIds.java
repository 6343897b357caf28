package app.res;

import com.quatalio.rainrain.R;

public final class ViewIds {
    public static final int doNotShowButton = R.id.doNotShowButton;
    public static final int headline = R.id.headline;
    public static final int openSettingsButton = R.id.openSettingsButton;
}
