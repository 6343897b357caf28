package app.res;

import com.quatalio.rainrain.R;

// aapt takes only [a-z0-9_.] in a file's name, so a field may point at a file under another name.
public final class LayoutIds {
    public static final int g = R.layout.g;
    public static final int listHeader = R.layout.list_header;
    public static final int soundListItem = R.layout.sound_list_item;
}
