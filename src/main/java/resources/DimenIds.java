package resources;

import com.quatalio.rainrain.R;

/** Dimension resource ids, by the names the code uses. */
public final class DimenIds {
    /**
     * res.DimenIds has the same simple name, so code using both must qualify one.
     */
    public static final int controlsHeight = R.dimen.controlsHeight;
    public static final int trackSettingsWidth = R.dimen.trackSettingsWidth;
}
