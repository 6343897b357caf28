package res;

import com.quatalio.rainrain.R;

// aapt takes only [a-z0-9_.] in a file's name, so a field may point at a file under another name.
public final class LayoutIds {
    public static final int categoryRow = R.layout.category_row;
    /**
     * This field keeps the resource's own snake_case name, unlike its neighbours.
     */
    public static final int fragment_sound_list = R.layout.fragment_sound_list;
    public static final int soundRow = R.layout.sound_row;
}
