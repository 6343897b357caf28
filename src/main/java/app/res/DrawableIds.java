package app.res;

import com.quatalio.rainrain.R;

// aapt takes only [a-z0-9_.] in a file's name, so a field may point at a file under another name.
public final class DrawableIds {
    public static final int empty_oval = R.drawable.empty_oval;
    public static final int fadeout = R.drawable.fadeout;
    public static final int fadeoutclicked = R.drawable.fadeoutclicked;
    /**
     * lockIcon and unlockedIcon show the premium_locked and premium_unlocked images.
     */
    public static final int lockIcon = R.drawable.premium_locked;
    public static final int oval = R.drawable.oval;
    public static final int removeFavoriteIcon = R.drawable.remove_favorite_icon;
    public static final int unlockedIcon = R.drawable.premium_unlocked;
}
