/*
 * Wraps one favorite sound; type 2 sorts it after the sounds header and before the mixes header.
 */
package app.favorites;

import com.quatalio.rainrain.models.RRSoundModel;

import app.list.ListItem;

final class SoundItem implements ListItem {

    private final RRSoundModel model;

    SoundItem(RRSoundModel model) {
        this.model = model;
    }

    RRSoundModel getModel() {
        return model;
    }

    @Override
    public int getType() {
        return 2;
    }
}
