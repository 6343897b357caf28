/*
 * Wraps one favorite mix and asks the sound service, fetched again on every call, whether the mix
 * is active or playing; when there is no service, both answers are false.
 */
package app.favorites;

import com.quatalio.rainrain.models.RRSoundMixModel;
import com.quatalio.rainrain.utils.RRSoundService;

import app.list.ListItem;

public final class MixItem implements ListItem {

    private final RRSoundMixModel mix;
    private final RRSoundService.ServiceProvider serviceProvider;

    public MixItem(RRSoundMixModel mix, RRSoundService.ServiceProvider serviceProvider) {
        this.mix = mix;
        this.serviceProvider = serviceProvider;
    }

    public RRSoundMixModel getMix() {
        return mix;
    }

    public boolean isActive() {
        RRSoundService rrSoundService = serviceProvider.getService();
        if (rrSoundService != null) {
            return rrSoundService.mixMatchesAll(mix);
        } else {
            return false;
        }
    }

    public boolean isPlaying() {
        RRSoundService rrSoundService = serviceProvider.getService();
        if (rrSoundService != null) {
            return rrSoundService.mixMatchesPlaying((mix));
        } else {
            return false;
        }
    }

    /**
     * Type 0 is the lowest of the four, so mixes sort to the end of the list.
     */
    @Override
    public int getType() {
        return 0;
    }
}
