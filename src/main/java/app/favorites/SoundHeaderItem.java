/*
 * Marks the sounds header; type 3 is the highest, so it sorts first.
 */
package app.favorites;

import app.list.ListItem;

public class SoundHeaderItem implements ListItem {

    @Override
    public int getType() {
        return 3;
    }
}
