/*
 * Each field is initialised from one R.drawable id, so a caller reads this class rather than R
 * directly.
 */
package resources;

import com.quatalio.rainrain.R;

/** Drawable resource ids, by the names the code uses. */
public final class DrawableIds {
    public static final int favoriteMix = R.drawable.favorite_mix;
    public static final int favoriteMixOutline = R.drawable.favorite_mix_outline;
    public static final int pause = R.drawable.pause;
    /**
     * The pause and play drawables each come in a single form and an "all" form, held as separate
     * resources.
     */
    public static final int pauseAll = R.drawable.pause_all;
    public static final int play = R.drawable.play;
    public static final int playAll = R.drawable.play_all;
    public static final int removeTrack = R.drawable.remove_track;
    public static final int trackSettings = R.drawable.track_settings;
    public static final int trackShade = R.drawable.track_shade;
}
