/*
 * Checks that favourite sounds and mixes saved by one FavoriteManager are read back by a new one
 * built on the same application and sound repository. Mixes are matched by their sound ids in any
 * order, but with counts. Each test builds a fresh manager to check what earlier ones saved,
 * including a mix entry written straight into the "favorites" preferences.
 */
package app.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.models.RREventBusDataModel;
import com.quatalio.rainrain.models.RRSoundMixModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.models.RRTrackModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.EventType;
import events.EventBus;

@RunWith(RobolectricTestRunner.class)
public class FavoriteManagerTest {

    private final RainRainApplication app = (RainRainApplication) RuntimeEnvironment.getApplication();
    private final SoundRepository repository = app.getSoundRepository();

    /**
     * Builds one track per id, all with the same fixed settings, so mixes made here differ only in
     * their sound ids; for example, tracks(4, 5) gives two tracks for sounds 4 and 5.
     */
    private ArrayList<RRTrackModel> tracks(int... soundIds) {
        ArrayList<RRTrackModel> tracks = new ArrayList<>();
        for (int id : soundIds) tracks.add(new RRTrackModel(id, 1f, 0f, -1f, false));
        return tracks;
    }

    @Test
    public void favouritesLastAcrossManagersAndMixChangesUpdateTheMixerButton() {
        List<EventType> events = new ArrayList<>();
        // Records the type of every event the bus delivers, so the test can check that adding a
        // mix leaves the mixer's favourite-button update as the last one.
        EventBus.getInstance().getEvents().observeForever((RREventBusDataModel e) -> events.add(e.getType()));
        RRSoundModel forestRain = repository.findSoundById(4);
        FavoriteManager first = new FavoriteManager(app, repository);
        first.toggleFavoriteSound(forestRain);
        first.addFavoriteMix(new RRSoundMixModel(tracks(4, 5), 0));
        assertEquals(EventType.DoUpdateMixerFavoriteButton, events.get(events.size() - 1));

        // A fresh manager reads what the first one saved, and the mix saved as sounds 4, 5 is
        // found as 5, 4.
        FavoriteManager reloaded = new FavoriteManager(app, repository);
        assertTrue(reloaded.isFavoriteSound(forestRain));
        assertEquals("forestrain.m4a", reloaded.getFavoriteSounds().getValue().get(0).getSoundFileName());
        assertTrue(reloaded.isFavoriteMix(tracks(5, 4)));

        reloaded.toggleFavoriteSound(forestRain);
        // Removal matches the same reordered tracks, so the third manager sees no favourite sound
        // and no mix.
        reloaded.removeFavoriteMix(new RRSoundMixModel(tracks(5, 4), 0));
        FavoriteManager third = new FavoriteManager(app, repository);
        assertFalse(third.isFavoriteSound(forestRain));
        assertTrue(third.getFavoriteMixes().getValue().isEmpty());
    }

    @Test
    public void legacyMixLoadsAndIsFoundByItsSoundsAsMultiset() {
        // Written before the manager is built, because a manager reads the stored favourites when
        // it is created; the entry uses short keys, with one track in named-key form.
        app.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("favoriteMixes",
                "[{\"b\":[{\"a\":{\"a\":\"forest\",\"c\":\"4\"},\"b\":\"0.5\"},{\"a\":{\"a\":\"12\",\"d\":\"5\"},\"b\":\"1\"},"
                        + "{\"sound\":{\"id\":\"4\"},\"volume\":\"0.3\"}],\"c\":\"7\"}]").commit();
        FavoriteManager favorites = new FavoriteManager(app, repository);
        RRSoundMixModel legacy = favorites.getFavoriteMixes().getValue().get(0);
        assertEquals("7", legacy.getItemId());
        assertEquals(0.5f, legacy.getTracks().get(0).getVolume(), 0f);
        // The name joins each track's sound name in track order, so the repeated sound 4 appears
        // twice.
        assertEquals("Forest Rain, Rain Downpour, Forest Rain", RRSoundMixModel.mixNameFor(repository, legacy));

        // Matching counts each sound: two of sound 4 and one of sound 5 match in any order, while
        // two of 5, or a single 4, do not.
        assertTrue(favorites.isFavoriteMix(tracks(5, 4, 4)));
        assertFalse(favorites.isFavoriteMix(tracks(4, 5, 5)));
        assertFalse(favorites.isFavoriteMix(tracks(4, 5)));

        ArrayList<RRTrackModel> tweaked = tracks(4, 4, 5);
        tweaked.get(0).setVolume(0.2f);
        // Updating with the same multiset of sounds replaces the stored mix rather than adding
        // one, and a reloaded manager keeps the new order 4, 4, 5 and the changed volume.
        favorites.updateFavoriteMix(new RRSoundMixModel(tweaked, 0));
        List<RRSoundMixModel> mixes = new FavoriteManager(app, repository).getFavoriteMixes().getValue();
        assertEquals(1, mixes.size());
        assertEquals(Arrays.asList(4, 4, 5), Arrays.asList(mixes.get(0).getTracks().get(0).getSoundId(),
                mixes.get(0).getTracks().get(1).getSoundId(), mixes.get(0).getTracks().get(2).getSoundId()));
        assertEquals(0.2f, mixes.get(0).getTracks().get(0).getVolume(), 0f);
    }
}
