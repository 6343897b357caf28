/*
 * Exercises FullscreenActivity end to end. Before each test a real RRSoundService is created, the
 * application's bindService is made to hand out that service's binder, and the activity is built
 * once the binding has reached the application's service provider. Tests drive the screen by
 * clicks or by calling the activity's own callbacks, then check the service's tracks alongside the
 * rows, buttons, dialogs and fragments the screen should show. Playback and downloads finish on
 * other threads, so any check that depends on them goes through waitFor, which idles the main
 * looper in short steps until the condition holds or fails the test.
 */
package com.quatalio.rainrain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.quatalio.rainrain.R;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.adapters.library.SoundViewHolder;
import com.quatalio.rainrain.models.RRSoundMixModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.models.RRTrackModel;
import com.quatalio.rainrain.utils.RRSoundService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.battery.BatteryOptimizationFragment;
import app.battery.LibraryFragment;
import app.battery.PremiumFragment;
import app.battery.SoundListFragment;
import app.util.CommandType;
import contentserver.ContentServerRule;

/** The main screen's jobs, through the activity, the application and the bound sound service. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    /**
     * A JUnit rule that provides the content server's base URL; the download test points the app's
     * content URL below it.
     */
    @Rule
    public final ContentServerRule content = new ContentServerRule();
    private RainRainApplication app;
    private RRSoundService service;
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;

    @Before
    public void start() throws Exception {
        app = (RainRainApplication) RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(RRSoundService.class).create().get();
        // Without this, the activity's bindService would find no service; with it, binding returns
        // this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RRSoundService.class), service.onBind(null));
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
        // Binding completes through the main looper, so the setup waits until the application's
        // provider holds this very service.
        waitFor(() -> app.getServiceProvider().getService() == service);
    }

    @Test
    public void libraryAndFavoritesTabs() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // The tab bar has exactly two tabs, and each has its own fragment.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Library", tabs.getTabAt(0).getText());
        assertEquals("Favorites", tabs.getTabAt(1).getText());
        assertNotNull(fragment(LibraryFragment.class));
        assertNotNull(fragment(SoundListFragment.class));
        // Selecting the second tab must move the view pager to page 1.
        tabs.getTabAt(1).select();
        idle(100);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void tappedSoundPlaysWithItsFlyInThenPauses() throws Exception {
        // Takes the first library cell that is a sound cell; one tap on it must create and play
        // exactly one track.
        View cell = soundCells().get(0);
        cell.performClick();
        waitFor(() -> service.getTrackCount() == 1 && service.isTrackPlaying(0));
        RRSoundModel sound = app.getSoundRepository().findSoundById(service.getTrack(0).getSoundId());
        // The fly-in image appears, and after one second of main-looper time its alpha is back to
        // 0.
        waitFor(() -> activity.expandingImage.getVisibility() == View.VISIBLE);
        idle(1000);
        assertEquals(0f, activity.expandingImage.getAlpha(), 0f);
        assertEquals(1, rows().getChildCount());
        assertEquals(sound.getName(), rowName(0));

        // A second tap on the same cell pauses the track instead of adding one, and the row then
        // shows the paused name.
        soundCells().get(0).performClick();
        waitFor(() -> !service.isTrackPlaying(0));
        idle(100);
        assertEquals(activity.getString(R.string.pausedSoundName, sound.getName()), rowName(0));
    }

    @Test
    public void trackRowsAreAddedFilledMadeActiveAndRemovedUpToTheMaximum() throws Exception {
        View add = activity.findViewById(R.id.addButton);
        // Each add creates one empty row and hides the add button until that row is filled by
        // playing a sound into it.
        play(66, 0);
        for (int slot = 1; slot < 3; slot++) {
            add.performClick();
            idle(100);
            assertEquals(slot + 1, rows().getChildCount());
            assertEquals(activity.getString(R.string.emptyTrack), rowName(slot));
            assertEquals(View.GONE, add.getVisibility());
            // Slot 1 gets sound 69 and slot 2 gets sound 68, and each row must show its sound's
            // name.
            play(slot == 1 ? 69 : 68, slot);
            assertEquals(slot == 1 ? "Thunderstorm" : "Ocean Waves", rowName(slot));
        }
        // With three tracks the add button stays hidden.
        assertEquals(3, service.getTrackCount());
        assertEquals(View.GONE, add.getVisibility());

        // Tapping a row's thumbnail makes that row the service's active track; while it plays, its
        // remove button is hidden.
        rowPart(0, THUMBNAIL).performClick();
        waitFor(() -> service.getActiveIndex() == 0);
        idle(100);
        assertEquals(View.VISIBLE, rowPart(0, PLAY_PAUSE).getVisibility());
        assertEquals(View.INVISIBLE, rowPart(0, REMOVE).getVisibility());
        // Pausing the track brings its remove button back.
        rowPart(0, PLAY_PAUSE).performClick();
        waitFor(() -> !service.isTrackPlaying(0));
        idle(100);
        assertEquals(View.VISIBLE, rowPart(0, REMOVE).getVisibility());
        // Removing row 0 shifts the other rows up, so Thunderstorm becomes row 0, and the add
        // button returns once two tracks remain.
        rowPart(0, REMOVE).performClick();
        idle(100);
        assertEquals(2, service.getTrackCount());
        assertEquals(2, rows().getChildCount());
        assertEquals("Thunderstorm", rowName(0));
        assertEquals(View.VISIBLE, add.getVisibility());
    }

    @Test
    public void gearOpensTrackSettingsThatReachTheServiceAndTheFavouriteMix() throws Exception {
        play(66, 0);
        activity.findViewById(R.id.addButton).performClick();
        play(69, 1);
        // The mix is made a favourite before the settings change, so the change must also reach
        // the saved mix.
        activity.findViewById(R.id.mixFavoriteButton).performClick();
        // Row 0's gear is hidden, and row 1's gear opens the settings dialog for its sound.
        assertEquals(View.INVISIBLE, rowPart(0, SETTINGS).getVisibility());
        rowPart(1, SETTINGS).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Thunderstorm", ((TextView) dialog.findViewById(R.id.settingsSoundName)).getText().toString());
        // Progress is read as a fraction of 100, so 40 gives a volume of 0.4 and 70 gives a soften
        // of 0.7.
        drag(dialog.findViewById(R.id.settingsVolume), 40);
        drag(dialog.findViewById(R.id.settingsSoften), 70);
        assertEquals(0.4f, service.getTrack(1).getVolume(), 0f);
        assertEquals(0.7f, service.getTrack(1).getSoften(), 0f);
        // The same values must appear on the saved mix's track for sound 69.
        RRTrackModel saved = app.getFavoriteManager().getFavoriteMixes().getValue().get(0).getTracks().stream()
                .filter(t -> t.getSoundId() == 69).findFirst().get();
        assertEquals(0.4f, saved.getVolume(), 0f);
        assertEquals(0.7f, saved.getSoften(), 0f);

        View oscillate = dialog.findViewById(R.id.settingsOscillateSwitch);
        // Switching oscillation on sets the track's oscillate value to 0.5 and shows the
        // oscillation controls.
        oscillate.performClick();
        assertEquals(0.5f, service.getTrack(1).getOscillate(), 0f);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.settingsOscillateGroup).getVisibility());
        SeekBar level = dialog.findViewById(R.id.settingsOscillateLevel);
        // The level meter shows the track's oscillating level, frame by frame. It re-posts itself every frame, and
        // Robolectric runs a frame at once when one is asked for: run the main looper's tasks one at a time.
        Set<Integer> levels = new HashSet<>();
        // Stops after three distinct nonzero meter readings or after 400 tasks; if fewer readings
        // were seen, the failure message shows the ones collected.
        for (int i = 0; i < 400 && levels.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(2);
            if (level.getProgress() > 0) levels.add(level.getProgress());
        }
        assertEquals(levels.toString(), 3, levels.size());
        // The close button dismisses the dialog.
        dialog.findViewById(R.id.settingsClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openedAfterOnboardingItPlaysTheDefaultSound() throws Exception {
        // As onboarding ends
        FullscreenActivity.launchWithSound(activity, true);
        // launchWithSound only starts an activity, so the test builds the started activity from
        // its intent, which must then play the default sound.
        Robolectric.buildActivity(FullscreenActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        waitFor(() -> service.getTrackCount() == 1 && service.isTrackPlaying(0));
        assertEquals(app.getSoundRepository().getDefaultSound().getId(), service.getTrack(0).getSoundId());
    }

    @Test
    public void playAllPlaysTheDefaultSoundThenPausesAndResumesAll() throws Exception {
        ImageButton playAll = activity.findViewById(R.id.playAllButton);
        // With nothing playing, play all starts the default sound as the only track, and the
        // button's description changes to pause all.
        playAll.performClick();
        waitFor(() -> service.getTrackCount() == 1 && service.isTrackPlaying(0));
        assertEquals(app.getSoundRepository().getDefaultSound().getId(), service.getTrack(0).getSoundId());
        idle(100);
        assertEquals(activity.getString(R.string.pauseAll), playAll.getContentDescription());
        playAll.performClick();
        waitFor(() -> !service.isAnyPlaying());
        idle(100);
        assertEquals(activity.getString(R.string.playAll), playAll.getContentDescription());
        // A third tap resumes the same track rather than adding another.
        playAll.performClick();
        waitFor(() -> service.isTrackPlaying(0));
        assertEquals(1, service.getTrackCount());
        // All stopped (sleep timer, notification): the button plays again
        idle(100);
        // Stopping all sounds from the service resets the button to play all.
        service.executeCommand(CommandType.StopAllSounds, null);
        idle(100);
        assertEquals(activity.getString(R.string.playAll), playAll.getContentDescription());
    }

    @Test
    public void heartTogglesTheFavouriteMixWhichPlaysFromTheFavoritesTab() throws Exception {
        ImageButton heart = activity.findViewById(R.id.mixFavoriteButton);
        play(66, 0);
        // The heart stays hidden with one track and appears, outlined, once two tracks play.
        assertEquals(View.GONE, heart.getVisibility());
        activity.findViewById(R.id.addButton).performClick();
        play(69, 1);
        assertEquals(View.VISIBLE, heart.getVisibility());
        assertEquals(R.drawable.favorite_mix_outline, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // A tap saves the playing tracks as a favourite mix and fills the heart; a second tap
        // removes the mix, and a third tap saves it again for the rest of the test.
        heart.performClick();
        idle(100);
        assertTrue(app.getFavoriteManager().isFavoriteMix(service.getPlayingTracks()));
        assertEquals(R.drawable.favorite_mix, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        idle(100);
        assertEquals(0, app.getFavoriteManager().getFavoriteMixes().getValue().size());
        assertEquals(R.drawable.favorite_mix_outline, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();

        // After stopping everything no rows are left, so the two rows seen at the end can only
        // come from playing the saved mix.
        service.executeCommand(CommandType.StopAllSounds, null);
        idle(100);
        assertEquals(0, rows().getChildCount());
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle(500);
        RecyclerView favorites = find(fragment(SoundListFragment.class).getView(), RecyclerView.class);
        // Clicks every visible favourites row of view type 2, after which both saved tracks must
        // play.
        for (int i = 0; i < favorites.getChildCount(); i++) {
            if (favorites.getChildViewHolder(favorites.getChildAt(i)).getItemViewType() == 2) favorites.getChildAt(i).performClick();
        }
        waitFor(() -> service.getTrackCount() == 2 && service.isTrackPlaying(0) && service.isTrackPlaying(1));
        idle(100);
        assertEquals(2, rows().getChildCount());
    }

    @Test
    public void volumeSliderIsTheMediaVolumeAndFollowsTheHardwareKeys() throws Exception {
        SeekBar volume = activity.findViewById(R.id.volumeBar);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The slider's range is the music stream's own range, and a change made by the user writes
        // the stream volume directly.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 5, true);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A volume key changes the stream's volume and the system's volume setting
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // The activity watches this system setting, so the change notification makes the slider
        // read the stream again and show 9.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle(100);
        assertEquals(9, volume.getProgress());
    }

    @Test
    public void sleepTimerAndPaywallOpenAndANonSubscribersPremiumTracksStopOnResume() throws Exception {
        // The sleep timer button only starts the settings activity, which is checked through the
        // started intent.
        activity.findViewById(R.id.sleepTimerButton).performClick();
        assertEquals(SleepTimerSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.premiumButton).performClick();
        idle(100);
        Fragment paywall = activity.getSupportFragmentManager().findFragmentByTag("PremiumFragment");
        assertTrue(paywall instanceof PremiumFragment);
        // Sound 150, and a mix that holds it, each open a new paywall fragment instead of playing;
        // this is seen as a different instance under the same tag.
        activity.onSoundClicked(new Rect(), sound(150));
        idle(100);
        Fragment locked = activity.getSupportFragmentManager().findFragmentByTag("PremiumFragment");
        assertTrue(locked instanceof PremiumFragment && locked != paywall);
        activity.onMixPlayed(new RRSoundMixModel(new ArrayList<>(Arrays.asList(new RRTrackModel(150, 1f, 0f, -1f, false))), 0));
        idle(100);
        Fragment lockedMix = activity.getSupportFragmentManager().findFragmentByTag("PremiumFragment");
        assertTrue(lockedMix instanceof PremiumFragment && lockedMix != locked);

        // Played straight through the service, the sound does start, but pausing and resuming the
        // screen removes it.
        service.executeCommand(CommandType.PlaySound, sound(150));
        waitFor(() -> service.getTrackCount() == 1);
        controller.pause().resume();
        waitFor(() -> service.getTrackCount() == 0);
    }

    @Test
    public void pauseAfterALongSessionShowsTheBatteryPromptAndAsksForAReviewWhenDue() throws Exception {
        // dialogShown is a private static flag, so it is set to false here to let the prompt show
        // in this test.
        Field shown = BatteryOptimizationFragment.class.getDeclaredField("dialogShown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        // The start counter is set to 3 and a 15-minute session is played, so pausing meets the
        // conditions for both the battery prompt and the review request.
        app.getSharedPreferences("com.example.soundapp.counters", Context.MODE_PRIVATE).edit().putLong("app_open", 3).commit();
        play(66, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        activity.findViewById(R.id.playAllButton).performClick();
        waitFor(() -> !service.isAnyPlaying());
        idle(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BatteryOptimizationFragment.TAG));
        // Waits until an answer to the review request has been stored.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("RATING_RESPONSE"));
    }

    @Test
    public void downloadFailedDialogShowsOnlyWhenOffline() throws Exception {
        // Points content downloads at a path with no files below the server's base URL; holding
        // sound 4 must then fail without showing a dialog while a network is present.
        System.setProperty("rainrain.contentBaseUrl", content.baseUrl() + "missing/");
        activity.onSoundHold(new Rect(), sound(4));
        waitFor(() -> !app.getServiceProvider().getService().isDownloading(sound(4)));
        idle(100);
        assertEquals(null, ShadowDialog.getLatestDialog());
        // With no active network the same failure shows the dialog, and no track is added.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.onSoundHold(new Rect(), sound(5));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, service.getTrackCount());
    }

    // Plays a sound through the screen (as the library does on a tap) and waits until it plays in the given slot
    private void play(int soundId, int slot) throws Exception {
        activity.onSoundHold(new Rect(0, 0, 10, 10), sound(soundId));
        waitFor(() -> service.getTrackCount() > slot && service.getTrack(slot).getSoundId() == soundId && service.isTrackPlaying(slot));
        // Lets 700 ms of main-looper time pass, so any work the tap posted with a delay has run
        // before the caller checks the screen.
        idle(700);
    }

    /**
     * Plays a full touch sequence on the seek bar (start, change and stop), so listeners that act
     * at any of these steps run as they would for a real drag.
     */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private RRSoundModel sound(int id) {
        return app.getSoundRepository().findSoundById(id);
    }

    // A track row's views, in the order the screen adds them
    private static final int THUMBNAIL = 0, PLAY_PAUSE = 5, SETTINGS = 6, REMOVE = 7;

    /**
     * Picks a row's child view by its index within the row, using the constants above.
     */
    private View rowPart(int row, int part) {
        return ((ViewGroup) rows().getChildAt(row)).getChildAt(part);
    }

    /**
     * Returns the first fragment of the given type in the activity's fragment manager, or null if
     * there is none.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Only attached rows whose holder is a SoundViewHolder are counted, so other kinds of cells
     * are skipped.
     */
    private List<View> soundCells() {
        RecyclerView list = find(fragment(LibraryFragment.class).getView(), RecyclerView.class);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof SoundViewHolder) cells.add(list.getChildAt(i));
        }
        return cells;
    }

    /**
     * A depth-first search that checks the view itself first and returns the first match, or null
     * if nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ViewGroup rows() {
        return activity.findViewById(R.id.trackContainer);
    }

    /**
     * A row's name is its first visible text view in depth-first order, or null when no text view
     * is visible.
     */
    private String rowName(int row) {
        List<TextView> texts = new ArrayList<>();
        collect((ViewGroup) rows().getChildAt(row), texts);
        for (TextView t : texts) if (t.getVisibility() == View.VISIBLE) return t.getText().toString();
        return null;
    }

    private static void collect(ViewGroup group, List<TextView> texts) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) texts.add((TextView) child);
            else if (child instanceof ViewGroup) collect((ViewGroup) child, texts);
        }
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // ExoPlayer and the downloads run on their own threads: idle the main looper in small steps until the condition holds
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 2000 rounds of 10 ms main-looper time, about 20 seconds in all, each with a 2
        // ms real sleep so the other threads can progress; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }
}
