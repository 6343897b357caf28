package resources;

import com.quatalio.rainrain.R;

/** Raw resource ids, by the names the code uses. */
public final class RawIds {
    /**
     * Raw resources are named without their extension, so this is res/raw/rain_video of any type.
     */
    public static final int RAIN_VIDEO = R.raw.rain_video;
}
