/*
 * Copies view ids from the generated R class into static fields of the same names, so callers read
 * this class instead of R.
 */
package res;

import com.quatalio.rainrain.R;

public final class ViewIds {
    public static final int categoryTitle = R.id.categoryTitle;
    /**
     * The favourites tab's list is looked up through this id in the tab tests.
     */
    public static final int recycler_view = R.id.recycler_view;
    public static final int soundDownloaded = R.id.soundDownloaded;
    public static final int soundFavorite = R.id.soundFavorite;
    public static final int soundImage = R.id.soundImage;
    public static final int soundPaused = R.id.soundPaused;
    public static final int soundPlaying = R.id.soundPlaying;
    public static final int soundPremium = R.id.soundPremium;
    public static final int soundProgress = R.id.soundProgress;
    public static final int soundTitle = R.id.soundTitle;
}
