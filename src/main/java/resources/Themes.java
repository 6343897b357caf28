package resources;

import com.quatalio.rainrain.R;

/** Style resource ids, by the names the code uses. */
public final class Themes {
    /**
     * Read from the generated ids, so a renamed style fails to compile here.
     */
    public static final int alertDialog = R.style.alertDialog;
    public static final int trackSettingsDialog = R.style.trackSettingsDialog;
}
