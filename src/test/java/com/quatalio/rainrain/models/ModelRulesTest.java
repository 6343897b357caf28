/*
 * Checks model and settings rules without a running player. It covers how RainRainSoundTypeAdapter
 * reads legacy and current track JSON, set identity of sound models, and mix matching and premium
 * checks against the built-in SoundRepository. It also covers the sleep timer's fade and weekday
 * storage. The timer test moves the main looper forward with Robolectric so its scheduled ticks
 * run in virtual time. The settings test rereads through a new SettingsStore to show the values
 * outlive one store instance.
 */
package com.quatalio.rainrain.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import app.animation.SleepTimer;
import app.sounds.SettingsStore;
import app.sounds.SoundRepository;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Tracks are read and written through the custom adapter, so legacy and current key names go
     * through one path.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(RRTrackModel.class, new RainRainSoundTypeAdapter()).create();

    /**
     * Each track has volume 1, soften 0, oscillate -1 and the flag false; only the sound ids
     * differ.
     */
    private static ArrayList<RRTrackModel> tracks(int... soundIds) {
        ArrayList<RRTrackModel> tracks = new ArrayList<>();
        for (int id : soundIds) {
            tracks.add(new RRTrackModel(id, 1f, 0f, -1f, false));
        }
        return tracks;
    }

    @Test
    public void legacyTrackJsonLoadsUnderShortAndLongKeys() {
        // With short keys and a name in a, the id comes from c (69), and the volume is read from b
        // even though it is quoted.
        RRTrackModel shortKeys = gson.fromJson("{\"a\":{\"a\":\"rain\",\"c\":\"69\",\"d\":\"7\"},\"b\":\"0.4\"}", RRTrackModel.class);
        assertEquals(69, shortKeys.getSoundId());
        assertEquals(0.4f, shortKeys.getVolume(), 0f);

        // When a holds a number, the id is taken from d instead (7, not 69); with no b, volume
        // falls back to 1 and oscillate to -1.
        RRTrackModel numericKey = gson.fromJson("{\"a\":{\"a\":\"12\",\"c\":\"69\",\"d\":\"7\"}}", RRTrackModel.class);
        assertEquals(7, numericKey.getSoundId());
        assertEquals(1f, numericKey.getVolume(), 0f);
        assertEquals(-1f, numericKey.getOscillate(), 0f);

        // Long keys name the same fields, and their numbers may also arrive as strings.
        RRTrackModel longKeys = gson.fromJson("{\"sound\":{\"id\":\"4\"},\"volume\":\"0.25\"}", RRTrackModel.class);
        assertEquals(4, longKeys.getSoundId());
        assertEquals(0.25f, longKeys.getVolume(), 0f);

        // A write through the adapter followed by a read keeps every field; soften is compared
        // within 1e-6 instead of exactly.
        RRTrackModel written = gson.fromJson(gson.toJson(new RRTrackModel(66, 0.5f, 0.3f, 2f, true)), RRTrackModel.class);
        assertEquals(66, written.getSoundId());
        assertEquals(0.5f, written.getVolume(), 0f);
        assertEquals(0.3f, written.getSoften(), 1e-6f);
        assertEquals(2f, written.getOscillate(), 0f);
    }

    @Test
    public void soundsOfOneFileAreOneSetMember() {
        RRSoundModel rain = new RRSoundModel("Rain", "rain.m4a", 66, "rain", 1L, "Rain", false);
        RRSoundModel renamed = new RRSoundModel("Soft rain", "rain.m4a", 67, "rain", 1L, "Rain", false);
        // The two models differ only in name and id but share file and code, so the set holds one
        // element.
        assertEquals(1, new HashSet<>(Arrays.asList(rain, renamed)).size());
    }

    @Test
    public void mixMatchesTracksAsMultisetOfSounds() {
        SoundRepository repository = new SoundRepository();
        RRSoundMixModel mix = new RRSoundMixModel(tracks(66, 66, 69), 0);
        // Order is ignored but counts matter: 66,66,69 matches 69,66,66 but not 66,69,69, and a
        // shorter or empty list fails.
        assertTrue(RRSoundMixModel.tracksMatch(repository, mix, tracks(69, 66, 66)));
        assertFalse(RRSoundMixModel.tracksMatch(repository, mix, tracks(66, 69, 69)));
        assertFalse(RRSoundMixModel.tracksMatch(repository, mix, tracks(66, 69)));
        assertFalse(RRSoundMixModel.tracksMatch(repository, mix, Collections.emptyList()));
        // A mix with no tracks matches a null track list.
        assertTrue(RRSoundMixModel.tracksMatch(repository, new RRSoundMixModel(new ArrayList<>(), 0), null));
    }

    @Test
    public void mixIsPremiumWhenAnyTrackSoundIsPremium() {
        SoundRepository repository = new SoundRepository();
        RRSoundMixModel free = new RRSoundMixModel(tracks(66, 69), 0);
        RRSoundMixModel locked = new RRSoundMixModel(tracks(66, 150), 0);
        assertFalse(RRSoundMixModel.isPremium(repository, free));
        // Sound 150 is premium and 66 and 69 are not, so one premium track makes the mix premium,
        // and premiumTracksFor returns just that track.
        assertTrue(RRSoundMixModel.isPremium(repository, locked));
        List<RRTrackModel> premium = RRSoundMixModel.premiumTracksFor(repository, locked);
        assertEquals(1, premium.size());
        assertEquals(150, premium.get(0).getSoundId());
    }

    @Test
    public void sleepTimerFadesInLastQuarterHourThenFinishes() {
        SleepTimer timer = new SleepTimer();
        List<String> calls = new ArrayList<>();
        timer.setListener(new SleepTimer.SleepTimerListener() {
            @Override public void onStarted() { calls.add("started"); }
            @Override public void onVolumeChanged(float volume) { calls.add("volume"); }
            @Override public void onExpired() { calls.add("finished"); }
        });
        timer.start();
        // Thirty minutes away lies before the fade window, so the volume stays at 1.
        timer.setExpiry(new Date(System.currentTimeMillis() + 30 * 60 * 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1f, timer.getVolume(), 0f);

        // 450 seconds is half of the last quarter hour (900 s), so the volume is about halfway,
        // 0.5.
        timer.setExpiry(new Date(System.currentTimeMillis() + 450 * 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0.5f, timer.getVolume(), 0.01f);

        // An expiry already past ends the timer and brings the volume back to 1; the listener saw
        // one start, one volume change and one expiry, in that order.
        timer.setExpiry(new Date(System.currentTimeMillis() - 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(timer.isActive());
        assertEquals(1f, timer.getVolume(), 0f);
        assertEquals(Arrays.asList("started", "volume", "finished"), calls);
    }

    @Test
    public void settingsStoreKeepsWeekdaysAsBitMask() {
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        // With nothing stored, the weekday list is empty, not seven false values.
        assertEquals(Collections.emptyList(), store.getWeekdays());
        List<Boolean> days = Arrays.asList(true, false, true, false, false, false, true);
        store.setWeekdays(days);
        // A new store over the same application reads back the same seven flags, so they are
        // persisted and not held per instance.
        assertEquals(days, new SettingsStore(RuntimeEnvironment.getApplication()).getWeekdays());
    }
}
