package res;

import com.quatalio.rainrain.R;

// aapt takes only [a-z0-9_.] in a file's name, so a field may point at a file under another name.
public final class DrawableIds {
    /**
     * The camelCase names are the code's, and the snake_case names on the right are the resource
     * files.
     */
    public static final int favoriteOff = R.drawable.favorite_off;
    public static final int favoriteOn = R.drawable.favorite_on;
    public static final int premiumLocked = R.drawable.premium_locked;
    public static final int premiumUnlocked = R.drawable.premium_unlocked;
}
