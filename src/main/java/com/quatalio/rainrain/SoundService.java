/*
 * Plays sounds from an Android service in up to three mixed slots, each driven by a LogTagSource,
 * plus one SoundPlayer kept apart for previews. Commands arrive as intent actions in
 * onStartCommand, as calls from bound clients through SoundBinder, or through the ControlListener
 * methods. Starting a new sound downloads it by id, and the callback stores the sound and its Uri
 * at the slot that was current when the request began, then starts that slot. The players, sounds
 * and uris lists are indexed by slot minus one, and volumes always keeps three entries. Slot
 * changes are usually followed by updateUi and updateNotification, which broadcast the playing
 * state and keep a foreground notification that lists the slot sounds.
 */
package com.quatalio.rainrain;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quatalio.rainrain.c.Preset;
import com.quatalio.rainrain.c.PresetItem;
import com.quatalio.rainrain.c.Sound;
import com.quatalio.rainrain.f.ControlListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoundService extends Service
        implements PlaybackListener, ControlListener {

    /**
     * Action of the local broadcast sent by broadcastPlayingState on every updateUi call.
     */
    public static String playingStateEvent = "EVENT_SOUND_PLAYING_STATE_CHANGED";

    /**
     * Preview player, separate from the slot players; onCreate assigns it, so it is null until the
     * service has been created.
     */
    public static SoundPlayer player;
    /**
     * updateUi skips the view refresh while this is null.
     */
    public static FullscreenActivity activity;
    /**
     * Holds the first SoundService constructed; later instances do not replace it.
     */
    public static SoundService instance = null;

    private static final String tag = "SoundService";
    /**
     * Slot players: index 0 is slot 1. Entries are appended when playSound finds no player for the
     * current slot.
     */
    private List<LogTagSource> players = new ArrayList<>();
    /**
     * Being a list, it can hold the same id more than once: each setLoading(true) adds one entry
     * and each setLoading(false) removes one, so isLoading stays true until every load of that id
     * has finished.
     */
    private List<String> soundIds = new ArrayList<>(); // A set of loading sound id's
    /**
     * Sounds whose download has finished, at index slot minus one; nothing is stored here while a
     * request is still running.
     */
    private List<Sound> sounds = new ArrayList<>();
    /**
     * Uris returned by finished downloads, kept parallel to sounds so togglePlayback and playSound
     * can reload a slot.
     */
    private List<Uri> uris = new ArrayList<>();

    /**
     * Per-slot volume multipliers. removeCurrentSlot removes one entry and appends 1f, so the size
     * stays three.
     */
    private final List<Float> volumes = new ArrayList<>(Arrays.asList(1f, 1f, 1f));
    private float masterVolume = 1f;

    /**
     * Slots are numbered from 1; every list lookup subtracts one.
     */
    final int INITIAL_SLOT = 1;
    private final int MAX_SLOTS = 3;
    int currentSlot = INITIAL_SLOT;

    private NotificationCompat.Builder builder = null;

    public SoundService() {
        if (instance == null) {
            instance = this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceHolder.getInstance().service = this;
        for (LogTagSource source : players) source.load(null, null, this);
        player = new SoundPlayer(this);
    }

    /**
     * Each action maps to one method. The play actions read a Serializable "extra", and any
     * exception they raise is logged rather than rethrown. START_NOT_STICKY means the system does
     * not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "play_sound":
                    try {
                        playSound((Sound) intent.getSerializableExtra("extra"));
                    } catch (Exception e) {
                        Log.e(tag, e.getLocalizedMessage());
                    }
                    break;
                case "play_preview_sound":
                    try {
                        playPreview((Sound) intent.getSerializableExtra("extra"));
                    } catch (Exception e) {
                        Log.e(tag, e.getLocalizedMessage());
                    }
                    break;
                case "play_mix":
                    try {
                        playMix((Preset) intent.getSerializableExtra("extra"));
                    } catch (Exception e) {
                        Log.e(tag, e.getLocalizedMessage());
                    }
                    break;
                case "terminate_sound":
                    removeCurrentSlot();
                    break;
                case "stop_playing_preview":
                    stopPreview();
                    break;
                // createDeleteIntent sends delete_action when the notification is dismissed, so
                // dismissing it releases all slot players.
                case "delete_action":
                case "release":
                    releaseAll();
                    stopForeground(true);
                    break;
                case "stop_playing":
                    stopPlayback();
                    stopForeground(true);
                    break;
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Releases each player but leaves them in the players list; playMix clears the list itself
     * after calling this.
     */
    public void releaseAll() {
        if (players != null) {
            for (LogTagSource source : players) {
                if (source != null) {
                    source.release();
                }
            }
        }
        stopForeground(true);
    }

    void selectSlot(int slot) {
        currentSlot = slot;
        updateUi();
        updateNotification();
    }

    /**
     * Changes only the field, unlike selectSlot, which also refreshes the UI and the notification.
     */
    public void setCurrentSlot(int slot) {
        currentSlot = slot;
    }

    /**
     * Pauses the slot if it is playing. Otherwise it reloads the slot's stored Uri and sound and
     * plays them. It returns without refreshing when the slot has no player or no finished
     * download.
     */
    void togglePlayback(int slot) {
        currentSlot = slot;
        LogTagSource source = getPlayer(currentSlot);
        if (source == null) return;
        if (source.isPlaying()) {
            source.pause();
        } else {
            // uris grows only when a download completes. For example, slot 2 with a player but
            // uris of size 1 still has its download pending, so there is nothing to play yet.
            if (uris.size() <= (currentSlot - 1)) {
                return;
            }
            source.load(uris.get(currentSlot - 1), sounds.get(currentSlot - 1), this);
            source.play();
        }
        updateUi();
        updateNotification();
    }

    /**
     * Returns null for slots above MAX_SLOTS and for slots that have no player yet.
     */
    private LogTagSource getPlayer(int slot) {
        if (slot > MAX_SLOTS) return null;
        if (players.size() >= slot) {
            return players.get(slot - 1);
        } else {
            return null;
        }
    }

    /**
     * Null when the slot has no finished download.
     */
    Sound getSound(int slot) {
        if (sounds.size() < slot) return null;
        return sounds.get(slot - 1);
    }

    /**
     * Marks the sound as loading until the download callback runs. A null path is only reported to
     * Crashlytics; a good path is played on the shared preview player.
     */
    public void playPreview(final Sound sound) {
        setLoading(sound, true);

        DownloadRequest request = new DownloadRequest("http://cdn.example/content/v2/" + sound.id, new DownloadCallback() {

            @Override
            public void onDownloadComplete(DownloadRequest request, String uriString) {
                setLoading(sound, false);
                if (uriString == null) {
                    Crashlytics.log("URL returned no path " + request.url);
                    Crashlytics.logException(new Exception("DownloadFailed"));
                    return;
                }

                player.play(sound, Uri.parse(uriString));
            }
        });

        request.start(this);
    }

    public void setLoading(Sound sound, boolean isLoading) {
        if (isLoading) {
            soundIds.add(sound.id);
        } else {
            soundIds.remove(sound.id);
        }
    }

    public void stopPreview() {
        player.stop();
        updateNotification();
    }

    /**
     * An empty preset only pauses playback. Otherwise all slot state is wiped and each item is
     * started through playSound at slots 1, 2, 3 in order. Because the lists are empty, every call
     * creates a new player and starts a download. The item's volume is stored right away and
     * applied by the download callback when that slot starts.
     */
    public void playMix(Preset preset) {
        if (preset.isEmpty()) {
            stopPlayback();
            return;
        }

        stopPlayback();
        releaseAll();
        players.clear();
        sounds.clear();
        uris.clear();
        soundIds.clear();
        currentSlot = 1;
        for (PresetItem item : preset.items) {
            playSound(item.getSound());
            setSlotVolume(currentSlot, item.getVolume());
            currentSlot++;
        }
        // The loop leaves currentSlot one past the last item, so it is reset for the next
        // playSound.
        currentSlot = 1;
    }

    /**
     * Sets SoundManager2's playback state value to true on every call, whatever the slots are
     * doing.
     */
    public void broadcastPlayingState() {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(playingStateEvent));
        SoundManager2.getInstance().getPlaybackState().setValue(true);
    }

    /**
     * Handles three cases in turn: the sound already sits in some slot, which is toggled and made
     * current; the current slot holds a sound with the same id, which is toggled; otherwise the
     * sound is downloaded into the current slot.
     */
    public void playSound(final Sound sound) {
        if (players == null) return;

        // Do we have this sound playing/loaded?
        for (int i = 0; i < players.size(); i++) {
            // Matches with Sound.equals against stored sounds, so it finds only sounds whose
            // download has finished.
            LogTagSource source = getPlayer(i + 1);
            if (source != null && sounds != null && sounds.size() > i && sounds.get(i) != null && sounds.get(i).equals(sound)) {
                if (source.isPlaying()) {
                    source.pause();
                } else {
                    source.load(uris.get(i), sounds.get(i), this);
                    source.play();
                }
                currentSlot = i + 1;
                updateUi();
                updateNotification();
                return;
            }
        }

        // A slot without a player gets a new one, appended to players and loaded with nulls until
        // its download completes.
        LogTagSource source = getPlayer(currentSlot);
        if (source == null) {
            source = new LogTagSource(this);
            source.load(null, null, this);
            players.add(source);
        }

        boolean playing = source.isPlaying();
        // Compares ids here, while the loop above uses equals.
        if (getSound(currentSlot) != null && sound.id.equals(getSound(currentSlot).id)) {
            if (playing) {
                source.pause();
            } else {
                source.load(uris.get(currentSlot - 1), sounds.get(currentSlot - 1), this);
                source.play();
            }

            updateUi();
            updateNotification();
            return;
        }

        setLoading(sound, true);

        String url = "http://cdn.example/content/v2/" + sound.id;
        // Captured so the callback fills the slot that was current when the request started.
        // playMix, for example, increments currentSlot right after this call returns.
        final int slotNumber = currentSlot;
        DownloadRequest request = new DownloadRequest(url, new DownloadCallback() {

            @Override
            public void onDownloadComplete(DownloadRequest request, String uriString) {
                // A null path means the download failed, so the loading mark is cleared and the UI
                // is refreshed before logging.
                if (uriString == null) {
                    setLoading(sound, false);
                    updateUi();
                    Crashlytics.log("URL returned no path " + request.url);
                    Crashlytics.logException(new Exception("DownloadFailed"));
                    return;
                }

                setLoading(sound, false);
                Uri uri = Uri.parse(uriString);

                // Add sound to the slot the request started in
                if (sounds.size() < slotNumber) {
                    // When slotNumber is past the end of the list, the sound is appended. For
                    // example, slotNumber 2 with one stored sound lands at index 1, which is slot
                    // 2. Otherwise the existing entry at slotNumber minus one is replaced.
                    sounds.add(sound);
                    uris.add(uri);
                } else {
                    sounds.set(slotNumber - 1, sound);
                    uris.set(slotNumber - 1, uri);
                }

                if (!sounds.contains(sound)) {
                    sounds.add(sound);
                    uris.add(uri);
                }

                // The player can be gone if its slot was removed during the download. In that case
                // the sound is stored but nothing starts. The volume is set before play so the
                // slot starts at its stored level.
                LogTagSource source = getPlayer(slotNumber);
                if (source != null) {
                    source.load(uri, sound, SoundService.this);
                    source.setVolume(masterVolume * volumes.get(slotNumber - 1));
                    source.play();
                }
                updateNotification();
                updateUi();
            }
        });

        request.start(this);
    }


    /**
     * Checks the sounds loaded into the players, not the sounds list. A player still waiting on a
     * download holds no sound here.
     */
    public boolean containsSound(Sound sound) {
        if (players == null) return false;
        for (LogTagSource source : players) {
            Sound source_sound = source.getSound();
            if (source_sound != null && source_sound.equals(sound)) return true;
        }
        return false;
    }

    /**
     * Compares against the current slot's stored sound; false when that slot has no finished
     * download.
     */
    public boolean isCurrentSound(Sound sound) {
        if (sounds == null || sound == null) return false;
        if (sounds.size() < currentSlot) return false;
        return (sounds.get(currentSlot - 1).equals(sound));
    }

    public boolean isSlotPlaying(int slot) {
        if (players == null) return false;
        if (players.size() < slot) return false;
        return (players.get(slot - 1).isPlaying());
    }

    public boolean isPreviewPlaying(Sound sound) {
        if (sound == null) return false;
        return (player != null && player.getCurrentSound() != null
                && player.getCurrentSound().equals(sound));
    }

    /**
     * Matches by id through soundIds, so it covers both preview and slot downloads.
     */
    public boolean isLoading(Sound sound) {
        if (soundIds == null || sound == null) return false;
        return soundIds.contains(sound.id);
    }

    /**
     * Releases the current slot's player and removes its entries, so later slots shift down by
     * one. The volumes list shifts too, and a 1f is appended. Example: removing slot 2 of 3 makes
     * the old slot 3 become slot 2, and currentSlot stays 2. Removing slot 3 of 3 moves
     * currentSlot to 2.
     */
    void removeCurrentSlot() {
        LogTagSource source = getPlayer(currentSlot);
        if (source == null) {
            updateUi();
            return;
        }

        source.pause();
        source.release();
        if (players != null && players.size() > currentSlot - 1) players.remove(currentSlot - 1);
        if (sounds != null && sounds.size() > currentSlot - 1) sounds.remove(currentSlot - 1);
        if (uris != null && uris.size() > currentSlot - 1) uris.remove(currentSlot - 1);
        volumes.remove(currentSlot - 1);
        volumes.add(1f);

        // With no players left, the slot resets to 1 and the notification goes away.
        if (players != null && players.size() == 0) {
            currentSlot = 1;
            stopForeground(true);
            updateUi();
            return;
        } else {
            if (players != null && players.size() < currentSlot)
                currentSlot--;
        }
        updateNotification();
        updateUi();
    }

    /**
     * Pauses every slot and resets all three slot volumes to 1 only if something was playing.
     * Otherwise it only stops the foreground state and refreshes the UI.
     */
    void stopPlayback() {
        if (isAnyPlaying()) {
            if (players != null) {
                for (LogTagSource source : players) {
                    source.pause();
                }
                // After the pauses, isAnyPlaying is false, so applyVolumes returns early and only
                // the stored multipliers change.
                for (int i = 0; i < MAX_SLOTS; i++) {
                    setSlotVolume(i + 1, 1f);
                }
            }
        }

        stopForeground(true);
        updateUi();
    }

    private void setMasterVolume(float value) {
        masterVolume = value;
        applyVolumes();
    }

    /**
     * Takes a slot from 1 to 3, since volumes always holds three entries.
     */
    void setSlotVolume(int slot, float value) {
        volumes.set(slot - 1, value);
        applyVolumes();
    }

    float getSlotVolume(int slot) {
        return volumes.get(slot - 1);
    }

    /**
     * The effective volume is master times slot, for example 0.5 * 0.8 = 0.4. Nothing is applied
     * while everything is paused, so a change made then takes effect at the next call that finds a
     * slot playing, or when a download starts that slot's sound.
     */
    private void applyVolumes() {
        if (!isAnyPlaying()) return;
        if (players == null) return;

        for (int i = 0; i < players.size(); i++) {
            LogTagSource source = players.get(i);
            if (source == null) continue;
            source.setVolume(masterVolume * volumes.get(i));
        }
    }

    /**
     * ControlListener hooks: setVolume and resetVolume change the master volume, and stop pauses
     * all slots.
     */
    @Override
    public void setVolume(float volume) {
        setMasterVolume(volume);
    }

    @Override
    public void stop() {
        stopPlayback();
    }

    @Override
    public void resetVolume() {
        setMasterVolume(1.0f);
    }

    /**
     * Runs broadcastPlayingState first, then refreshes the activity's sound views when an activity
     * is set.
     */
    @Override
    public void updateUi() {
        broadcastPlayingState();
        if (activity != null) activity.refreshSoundViews();
    }

    /**
     * Includes only slots that are playing, with each player's own volume, so paused slots are
     * left out.
     */
    public Preset getPlayingMix() {
        ArrayList<PresetItem> items = new ArrayList<>();
        if (players == null) return null;
        for (LogTagSource source : players) {
            if (source.isPlaying()) {
                items.add(new PresetItem(source.getSound(), source.getVolume()));
            }
        }
        return new Preset(items, 0);
    }

    /**
     * Includes every stored sound with its slot multiplier, whether it is playing or not.
     */
    public Preset getCurrentMix() {
        ArrayList<PresetItem> items = new ArrayList<>();
        if (sounds == null) return null;

        for (int i = 0; i < sounds.size(); i++) {
            items.add(new PresetItem(sounds.get(i), volumes.get(i)));
        }

        return new Preset(items, 0);
    }

    /**
     * Compares against getPlayingMix, so a preset whose slots are all paused does not match.
     */
    public boolean matchesMix(Preset preset) {
        Preset current = getPlayingMix();
        if (current == null) return false;
        return preset.contentEquals(current.items);
    }

    boolean isAnyPlaying() {
        if (players == null) return false;
        for (LogTagSource source : players) {
            if (source.isPlaying()) {
                return true;
            }
        }

        return false;
    }

    int countPlaying() {
        if (players == null) return 0;
        int result = 0;
        for (LogTagSource source : players) {
            if (source.isPlaying()) {
                result++;
            }
        }

        return result;
    }

    public int getPlayerCount() {
        if (players == null) return 0;
        return players.size();
    }

    //// Local Binder

    public class SoundBinder extends Binder {
        /**
         * Bound clients in the same process get the service object directly through this method.
         */
        SoundService getService() {
            return SoundService.this;
        }
    }

    private final IBinder binder = new SoundBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /// Notification Handling

    @Override
    public void onDestroy() {
        // Releases every slot player when the service is destroyed.
        super.onDestroy();
        releaseAll();
    }

    /**
     * With no stored sounds, it drops the foreground state and the notification. Otherwise it
     * builds an inbox-style notification with one line per filled slot name. The notification
     * opens FullscreenActivity on tap and sends delete_action on dismissal.
     */
    void updateNotification() {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        if (!hasSounds()) {
            stopForeground(true);
            return;
        } else {
            for (int i = 1; i <= 3; i++) {
                if (getSound(i) != null) {
                    style.addLine(getSound(i).name);
                }
            }

            PendingIntent contIntent = createContentIntent();
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.example.rainrain.notification-SoundService").e(1);
            int sdkVersion = Build.VERSION.SDK_INT;
            builder = notificationBuilder
                    .setSmallIcon(R.mipmap.ic_notif)
                    .setColor(getResources().getColor(android.R.color.black))
                    .a(getString(R.string.rain_rain_title))
                    .a(getString(R.string.currently_playing))
                    .setContentIntent(contIntent)
                    .setStyle(style)
                    .setDeleteIntent(createDeleteIntent())
                    .c(2)
                    .setVibrate(null)
                    .a(true)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notif));
        }

        // Uses the same id on every call, so a new build replaces the shown notification.
        startForeground(1, builder.build());
    }

    /**
     * FLAG_UPDATE_CURRENT keeps one pending intent for the activity and updates its extras.
     */
    private PendingIntent createContentIntent() {
        return PendingIntent.getActivity(
                getApplicationContext(),
                0,
                new Intent(getApplicationContext(), FullscreenActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier delete intent with a fresh one on each rebuild.
     */
    private PendingIntent createDeleteIntent() {
        Intent intent = new Intent(getApplicationContext(), SoundService.class);
        intent.setAction("delete_action");
        return PendingIntent.getService(
                getApplicationContext(),
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Looks only at slots 1 to 3 of the stored sounds, so slots still downloading do not count.
     */
    private boolean hasSounds() {
        for (int slot = 1; slot <= 3; slot++) {
            if (getSound(slot) != null) return true;
        }
        return false;
    }
}
