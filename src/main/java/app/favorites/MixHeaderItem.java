/*
 * Marks the mixes header; type 1 sorts it between sound and mix entries.
 */
package app.favorites;

import app.list.ListItem;

final class MixHeaderItem implements ListItem {

    @Override
    public int getType() {
        return 1;
    }
}
