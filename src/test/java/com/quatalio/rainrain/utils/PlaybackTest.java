/*
 * Drives RRSoundService end to end under Robolectric. Each test binds the service through the
 * application's service provider and sends commands with executeCommand. It then checks the
 * results in three places: the events the event bus posts, the service's own queries, and private
 * fields reached by reflection, such as the media session, the per-track player wrappers and the
 * preview player. ExoPlayer works on its own thread, so every check that depends on playback goes
 * through waitFor, which idles the main looper in small steps. Events are collected by an observer
 * registered in setup, and awaitEvent consumes them from the front of that list.
 */
package com.quatalio.rainrain.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.lifecycle.Observer;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.ExoPlayer;

import com.quatalio.rainrain.R;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.models.RREventBusDataModel;
import com.quatalio.rainrain.models.RRSoundMixModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.models.RRTrackModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.audio.stream.LowPassProcessor;
import app.audio.stream.SineTremoloProcessor;
import app.util.CommandType;
import app.util.EventType;
import contentserver.ContentServerRule;
import events.EventBus;
import res.Integers;

/** The playback jobs, through RRSoundService as the application binds it, with sounds from the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Every event the bus delivers while the test observes lands here in arrival order; awaitEvent
     * removes entries up to and including the one it returns.
     */
    private final List<RREventBusDataModel> events = new ArrayList<>();
    /**
     * Held in a field so that removeObserver in stopObserving gets the same instance that
     * observeForever registered; a fresh method reference would not match and would stay
     * registered.
     */
    private final Observer<RREventBusDataModel> observer = events::add;
    /**
     * Serves sound downloads from a local server for each test and points the content base URL
     * setting at it. A test that changes that setting has it restored when the rule finishes.
     */
    @Rule
    public final ContentServerRule content = new ContentServerRule();
    private RainRainApplication app;
    private RRSoundService service;

    @Before
    public void bindService() throws Exception {
        app = (RainRainApplication) RuntimeEnvironment.getApplication();
        RRSoundService created = Robolectric.buildService(RRSoundService.class).create().get();
        // Makes Robolectric answer the application's bindService for RRSoundService with the
        // binder of the instance built above, so the provider ends up with that very object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RRSoundService.class), created.onBind(null));
        List<RRSoundService> handed = new ArrayList<>();
        // The listener only records the service it is handed; it returns null because the
        // provider's callback type expects a return value.
        app.getServiceProvider().addServiceListener(s -> { handed.add(s); return null; });
        // Binding completes through the main looper, so the service arrives only after waitFor has
        // idled it.
        waitFor(() -> !handed.isEmpty());
        service = app.getServiceProvider().getService();
        assertEquals(created, service);
        EventBus.getInstance().getEvents().observeForever(observer);
        // Drops whatever the observer received before the test's own commands, so awaitEvent only
        // matches events the test causes.
        events.clear();
    }

    @After
    public void stopObserving() {
        EventBus.getInstance().getEvents().removeObserver(observer);
    }

    @Test
    public void soundIsDownloadedThenPlaysPausesAndStops() throws Exception {
        RRSoundModel rain = sound(66);
        service.executeCommand(CommandType.PlaySound, rain);
        // The download is still running right after executeCommand returns, so the command starts
        // it asynchronously rather than waiting for it.
        assertTrue(service.isDownloading(rain));
        awaitEvent(EventType.DidPlaySound);
        assertTrue(new File(app.getFilesDir(), "rainrainoriginal.m4a").isFile());
        // DidPlaySound can arrive before ExoPlayer reports that it is playing, because the player
        // prepares on its own thread.
        waitFor(() -> player(0).isPlaying());
        assertTrue(service.isSoundPlaying(rain));

        service.executeCommand(CommandType.PauseSound, rain);
        awaitEvent(EventType.DidPauseSound);
        assertFalse(service.isSoundPlaying(rain));
        assertFalse(player(0).isPlaying());
        // Here the data is a track index rather than a sound model, so the paused track at slot 0
        // is resumed instead of a new sound being loaded.
        service.executeCommand(CommandType.PlaySound, 0);
        awaitEvent(EventType.DidPlaySound);
        waitFor(() -> player(0).isPlaying());
        assertEquals(0, service.getActiveIndex());

        // A new sound replaces the active slot's sound; past the last slot it gets a new track
        service.executeCommand(CommandType.PlaySound, sound(69));
        awaitEvent(EventType.DidPlaySound);
        assertEquals(69, service.getTrack(0).getSoundId());
        // With one track, index 1 is one past the last slot, so the next PlaySound appends a
        // second track instead of replacing one.
        service.executeCommand(CommandType.SetActiveTrackIndex, 1);
        service.executeCommand(CommandType.PlaySound, rain);
        waitFor(() -> service.getTrackCount() == 2 && player(1).isPlaying());
        // Removing slot 0 shifts the rest down. The rain track that was at index 1 becomes index
        // 0, which is why sound 66 is read back at slot 0.
        service.executeCommand(CommandType.StopSound, 0);
        assertEquals(0, awaitEvent(EventType.DidStopSound).getData());
        assertEquals(66, service.getTrack(0).getSoundId());
        service.executeCommand(CommandType.StopAllSounds, null);
        awaitEvent(EventType.DidStopAllSounds);
        assertEquals(0, service.getTrackCount());

        // The same server under a path it does not serve, so the download fails; the rule restores
        // the setting after the test.
        System.setProperty("rainrain.contentBaseUrl", content.baseUrl() + "missing/");
        RRSoundModel forest = sound(4);
        service.executeCommand(CommandType.PlaySound, forest);
        // The failure event carries the sound model itself, the download flag is cleared, and no
        // track is added for the sound.
        assertEquals(forest, awaitEvent(EventType.SoundDownloadFailed).getData());
        assertFalse(service.isDownloading(forest));
        assertEquals(0, service.getTrackCount());
    }

    @Test
    public void playAllAndPauseAllAlsoFromNotificationAndMediaButtonThenSwipeAwayDeletes() throws Exception {
        service.executeCommand(CommandType.PlaySound, sound(66));
        waitFor(() -> service.getTrackCount() == 1 && player(0).isPlaying());
        // The service runs in the foreground, and its playback notification is the last one
        // Robolectric recorded for it.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // While sounds play, the first action offers pause all; after PauseAllSounds it changes to
        // play all.
        assertEquals(app.getString(R.string.fullscreenactivity_pause_all_sound_action), notification.actions[0].title.toString());
        assertNotNull(notification.getLargeIcon());
        // Read by reflection because the session is a private field of the service.
        MediaSessionCompat session = (MediaSessionCompat) field(service, "mediaSession");
        // The notification carries the session's framework token, which ties it to the media
        // session's playback state.
        assertEquals(session.getSessionToken().getToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        MediaControllerCompat controller = session.getController();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        service.executeCommand(CommandType.PauseAllSounds, null);
        awaitEvent(EventType.DidPauseAllSounds);
        assertFalse(service.isAnyPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        assertEquals(app.getString(R.string.fullscreenactivity_play_all_sound_action),
                shadowOf(service).getLastForegroundNotification().actions[0].title.toString());
        service.executeCommand(CommandType.PlayAllSounds, null);
        awaitEvent(EventType.DidPlayAllSounds);
        waitFor(() -> player(0).isPlaying());

        // The notification's pause action goes to the media button receiver, which starts the service with it
        notification = shadowOf(service).getLastForegroundNotification();
        // Cleared so that getNextStartedService returns the start made by the media button
        // receiver and not an earlier one.
        shadowOf(app).clearStartedServices();
        // The action's pending intent is unwrapped to the intent it would send, and that intent is
        // delivered to the receiver by hand.
        new MediaButtonReceiver().onReceive(app, shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        Intent pauseButton = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, RRSoundService.class), pauseButton.getComponent());
        // Each call gets a new start id (1, 2, 3 in this test), as separate starts of the service
        // would have.
        pressMediaButton(pauseButton, 1);
        awaitEvent(EventType.DidPauseAllSounds);
        assertFalse(service.isAnyPlaying());

        // A bare media button intent with a play key-down event, as a headset would send, resumes
        // all sounds.
        pressMediaButton(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)), 2);
        awaitEvent(EventType.DidPlayAllSounds);
        waitFor(() -> player(0).isPlaying());

        // The delete intent fires when the notification is swiped away; it targets the service
        // itself and is delivered here through onStartCommand.
        Intent delete = shadowOf(shadowOf(service).getLastForegroundNotification().deleteIntent).getSavedIntent();
        assertEquals(new ComponentName(app, RRSoundService.class), delete.getComponent());
        service.onStartCommand(delete, 0, 3);
        awaitEvent(EventType.DidDelete);
        assertEquals(0, service.getTrackCount());
        // Besides clearing all tracks, handling the delete intent makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyReleasesTheMediaSession() throws Exception {
        // A command runs first so that the session is read from a service that has already handled
        // work.
        service.executeCommand(CommandType.PauseAllSounds, null);
        MediaSessionCompat session = (MediaSessionCompat) field(service, "mediaSession");
        // Called directly, since Robolectric does not destroy the service on its own here.
        service.onDestroy();
        // A released session has let go of its callback
        assertNull(field(session.getMediaSession(), "mCallback"));
    }

    @Test
    public void bedtimeReminderFiredWhileASoundPlaysLeavesThePlaybackNotification() throws Exception {
        service.executeCommand(CommandType.PlaySound, sound(66));
        waitFor(() -> service.getTrackCount() == 1 && player(0).isPlaying());
        // The reminder posts a notification of its own while playback is running.
        new RRBedtimeReminderReceiver().onReceive(app, new Intent());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Two notifications are expected: the reminder and the playback notification.
        assertEquals(2, notifications.size());
        // The playback notification is still the one under NOTIFICATION_ID, so the reminder did
        // not replace it.
        assertEquals(shadowOf(service).getLastForegroundNotification(), notifications.getNotification(Integers.NOTIFICATION_ID));
    }

    @Test
    public void mixPlaysEveryTrackWithItsOwnSettings() throws Exception {
        // Three sounds with different settings, so that a setting copied onto the wrong track
        // would show up.
        ArrayList<RRTrackModel> tracks = new ArrayList<>(Arrays.asList(
                new RRTrackModel(66, 0.5f, 0.2f, -1f, false),
                new RRTrackModel(69, 0.8f, 0f, 0.5f, false),
                new RRTrackModel(4, 0.3f, 0.6f, 1f, false)));
        RRSoundMixModel mix = new RRSoundMixModel(tracks, 0);
        service.executeCommand(CommandType.PlaySoundMix, mix);
        assertEquals(mix, awaitEvent(EventType.DidPlaySoundMix).getData());
        // Every track of the mix needs its own player, and all three must be playing.
        waitFor(() -> service.getTrackCount() == 3 && player(0).isPlaying() && player(1).isPlaying() && player(2).isPlaying());
        for (int i = 0; i < 3; i++) {
            RRTrackModel track = service.getTrack(i);
            // Tracks are matched by sound id rather than by position, so the check does not depend
            // on the order in which tracks come up.
            RRTrackModel expected = tracks.stream().filter(t -> t.getSoundId() == track.getSoundId()).findFirst().get();
            // A delta of zero because settings are expected to be copied unchanged. The player's
            // volume gets 1e-6 because it goes through float handling in ExoPlayer.
            assertEquals(expected.getVolume(), track.getVolume(), 0f);
            assertEquals(expected.getSoften(), track.getSoften(), 0f);
            assertEquals(expected.getOscillate(), track.getOscillate(), 0f);
            assertEquals(expected.getVolume(), player(i).getVolume(), 1e-6f);
        }
        assertTrue(service.mixMatchesPlaying(mix));
    }

    @Test
    public void aNewMixReleasesTheOldPlayers() throws Exception {
        service.executeCommand(CommandType.PlaySound, sound(66));
        waitFor(() -> service.getTrackCount() == 1 && player(0).isPlaying());
        ExoPlayer old = player(0);
        service.executeCommand(CommandType.PlaySoundMix, new RRSoundMixModel(new ArrayList<>(Arrays.asList(new RRTrackModel(69, 1f, 0f, -1f, false))), 0));
        // Checked without waiting: the old player is released by the time executeCommand returns.
        assertTrue(old.isReleased());
    }

    @Test
    public void trackVolumeSoftenAndOscillateReachPlayerAndProcessors() throws Exception {
        service.executeCommand(CommandType.PlaySound, sound(66));
        waitFor(() -> service.getTrackCount() == 1 && player(0).isPlaying());
        // Each setting command takes a list of track index and value; here track 0 goes to volume
        // 0.4.
        service.executeCommand(CommandType.SetVolume, new ArrayList<>(Arrays.asList(0, 0.4f)));
        service.executeCommand(CommandType.SetSoften, new ArrayList<>(Arrays.asList(0, 1f)));
        service.executeCommand(CommandType.SetOscillatorSpeed, new ArrayList<>(Arrays.asList(0, 1f)));
        assertEquals(0.4f, player(0).getVolume(), 1e-6f);
        assertEquals(1f, service.getTrack(0).getSoften(), 0f);
        // Follows the private chain from the track's player wrapper to its sink factory and
        // low-pass filter. Soften 1 shows up there as a 700 Hz cutoff.
        assertEquals(700f, (float) field(field(field(soundPlayer(0), "sinkFactory"), "lowPass"), "cutoffHz"), 0f);
        // The tremolo gain moves only as the track's audio passes through its processor
        waitFor(() -> service.getTremoloGain(0) < 0.9f);
    }

    // The sink hands each processor buffers of any length; a shorter one after a longer one goes on from the same filter state
    @Test
    public void softenFiltersAShorterBufferOnFromTheLongerOne() throws Exception {
        // Two filters set up identically: one sees six samples in one buffer, the other sees them
        // as 4, 1 and 1.
        LowPassProcessor whole = new LowPassProcessor(), split = new LowPassProcessor();
        for (LowPassProcessor soften : Arrays.asList(whole, split)) {
            soften.setCutoff(1000f);
            soften.configure(new AudioProcessor.AudioFormat(44100, 1, C.ENCODING_PCM_FLOAT));
            // Flush after configure so that both filters start from the same cleared state with
            // the new format.
            soften.flush();
        }
        float[] expected = process(whole, 1, 1, 1, 1, 1, 1);
        process(split, 1, 1, 1, 1);
        process(split, 1);
        // The split filter's sixth sample must equal the whole filter's expected[5] exactly. That
        // holds only if the state left after the 4-sample and 1-sample buffers carries into the
        // next call.
        assertEquals(expected[5], process(split, 1)[0], 0f);
    }

    // Both effects read and write float samples: 16-bit PCM is refused at configure, not played as floats
    @Test
    public void oscillateAndSoftenRefuseIntegerPcm() {
        // 16-bit integer PCM, which neither effect accepts.
        AudioProcessor.AudioFormat pcm16 = new AudioProcessor.AudioFormat(44100, 1, C.ENCODING_PCM_16BIT);
        assertThrows(AudioProcessor.UnhandledAudioFormatException.class, () -> new SineTremoloProcessor().configure(pcm16));
        assertThrows(AudioProcessor.UnhandledAudioFormatException.class, () -> new LowPassProcessor().configure(pcm16));
    }

    @Test
    public void sleepTimerFadesInItsLastQuarterHourThenStopsAll() throws Exception {
        service.executeCommand(CommandType.PlaySound, sound(66));
        waitFor(() -> service.getTrackCount() == 1 && player(0).isPlaying());
        app.getSleepTimer().start();
        // 450,000 ms is 7.5 minutes, half of the last quarter hour of 900,000 ms, so the fade
        // should put the track at about half volume.
        app.getSleepTimer().setExpiry(new Date(System.currentTimeMillis() + 450_000));
        // Ten seconds of looper time let the timer's scheduled update run and apply the fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0.5f, player(0).getVolume(), 0.01f);

        // An expiry already in the past makes the timer's next update stop every sound.
        app.getSleepTimer().setExpiry(new Date(System.currentTimeMillis() - 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitEvent(EventType.DidStopAllSounds);
        assertEquals(0, service.getTrackCount());
    }

    @Test
    public void muteUnderTheSleepTimerFadesFromTheLevelHeard() throws Exception {
        service.executeCommand(CommandType.PlaySound, sound(66));
        waitFor(() -> service.getTrackCount() == 1 && player(0).isPlaying());
        app.getSleepTimer().start();
        app.getSleepTimer().setExpiry(new Date(System.currentTimeMillis() + 450_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The timer has already faded the track to 0.5 when mute starts its own fade.
        service.executeCommand(CommandType.MuteAllSounds, null);
        // The fade's first step is the timer's 0.5, not 0.5 scaled by the timer once more
        assertEquals(0.5f, player(0).getVolume(), 0.01f);
    }

    @Test
    public void previewPlaysFiveSecondsWhileTracksAreMuted() throws Exception {
        service.executeCommand(CommandType.PlaySound, sound(66));
        waitFor(() -> service.getTrackCount() == 1 && player(0).isPlaying());
        // Tracks are muted first so that the preview plays over silence.
        service.executeCommand(CommandType.MuteAllSounds, null);
        RRSoundModel storm = sound(69);
        service.executeCommand(CommandType.PlayPreviewSound, storm);
        assertEquals(storm, awaitEvent(EventType.DidPlayPreviewSound).getData());
        // The preview has its own player, kept apart from the track players, in a private wrapper.
        ExoPlayer preview = (ExoPlayer) field(field(service, "previewPlayer"), "player");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second in, the muted track stays at 0 while the preview plays at full volume.
        assertEquals(0f, player(0).getVolume(), 0f);
        assertEquals(1f, preview.getVolume(), 0f);
        assertTrue(preview.getPlaybackState() != Player.STATE_IDLE);
        // After six seconds in all, the preview has gone back to idle, so it plays for five
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Player.STATE_IDLE, preview.getPlaybackState());

        service.executeCommand(CommandType.StopPreviewSound, null);
        // Unmuting after the preview is stopped brings the track back to full volume within a
        // second.
        service.executeCommand(CommandType.UnmuteAllSounds, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, player(0).getVolume(), 0f);
    }

    @Test
    public void destroyReleasesThePreviewPlayer() throws Exception {
        // The preview player already exists right after binding, before any preview has been asked
        // for.
        ExoPlayer preview = (ExoPlayer) field(field(service, "previewPlayer"), "player");
        service.onDestroy();
        assertTrue(preview.isReleased());
    }

    // The service hands the button to its media session; Robolectric has no system media session service, so the
    // test hands it on to the session's callback as that service does.
    private void pressMediaButton(Intent button, int startId) throws Exception {
        // The service receives the intent first, as it would from the system.
        service.onStartCommand(button, 0, startId);
        // The framework MediaSession that sits under the compat session.
        Object session = ((MediaSessionCompat) field(service, "mediaSession")).getMediaSession();
        Object callbackStub = field(session, "mCbStub");
        // Looked up with the full parameter list of the session's callback binder. The call passes
        // the app's package name, zeros for the numeric arguments and no result receiver.
        Method onMediaButton = callbackStub.getClass().getMethod("onMediaButton",
                String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class);
        onMediaButton.setAccessible(true);
        onMediaButton.invoke(callbackStub, app.getPackageName(), 0, 0, button, 0, null);
    }

    private static float[] process(AudioProcessor processor, float... samples) {
        // A direct buffer in native byte order with 4 bytes per float, because the processors read
        // float PCM; six samples make 24 bytes.
        ByteBuffer input = ByteBuffer.allocateDirect(4 * samples.length).order(ByteOrder.nativeOrder());
        input.asFloatBuffer().put(samples);
        // The output is read right after queueInput, so this helper relies on the processor
        // producing output for each input buffer at once.
        processor.queueInput(input);
        FloatBuffer output = processor.getOutput().asFloatBuffer();
        float[] out = new float[output.remaining()];
        output.get(out);
        return out;
    }

    private RRSoundModel sound(int id) {
        return app.getSoundRepository().findSoundById(id);
    }

    private Object soundPlayer(int index) throws Exception {
        // The service keeps one wrapper per track in a private list, in track index order.
        return ((List<?>) field(service, "players")).get(index);
    }

    private ExoPlayer player(int index) {
        try {
            return (ExoPlayer) field(soundPlayer(index), "player");
        } catch (Exception e) {
            // Reflection throws checked exceptions, so they are wrapped here; that lets player be
            // called inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only finds fields declared on the object's own runtime class, not on
        // its superclasses, so the names must be fields of that exact class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private RREventBusDataModel awaitEvent(EventType type) throws InterruptedException {
        waitFor(() -> events.stream().anyMatch(e -> e.getType() == type));
        // The earliest event of this type is taken, even when several have arrived.
        RREventBusDataModel event = events.stream().filter(e -> e.getType() == type).findFirst().get();
        // That event and everything before it are removed. For example, if the list holds
        // DidPlaySound and then DidPauseSound, awaiting DidPauseSound clears both, and a later
        // wait for DidPlaySound needs a new event.
        events.subList(0, events.indexOf(event) + 1).clear();
        return event;
    }

    // ExoPlayer runs on its own thread: idle the main looper in small steps until the condition holds
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds, each advancing the main looper by 10 ms and sleeping 2 ms of real
        // time so ExoPlayer's thread can progress. That is about 20 s of looper time before giving
        // up.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
