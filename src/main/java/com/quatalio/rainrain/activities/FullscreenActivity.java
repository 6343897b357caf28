/*
 * Runs the main player screen: a two-tab sound library sits above a strip of track rows that
 * mirrors the tracks held by the sound service. User actions become service commands, sent through
 * executeCommand with a CommandType and a payload. The service reports back on the shared event
 * bus, and onPlayerEvent adjusts local bookkeeping and then calls refreshTrackRows to add and bind
 * rows until they match the service's track list. Each row is built in code, and its child views
 * live in nine parallel lists indexed by row position, with trackCount as the row count. Every
 * add, remove and reset must keep all of these in step. The service may not be bound yet, so most
 * methods fetch it from serviceHolder and return early on null, and onServiceReady rebuilds the
 * rows once it connects.
 */
package com.quatalio.rainrain.activities;

import resources.DimenIds;
import resources.DrawableIds;
import resources.Integers;
import resources.LayoutIds;
import resources.StringIds;
import resources.Themes;
import resources.ViewIds;

import app.battery.BatteryOptimizationFragment;
import app.battery.LibraryFragment;
import app.battery.PremiumFragment;
import app.battery.SoundListFragment;

import app.sounds.AnalyticsManager;
import app.sounds.FavoriteManager;
import app.sounds.FirstLaunchCheck;
import app.sounds.PremiumManager;
import app.sounds.SoundImageLoader;
import app.sounds.SoundRepository;

import app.util.CommandType;
import app.util.EventType;
import app.util.IoUtils;
import app.util.NetworkUtils;
import app.util.Timers;

import events.EventBus;

import app.cast.CastContextHelper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.models.RREventBusDataModel;
import com.quatalio.rainrain.models.RRSoundMixModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.models.RRTrackModel;
import com.quatalio.rainrain.models.RatingResponse;
import com.quatalio.rainrain.utils.RRSoundService;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class FullscreenActivity extends FragmentActivity
        implements LibraryFragment.SoundListener, SoundListFragment.SoundListener
{
    public static final String TAG = FullscreenActivity.class.getSimpleName();

    /**
     * Records play and pause activity and stored rating answers. On pause it decides whether to
     * ask for an in-app review, and it receives the answer through recordRating.
     */
    private FirstLaunchCheck ratingManager;
    /**
     * Gives access to the sound service. getService() returns null until the service is available,
     * so every caller checks for null.
     */
    private RRSoundService.ServiceProvider serviceHolder;
    /**
     * Handle returned by addServiceListener in onCreate. It is closed in onDestroy so that
     * onServiceReady is no longer called on this activity.
     */
    private Closeable serviceListenerHandle;
    /**
     * Purchase state. onResume connects it and queries purchases, and its isPremium answer decides
     * whether premium sounds may keep playing.
     */
    private PremiumManager foregroundTracker;
    /**
     * Store of favorite mixes. isFavoriteMix checks a list of tracks against the saved favorites,
     * and it drives both the mix button icon and saveCurrentMix.
     */
    private FavoriteManager mixManager;
    private SoundImageLoader imageLoader;
    /**
     * Turns track models into sounds (RRTrackModel.soundOf) and supplies the default sound played
     * by the play-all button and by onServiceReady.
     */
    private SoundRepository soundRepository;
    private AnalyticsManager analytics;
    ViewPager viewPager;
    TabLayout tabLayout;
    ImageButton mixFavoriteButton;
    ImageView addButton;
    LinearLayout favoritesContainer;

    /**
     * The last sound-start animation set. onSoundToggled cancels it before handling another sound,
     * and the cancel runs SoundAnimatorListener.onAnimationCancel, which refreshes the rows.
     */
    private Animator currentAnimator;
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Holds one RelativeLayout per row, in row order, so child i of this view is
     * rowLayouts.get(i).
     */
    LinearLayout trackContainer;
    private SeekBar volumeBar;
    private MediaRouteButton mediaRouteButton;
    /**
     * Number of rows built, always equal to the size of each parallel list below. It can be one
     * more than the service's track count while an empty placeholder row exists for the active
     * slot.
     */
    private Integer trackCount = 0;
    /**
     * Parallel per-row lists: index i in each list belongs to the same row. Click handlers find
     * the clicked view in one list and use that index in the others and in service commands.
     */
    private List rowLayouts = new ArrayList();
    private List playPauseButtons = new ArrayList();
    private List settingsButtons = new ArrayList();
    private List removeButtons = new ArrayList();
    private List thumbnails = new ArrayList();
    private List emptyLabels = new ArrayList();
    private List trackNames = new ArrayList();
    private List overlayIcons = new ArrayList();
    private List pausedShades = new ArrayList();
    /**
     * Whether the slider and track controls are open. setControlsExpanded compares against it so
     * that a request for the current state does not animate again.
     */
    private boolean controlsExpanded = false;
    /**
     * Overlay image that flies from the tapped library sound to its track row in
     * animateSoundStart. SoundAnimatorListener fades it out afterwards.
     */
    ImageView expandingImage;
    private final AtomicBoolean pendingPlay = new AtomicBoolean();
    LinearLayout sliderContainer;
    /**
     * Its height is animated together with the slider in setControlsExpanded, and its position in
     * the window sets the height of the track settings dialog.
     */
    FrameLayout trackListFrame;
    /**
     * Started on every play event and stopped on every pause event. If it reports expired after
     * stopping, meaning 15 minutes of continuous playback, the battery optimization prompt may be
     * shown.
     */
    private final Timers.Timer longPlaybackTimer = Timers.createTimer(15L, TimeUnit.MINUTES);

    // Keeps the volume slider in step with the system media volume.
    private final ContentObserver volumeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The same stream the slider writes to in onCreate.
            int streamVolume = FullscreenActivity.this.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
            FullscreenActivity.this.volumeBar.setProgress(streamVolume);
        }
    };

    // Hides the cast button when no cast devices are available.
    private final com.google.android.gms.cast.framework.CastStateListener castStateListener = new com.google.android.gms.cast.framework.CastStateListener() {
        @Override
        public void onCastStateChanged(int castState) {
            // Cast state 1 is CastState.NO_DEVICES_AVAILABLE. 8 and 0 are View.GONE and
            // View.VISIBLE.
            if (castState == 1) {
                FullscreenActivity.this.mediaRouteButton.setVisibility(8);
            } else {
                FullscreenActivity.this.mediaRouteButton.setVisibility(0);
            }
        }
    };

    /**
     * Callers run this before showing a new premium dialog under the same "PremiumFragment" tag,
     * so an older one is removed first. If no such fragment is attached, nothing happens.
     */
    private void dismissPremiumFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("PremiumFragment");
        if(fragment != null)
        {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * BatteryOptimizationFragment decides whether the prompt is due. "long_playback" is passed as
     * the reason it was triggered.
     */
    private void promptLongPlayback()
    {
        if(BatteryOptimizationFragment.shouldShowPrompt(this))
        {
            BatteryOptimizationFragment.showDialog(this, "long_playback");
        }
    }

    /**
     * The dialog is shown only while the device is offline; with a connection, a failed download
     * shows nothing. Any premium dialog is removed first so that the alert is not layered over it.
     */
    private void showDownloadFailedDialog()
    {
        if(!NetworkUtils.isNetworkConnected(this))
        {
            dismissPremiumFragment();
            new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this, Themes.alertDialog))
                    .setTitle(StringIds.downloadFailedTitle)
                    .setMessage(StringIds.downloadFailedMessage)
                    .setPositiveButton(android.R.string.ok,
                            (di, index) -> FullscreenActivity.dismissDialog(di, index))
                    .create()
                    .show();
        }
    }

    /**
     * Fetches review info from Play asynchronously. The result arrives in onReviewFlowComplete,
     * which either launches the review UI or records a "later" answer.
     */
    private void requestInAppReview()
    {
        ReviewManager reviewManager = ReviewManagerFactory.create(FullscreenActivity.this);
        Task request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(reviewTask -> onReviewFlowComplete(reviewManager, reviewTask));
    }

    private void openSleepTimerSettings()
    {
        startActivity(new Intent(this, SleepTimerSettingsActivity.class));
    }

    /**
     * Opens the screen without auto-playing anything.
     */
    static void launch(Context context)
    {
        launchWithSound(context, false);
    }

    /**
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one. The
     * extra is read in onServiceReady. When playSound is true, NO_HISTORY is added as well, so the
     * activity leaves the back stack once the user navigates away. playSound must not be null,
     * because the if unboxes it.
     */
    static void launchWithSound(Context context, Boolean playSound)
    {
        Intent intent = new Intent(context, FullscreenActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("play_default_sound_on_start", playSound);
        if(playSound)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        context.startActivity(intent);
    }

    /**
     * Saves setting changes only when the currently playing tracks already match a stored
     * favorite. The matching favorite is replaced by a new mix built from those tracks; for any
     * other set of tracks nothing is stored.
     */
    private void saveCurrentMix()
    {
        RRSoundService service = this.serviceHolder.getService();
        if(service == null)
        {
            return;
        }
        ArrayList tracks = service.getPlayingTracks();
        if(this.mixManager.isFavoriteMix(tracks))
        {
            RRSoundMixModel mix = new RRSoundMixModel(tracks, 0);
            this.mixManager.updateFavoriteMix(mix);
        }
    }

    /**
     * animateSoundStart and playSingleSound turn this off, and bindTrackRow turns it back on
     * whenever it binds a sound. Thumbnail taps are therefore ignored while a new sound is being
     * placed.
     */
    private void setThumbnailsClickable(boolean clickable)
    {
        for(ImageView thumb : (List<ImageView>) this.thumbnails)
        {
            thumb.setClickable(clickable);
        }
    }

    /**
     * Builds one row in code and appends each of its views to the matching parallel list. The
     * caller must then increment trackCount, as refreshTrackRows and onMixEdited do. Layers in the
     * RelativeLayout, bottom to top, follow add order: thumbnail, bottom shade, empty label, name
     * container, paused shade, then the play/pause, settings and remove buttons. The name,
     * play/pause, paused shade and remove views start GONE, while the settings button stays
     * visible until bindTrackRow sets it.
     */
    private void addTrackRow()
    {
        RelativeLayout rowLayout;
        RelativeLayout nameRow;
        LinearLayout nameContainer;
        RelativeLayout.LayoutParams labelParams;
        HashMap parameters = new HashMap();
        // trackCount is read before the caller increments it, so the logged value is the row count
        // without this new row.
        parameters.put("num_track_containers", this.trackCount.toString());
        this.analytics.logEvent("track_added", parameters);
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this converts 2 dp to pixels, for example 4 px
        // at density 2.0. Every applyDimension call below uses the same unit.
        int padding = (int) TypedValue.applyDimension(1, 2.0f, getResources().getDisplayMetrics());
        rowLayout = new RelativeLayout(this);
        this.trackContainer.addView(rowLayout);
        // The params exist only after addView and are LinearLayout params. Weight 1 with width 0
        // shares the container width equally, so three rows each get a third. Height -1 is
        // MATCH_PARENT.
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) rowLayout.getLayoutParams();
        linearLayoutParams.weight = 1.0f;
        linearLayoutParams.width = 0;
        linearLayoutParams.height = -1;
        rowLayout.setLayoutParams(linearLayoutParams);
        rowLayout.setPadding(padding, padding, padding, padding);
        // Opaque black (0xFF000000). bindTrackRow later replaces it with white or gray, and that
        // color shows through the 2 dp padding as a border.
        rowLayout.setBackgroundColor(-16777216);
        this.rowLayouts.add(rowLayout);
        rowLayout.requestLayout();
        ImageView thumbnail = new ImageView(this);
        rowLayout.addView(thumbnail);
        thumbnail.getLayoutParams().width = -1;
        thumbnail.getLayoutParams().height = -1;
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A thumbnail tap makes this row the active track; see onThumbnailClicked.
        thumbnail.setOnClickListener(new View.OnClickListener() {
            // android.view.View.OnClickListener
            public void onClick(View view) {
                FullscreenActivity.this.onThumbnailClicked(view);
            }
        });
        thumbnail.setBackgroundColor(-16777216);
        this.thumbnails.add(thumbnail);
        ImageView overlayIcon = new ImageView(this);
        rowLayout.addView(overlayIcon);
        overlayIcon.setId(View.generateViewId());
        RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlayIcon.getLayoutParams();
        // Rule 12 is ALIGN_PARENT_BOTTOM. This gives a full-width, 40 dp strip of the shade
        // drawable along the row's bottom edge, behind the track name.
        overlayParams.addRule(12);
        overlayParams.width = -1;
        overlayParams.height = (int) TypedValue.applyDimension(1, 40.0f, getResources().getDisplayMetrics());
        overlayIcon.setLayoutParams(overlayParams);
        overlayIcon.setImageResource(DrawableIds.trackShade);
        overlayIcon.requestLayout();
        overlayIcon.setVisibility(0);
        this.overlayIcons.add(overlayIcon);
        // Placeholder text for a slot with no sound, centered (gravity 17) and white (-1).
        // bindTrackRow hides it once a sound is bound.
        TextView textView = new TextView(this);
        rowLayout.addView(textView);
        labelParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        labelParams.width = -1;
        labelParams.height = -1;
        labelParams.rightMargin = (int) TypedValue.applyDimension(1, 8.0f, getResources().getDisplayMetrics());
        labelParams.leftMargin = (int) TypedValue.applyDimension(1, 8.0f, getResources().getDisplayMetrics());
        textView.setText(StringIds.emptyTrack);
        textView.setTextColor(-1);
        textView.setGravity(17);
        this.emptyLabels.add(textView);
        // Orientation 1 is VERTICAL. The container is pinned to the bottom of the row (rule 12)
        // with small side and bottom margins.
        nameContainer = new LinearLayout(this);
        nameContainer.setOrientation(1);
        rowLayout.addView(nameContainer);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) nameContainer.getLayoutParams();
        containerParams.addRule(12);
        containerParams.rightMargin = (int) TypedValue.applyDimension(1, 5.0f, getResources().getDisplayMetrics());
        containerParams.leftMargin = (int) TypedValue.applyDimension(1, 5.0f, getResources().getDisplayMetrics());
        containerParams.bottomMargin = (int) TypedValue.applyDimension(1, 2.0f, getResources().getDisplayMetrics());
        containerParams.width = -1;
        nameContainer.setLayoutParams(containerParams);
        nameRow = new RelativeLayout(this);
        nameContainer.addView(nameRow);
        TextView trackName = new TextView(this);
        nameRow.addView(trackName);
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) trackName.getLayoutParams();
        nameParams.leftMargin = (int) TypedValue.applyDimension(1, 5.0f, getResources().getDisplayMetrics());
        nameParams.rightMargin = (int) TypedValue.applyDimension(1, 5.0f, getResources().getDisplayMetrics());
        trackName.setLayoutParams(nameParams);
        trackName.requestLayout();
        // Names wrap to at most two lines at 10 sp. The view stays GONE until bindTrackRow shows
        // it.
        trackName.setMaxLines(2);
        trackName.setTextSize(10.0f);
        trackName.setTextColor(-1);
        this.trackNames.add(trackName);
        trackName.setVisibility(8);
        // Full-size shade over the thumbnail. bindTrackRow shows it only when the row's sound is
        // paused.
        ImageView pausedShade = new ImageView(this);
        rowLayout.addView(pausedShade);
        // labelParams is reused here to hold the paused shade's params. It no longer refers to the
        // empty label's params.
        labelParams = (RelativeLayout.LayoutParams) pausedShade.getLayoutParams();
        labelParams.width = -1;
        labelParams.height = -1;
        pausedShade.setLayoutParams(labelParams);
        pausedShade.setImageResource(DrawableIds.trackShade);
        pausedShade.requestLayout();
        pausedShade.setVisibility(8);
        this.pausedShades.add(pausedShade);
        // The generated id lets the settings button be placed LEFT_OF this button. Rules 11 and 10
        // are ALIGN_PARENT_RIGHT and ALIGN_PARENT_TOP, which put it in the top-right corner at 30
        // dp square.
        ImageView playPauseButton = new ImageView(this);
        playPauseButton.setId(View.generateViewId());
        rowLayout.addView(playPauseButton);
        nameParams = (RelativeLayout.LayoutParams) playPauseButton.getLayoutParams();
        nameParams.width = (int) TypedValue.applyDimension(1, 30.0f, getResources().getDisplayMetrics());
        nameParams.height = (int) TypedValue.applyDimension(1, 30.0f, getResources().getDisplayMetrics());
        nameParams.addRule(11);
        nameParams.addRule(10);
        playPauseButton.setLayoutParams(nameParams);
        playPauseButton.setImageResource(DrawableIds.play);
        playPauseButton.setScaleType(ImageView.ScaleType.CENTER);
        playPauseButton.setCropToPadding(true);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            // android.view.View.OnClickListener
            public void onClick(View view) {
                FullscreenActivity.this.onPlayPauseClicked(view);
            }
        });
        playPauseButton.setVisibility(8);
        this.playPauseButtons.add(playPauseButton);
        ImageView settingsButton = new ImageView(this);
        rowLayout.addView(settingsButton);
        nameParams = (RelativeLayout.LayoutParams) settingsButton.getLayoutParams();
        nameParams.width = (int) TypedValue.applyDimension(1, 30.0f, getResources().getDisplayMetrics());
        nameParams.height = (int) TypedValue.applyDimension(1, 30.0f, getResources().getDisplayMetrics());
        // Rule 0 is LEFT_OF, so the settings button sits just left of play/pause with a 4 dp gap,
        // and rule 10 keeps it at the top.
        nameParams.addRule(0, playPauseButton.getId());
        nameParams.addRule(10);
        nameParams.rightMargin = (int) TypedValue.applyDimension(1, 4.0f, getResources().getDisplayMetrics());
        settingsButton.setLayoutParams(nameParams);
        settingsButton.setImageResource(DrawableIds.trackSettings);
        settingsButton.setScaleType(ImageView.ScaleType.CENTER);
        settingsButton.setCropToPadding(true);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            // android.view.View.OnClickListener
            public void onClick(View view) {
                FullscreenActivity.this.onSettingsClicked(view);
            }
        });
        this.settingsButtons.add(settingsButton);
        ImageView removeButton = new ImageView(this);
        rowLayout.addView(removeButton);
        nameParams = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
        nameParams.width = (int) TypedValue.applyDimension(1, 30.0f, getResources().getDisplayMetrics());
        nameParams.height = (int) TypedValue.applyDimension(1, 30.0f, getResources().getDisplayMetrics());
        // Rules 9 and 10 pin the remove button to the top-left corner, opposite play/pause.
        nameParams.addRule(9);
        nameParams.addRule(10);
        removeButton.setLayoutParams(nameParams);
        removeButton.setImageResource(DrawableIds.removeTrack);
        removeButton.setScaleType(ImageView.ScaleType.CENTER);
        removeButton.setCropToPadding(true);
        removeButton.setOnClickListener(new View.OnClickListener() {
            // android.view.View.OnClickListener
            public void onClick(View view) {
                FullscreenActivity.this.onRemoveTrackClicked(view);
            }
        });
        removeButton.setVisibility(8);
        this.removeButtons.add(removeButton);
        this.trackContainer.requestLayout();
    }

    /**
     * The fragment is shown with showNow here, while the premium button in onCreate uses show.
     */
    private void showPremiumForMix(RRSoundMixModel mix)
    {
        HashMap parameters = new HashMap();
        // The mix is turned into a readable name through the repository and logged under the same
        // "sound" key that single sounds use.
        String mixName = RRSoundMixModel.mixNameFor(this.soundRepository, mix);
        parameters.put("sound", mixName);
        this.analytics.logEvent("premium_popup_shown", parameters);
        // showNow commits at once, so the new fragment is attached by the time this method
        // returns.
        dismissPremiumFragment();
        PremiumFragment.newInstanceFor("cell_favorite", null, mix).showNow(getSupportFragmentManager(), "PremiumFragment");
    }

    private void showPremiumForSound(RRSoundModel sound)
    {
        HashMap parameters = new HashMap();
        parameters.put("sound", sound.getName());
        this.analytics.logEvent("premium_popup_shown", parameters);
        dismissPremiumFragment();
        // "cell" records where the dialog came from. The sound is passed and the mix is null, the
        // reverse of showPremiumForMix.
        PremiumFragment.newInstanceFor("cell", sound, null).showNow(getSupportFragmentManager(), "PremiumFragment");
    }

    /**
     * Toggles a library sound: if it is playing, it is paused; otherwise it is played and its
     * image flies to its row once that row exists. Any running fly-in is cancelled first, which
     * refreshes the rows through SoundAnimatorListener. Nothing happens without a service.
     */
    private void onSoundToggled(Rect soundRect, RRSoundModel newSound)
    {
        RRSoundService rRSoundService;
        if(this.currentAnimator != null) {
            this.currentAnimator.cancel();
        }
        rRSoundService = this.serviceHolder.getService();
        if(rRSoundService == null) {
            return ;
        }
        if(this.trackCount.intValue() == 0) {

            // No tracks yet, so the controls are about to switch to "playing" mode.
            setControlsExpanded(true);
            // With no rows, this sends SetActiveTrackIndex with 0, the current row count, so the
            // new sound is aimed at the first slot.
            syncActiveTrackIndex();
            updateMixButton();
            updateAddButtonVisibility();
        }
        if(rRSoundService.isSoundPlaying(newSound)) {
            rRSoundService.executeCommand(CommandType.PauseSound, newSound);

        } else {
            this.pendingPlay.set(true);
            rRSoundService.executeCommand(CommandType.PlaySound, newSound);
            Runnable runAnimation = () -> {
                animateSoundStart(rRSoundService, newSound, soundRect);
            };

            Handler handler = new Handler(Looper.getMainLooper());
            if(rRSoundService.indexOfSound(newSound) == -1) {

                // The sound has no track yet, so we need to wait for a DidPlaySound event to be
                // emitted by the service.
                LiveData soundQueuedEventBus =
                        EventBus.getInstance().getEvents();
                // LiveData hands the current value to a new observer as soon as it is active.
                // Capturing that value lets the observer skip the stale event and react only to
                // newer ones.
                RREventBusDataModel savedEvent = (RREventBusDataModel) soundQueuedEventBus.getValue();
                soundQueuedEventBus.observe(this, new Observer() {
                    @Override
                    public void onChanged(Object event) {
                        onEvent((RREventBusDataModel) event);
                    }

                    public void onEvent(RREventBusDataModel event) {
                        // Only a DidPlaySound whose payload is this same sound object, compared by
                        // reference, starts the animation. The observer then removes itself, so it
                        // fires at most once. Posting defers the animation to a later turn of the
                        // main thread, after the current event dispatch has finished.
                        if(event != null && savedEvent != event
                                && event.getType() == EventType.DidPlaySound
                                && event.getData() == newSound) {
                            soundQueuedEventBus.removeObserver(this);
                            handler.post(runAnimation);

                        } else if(event != null && savedEvent != event) {
                            if(event.getType() == EventType.DidPauseAllSounds || event.getType() ==
                                    EventType.DidStopAllSounds) {

                                // Playback was paused or stopped, so don't observe the event bus
                                // any longer.
                                soundQueuedEventBus.removeObserver(this);
                            }
                        }
                    }
                });

            } else {
                // The sound already has a track. We can start the animation.
                float durationScale;
                if(this.trackCount.intValue() == 0) {

                    // In this case the controls are expanding, so we wait until that transition
                    // is complete.
                    durationScale = Settings.Global.getFloat(getContentResolver(), "animator_duration_scale", 1.0f);

                } else {
                    durationScale = 0.0f;
                }
                handler.postDelayed(runAnimation, trackCount.intValue()==0
                        ? (long)(durationScale * 300.0f)
                        : 0);
            }
        }
    }

    /**
     * Removes index i from every parallel list and removes the row view from the container, then
     * decrements trackCount. refreshTrackRows then rebinds the remaining rows from the service's
     * track list. i must be a valid row index, or the list calls throw.
     */
    private void removeTrackRow(int i)
    {
        this.thumbnails.remove(i);
        this.emptyLabels.remove(i);
        this.playPauseButtons.remove(i);
        this.settingsButtons.remove(i);
        this.removeButtons.remove(i);
        this.trackNames.remove(i);
        this.overlayIcons.remove(i);
        this.pausedShades.remove(i);
        // The row view is fetched before its list entry is removed, which happens last.
        this.trackContainer.removeView((View) this.rowLayouts.get(i));
        this.trackContainer.requestLayout();
        this.rowLayouts.remove(i);
        this.trackCount = Integer.valueOf(this.trackCount.intValue() - 1);
        refreshTrackRows();
    }

    private void createNotificationChannel()
    {
        if(Build.VERSION.SDK_INT >= 26)
        {
            CharSequence name = getString(StringIds.notificationChannelName);
            String description = getString(StringIds.notificationChannelDescription);
            // Channel for the playback service's notification, created only on API 26 and later,
            // where channels exist. Importance 2 is IMPORTANCE_LOW. Creating an existing id again
            // only updates its name and description, so running this on every onCreate is allowed.
            NotificationChannel channel = new NotificationChannel("com.example.sounds.notification-SoundService", name, 2);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns null for -1, the not-found value of indexOfSound, and for any index at or past the
     * list size, so callers can fall back to another target.
     */
    private RelativeLayout getRowLayout(int index)
    {
        if(this.rowLayouts != null && index != -1 && this.rowLayouts.size() > index)
        {
            return (RelativeLayout) this.rowLayouts.get(index);
        }
        return null;
    }

    /**
     * Update callbacks for the four animators in animateSoundStart. Each one writes the current
     * integer value into one dimension of expandingImage's params and requests layout, so the
     * image moves and resizes as the animators run together.
     */
    private void updateWidth(ValueAnimator animation)
    {
        ViewGroup.LayoutParams params = this.expandingImage.getLayoutParams();
        params.width = (Integer) animation.getAnimatedValue();
        this.expandingImage.requestLayout();
    }

    private void updateHeight(ValueAnimator animation)
    {
        ViewGroup.LayoutParams params = this.expandingImage.getLayoutParams();
        params.height = (Integer) animation.getAnimatedValue();
        this.expandingImage.requestLayout();
    }

    private void updateTopMargin(ViewGroup.MarginLayoutParams params, ValueAnimator animation)
    {
        params.topMargin = (Integer) animation.getAnimatedValue();
        this.expandingImage.requestLayout();
    }

    private void updateLeftMargin(ViewGroup.MarginLayoutParams params, ValueAnimator animation)
    {
        params.leftMargin = (Integer) animation.getAnimatedValue();
        this.expandingImage.requestLayout();
    }

    /**
     * Moves the sound's image from the tapped library rect to its track row. The target is the row
     * at the sound's index, or the whole track container when that row does not exist. The start
     * and end values feed four int animators that run together for 500 ms while the image fades in
     * over 100 ms. SoundAnimatorListener refreshes the rows and hides the image when the set ends
     * or is cancelled.
     */
    private void animateSoundStart(RRSoundService service, RRSoundModel sound, Rect rect)
    {
        setThumbnailsClickable(false);
        RelativeLayout rowLayout = getRowLayout(service.indexOfSound(sound));
        Rect endRect = new Rect();
        if(rowLayout != null)
        {
            rowLayout.getGlobalVisibleRect(endRect);

        } else {
            this.trackContainer.getGlobalVisibleRect(endRect);
        }
        // The 2 dp inset matches the row padding from addTrackRow, so the image lands on the
        // thumbnail inside the border. For example, at density 2.0 a row spanning 100 to 300 px
        // becomes 104 to 296.
        int inset = (int) TypedValue.applyDimension(1, 2.0f, getResources().getDisplayMetrics());
        endRect.left += inset;
        endRect.right -= inset;
        endRect.top += inset;
        endRect.bottom -= inset;
        int[] topValues = new int[2];
        int[] leftValues = new int[2];
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.expandingImage.getLayoutParams();
        this.expandingImage.setImageBitmap(this.imageLoader.getSoundBitmap(sound));
        this.expandingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        marginLayoutParams.width = rect.width();
        marginLayoutParams.height = rect.height();
        marginLayoutParams.topMargin = rect.top;
        marginLayoutParams.leftMargin = rect.left;
        this.expandingImage.setVisibility(0);
        // The image is placed at the start rect fully transparent and fades to alpha 1 over 100 ms
        // below.
        this.expandingImage.setAlpha(0.0f);
        this.expandingImage.requestLayout();
        ValueAnimator widthAnimator = ValueAnimator.ofInt(rect.width(), endRect.width());
        widthAnimator.addUpdateListener(animation -> {
            updateWidth(animation);
        });
        ValueAnimator heightAnimator = ValueAnimator.ofInt(rect.height(), endRect.height());heightAnimator.addUpdateListener(animation -> {updateHeight(animation);});
        Rect visibleFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        topValues[0] = marginLayoutParams.topMargin;
        // Only the vertical end point is shifted by the top of the window's visible frame. For
        // example, a row top of 900 with a frame top of 60 gives an end margin of 840. The left
        // end uses endRect.left as it is.
        topValues[1] = endRect.top - visibleFrame.top;
        ValueAnimator topAnimator = ValueAnimator.ofInt(topValues);
        topAnimator.addUpdateListener(animation -> {
            updateTopMargin(marginLayoutParams, animation);
        });
        leftValues[0] = marginLayoutParams.leftMargin;
        leftValues[1] = endRect.left;
        ValueAnimator leftAnimator = ValueAnimator.ofInt(leftValues);
        leftAnimator.addUpdateListener(animation -> {
            updateLeftMargin(marginLayoutParams, animation);
        });
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this.expandingImage, View.ALPHA, 1.0f);fadeIn.setInterpolator(decelerateInterpolator);fadeIn.setDuration(100);fadeIn.start();
        AnimatorSet animatorSet = new AnimatorSet();
        // play().with() starts all four animators together under one 500 ms duration, so position
        // and size reach the end rect at the same moment.
        animatorSet.play(topAnimator).with(leftAnimator).with(widthAnimator).with(heightAnimator);
        animatorSet.setDuration(500);
        animatorSet.addListener(new SoundAnimatorListener(this));animatorSet.start();
        this.currentAnimator = animatorSet;
    }

    /**
     * Called once the service is connected. The local rows are reset through a synthetic
     * DidStopAllSounds, which then calls refreshTrackRows to rebuild them from the service. The
     * default sound is played only if the launch intent asked for it and the service reports that
     * nothing is playing.
     */
    private Unit onServiceReady(RRSoundService service)
    {
        onPlayerEvent(EventType.DidStopAllSounds, null);
        if(getIntent().getBooleanExtra("play_default_sound_on_start", false) && !service.isAnyPlaying())
        {
            playSingleSound(this.soundRepository.getDefaultSound());
        }
        // Returns null in place of the kotlin Unit that the listener type expects.
        return null;
    }

    private static void dismissDialog(DialogInterface di, int which)
    {
        di.dismiss();
    }

    /**
     * The finished task is not inspected, so any completion of the review flow is recorded as a
     * rating given now, and the completion is counted.
     */
    private void onRatingCompleted(Task task)
    {
        this.ratingManager.recordRating(RatingResponse.NOW);
        this.analytics.trackNamedEvent("rating_popup_completed");
    }

    /**
     * On success, launches the review UI with the returned ReviewInfo and records NOW when it
     * completes. On failure, records LATER, logs the exception message and the exception when one
     * exists, and counts the failure.
     */
    private void onReviewFlowComplete(ReviewManager manager, Task requestTask)
    {
        if(requestTask.isSuccessful())
        {
            Task reviewTask = manager.launchReviewFlow(this, (ReviewInfo) requestTask.getResult());
            this.analytics.trackNamedEvent("rating_popup_shown");
            reviewTask.addOnCompleteListener(task -> { onRatingCompleted(task); });
            return;
        }
        this.ratingManager.recordRating(RatingResponse.LATER);
        Throwable error = requestTask.getException();
        if(error != null)
        {
            String message = error.getMessage();
            this.analytics.log("Request for rating flow failed with message: " + message);
            this.analytics.recordException(error);
        }
        this.analytics.trackNamedEvent("rating_popup_failed");
    }

    /**
     * Marks the next free slot, index trackCount, as active in the service, but only while the row
     * count is below Integers.maxTracks; at the limit nothing is sent. For example, with 2 rows
     * the service receives index 2, and the resulting DidSetActiveTrackIndex event makes
     * refreshTrackRows append an empty row there.
     */
    private void syncActiveTrackIndex()
    {
        RRSoundService service = this.serviceHolder.getService();
        if(service == null)
        {
            return;
        }
        if(this.trackCount.intValue() < Integers.maxTracks.intValue())
        {
            service.executeCommand(CommandType.SetActiveTrackIndex, this.trackCount);
        }
    }

    /**
     * Finds the row whose remove button was tapped, stops that track by index, and removes the row
     * locally at once instead of waiting for an event. When the last row goes, the controls close.
     * A tap that matches no row does nothing.
     */
    private void onRemoveTrackClicked(View sender)
    {
        RRSoundService service = this.serviceHolder.getService();

        if(service == null) return;

        for(int i = 0; i < this.rowLayouts.size(); i++)
        {
            if(((ImageView) this.removeButtons.get(i)).equals(sender))
            {
                service.executeCommand(CommandType.StopSound, Integer.valueOf(i));
                this.removeTrackRow(i);
                if(this.trackCount.intValue() == 0)
                {
                    setControlsExpanded(false);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Matches the tapped button to its row and toggles that track in the service by index. The
     * icon changes later, when the resulting play or pause event reaches refreshTrackRows and
     * bindTrackRow.
     */
    private void onPlayPauseClicked(View sender)
    {
        RRSoundService service = this.serviceHolder.getService();

        if(service == null) return;

        for(int i = 0; i < this.playPauseButtons.size(); i++)
        {
            if(!((ImageView) this.playPauseButtons.get(i)).equals(sender)) continue;
            if(!service.isTrackPlaying(i))
            {
                service.executeCommand(CommandType.PlaySound, Integer.valueOf(i));
                return;
            }
            service.executeCommand(CommandType.PauseSound, Integer.valueOf(i));
            return;
        }
    }

    private void onThumbnailClicked(View sender)
    {
        // The user clicked a thumbnail, which sets the UI focus on the track container that was
        // clicked.
        RRSoundService service = this.serviceHolder.getService();

        if(service == null) return;
        int activeIndex = service.getActiveIndex();
        // An active index outside the rows ends the method, and so does a tap on the row that is
        // already active.
        if(activeIndex < 0 || activeIndex >= this.thumbnails.size()) return;
        if(((ImageView) this.thumbnails.get(activeIndex)).equals(sender)) return;
        for(int i = 0; i < this.thumbnails.size(); i++)
        {
            if(((ImageView) this.thumbnails.get(i)).equals(sender))
            {
                service.executeCommand(CommandType.SetActiveTrackIndex, i);
                break;
            }
        }
        // A placeholder row beyond the service's tracks belonged to the old active slot, so
        // switching to an existing track removes it. For example, with 2 service tracks and 3
        // rows, row 2 is removed.
        if(service.getTrackCount() < this.trackCount.intValue())
        {
            removeTrackRow(this.rowLayouts.size() - 1);
            updateMixButton();
            updateAddButtonVisibility();
        }
    }

    /**
     * Opens the settings dialog for the row whose settings button was tapped. The volume, soften
     * and oscillation speed sliders send [index, progress/100] with SetVolume, SetSoften or
     * SetOscillatorSpeed, but only for changes the user drags, and each one saves the mix when the
     * drag ends. The dialog is laid out as a full-width panel above the track list, with its
     * visible part right-aligned to the tapped row.
     */
    private void onSettingsClicked(View sender)
    {
        RRSoundService service = this.serviceHolder.getService();

        if(service == null) return;

        for(int i = 0; i < this.settingsButtons.size(); i++)
        {
            if(!((ImageView) this.settingsButtons.get(i)).equals(sender)) continue;

            RRTrackModel track = service.getTrack(i);
            if(track == null) return;
            View layout = LayoutInflater.from(this).inflate(LayoutIds.trackSettingsDialog, null);
            TextView soundName = layout.findViewById(ViewIds.settingsSoundName);
            RRSoundModel sound = RRTrackModel.soundOf(this.soundRepository, track);
            if(sound != null) {soundName.setText(sound.getName());}
            SeekBar trackVolumeBar = layout.findViewById(ViewIds.settingsVolume);
            // Stored values are shown times 100, so a volume of 0.35 shows as progress 35.
            trackVolumeBar.setProgress((int) (100.0f * track.getVolume()));
            // A final copy of the loop index for the listeners below. Each of them sends commands
            // for this index.
            int finalI = i;
            trackVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                // android.widget.SeekBar.OnSeekBarChangeListener
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser) {
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(Integer.valueOf(finalI));
                        arrayList.add(Float.valueOf(progress / 100.0f));
                        service.executeCommand(CommandType.SetVolume, arrayList);
                    }
                }

                @Override
                // android.widget.SeekBar.OnSeekBarChangeListener
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                // android.widget.SeekBar.OnSeekBarChangeListener
                public void onStopTrackingTouch(SeekBar seekBar) {
                    FullscreenActivity.this.saveCurrentMix();
                }

            });
            SeekBar softenBar = layout.findViewById(ViewIds.settingsSoften);
            softenBar.setProgress((int) (track.getSoften() * 100.0f));
            softenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                // android.widget.SeekBar.OnSeekBarChangeListener
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser) {
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(Integer.valueOf(finalI));
                        arrayList.add(Float.valueOf(progress / 100.0f));
                        service.executeCommand(CommandType.SetSoften, arrayList);
                    }
                }

                @Override
                // android.widget.SeekBar.OnSeekBarChangeListener
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                // android.widget.SeekBar.OnSeekBarChangeListener
                public void onStopTrackingTouch(SeekBar seekBar) {
                    FullscreenActivity.this.saveCurrentMix();
                }
            });
            ViewGroup oscillateGroup = layout.findViewById(ViewIds.settingsOscillateGroup);
            SeekBar oscillateSpeedBar = layout.findViewById(ViewIds.settingsOscillateSpeed);
            SwitchCompat oscillateSwitch = layout.findViewById(ViewIds.settingsOscillateSwitch);
            SeekBar oscillateLevelBar = layout.findViewById(ViewIds.settingsOscillateLevel);
            // The level meter has 10000 steps, so a tremolo gain of 0.25 shows as 2500.
            oscillateLevelBar.setMax(10000);
            Choreographer choreographer = Choreographer.getInstance();
            // While the oscillate switch is on, this runs every frame and posts itself again,
            // reading the service's tremolo gain for this track into the level meter. It is
            // removed when the switch turns off or the dialog is dismissed.
            Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
                @Override // android.view.Choreographer.FrameCallback
                public void doFrame(long frameTimeNanos) {
                    RRSoundService currentService = FullscreenActivity.this.serviceHolder.getService();
                    if (currentService != null) {
                        oscillateLevelBar.setProgress((int) (currentService.getTremoloGain(finalI) * 10000.0f));
                    }
                    choreographer.postFrameCallback(this);
                }
            };
            oscillateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override // android.widget.CompoundButton.OnCheckedChangeListener
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        oscillateGroup.setVisibility(0);
                        choreographer.postFrameCallback(frameCallback);
                        return;
                    }
                    oscillateGroup.setVisibility(8);
                    choreographer.removeFrameCallback(frameCallback);
                }
            });
            // An oscillate value of 0 or more means the switch starts on. Because the checked
            // listener is already attached, turning the switch on here shows the group and starts
            // polling.
            oscillateSwitch.setChecked(track.getOscillate() >= 0.0f);
            // Handles user taps on the switch. Off sends speed -1 and on sends 0.5, so turning
            // oscillation on always restarts at that speed. The speed slider is moved to match:
            // 50, or -100, which a SeekBar shows at its minimum.
            View.OnClickListener callback = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    float speed = -1.0f;
                    if (oscillateSwitch.isChecked()) {
                        speed = 0.5f;
                    }
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(Integer.valueOf(finalI));
                    arrayList.add(Float.valueOf(speed));
                    service.executeCommand(CommandType.SetOscillatorSpeed, arrayList);
                    oscillateSpeedBar.setProgress((int) (100.0f * speed));
                    FullscreenActivity.this.saveCurrentMix();
                }
            };
            oscillateSwitch.setOnClickListener(callback);
            oscillateSpeedBar.setProgress((int) (track.getOscillate() * 100.0f));
            oscillateSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(Integer.valueOf(finalI));
                        arrayList.add(Float.valueOf(progress / 100.0f));
                        service.executeCommand(CommandType.SetOscillatorSpeed, arrayList);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    FullscreenActivity.this.saveCurrentMix();
                }
            });
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, Themes.trackSettingsDialog);
            builder.setView(layout);
            // Dismissing the dialog stops the per-frame polling, so the callback does not outlive
            // it.
            androidx.appcompat.app.AlertDialog dialog = builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    choreographer.removeFrameCallback(frameCallback);
                }
            }).create();
            androidx.lifecycle.Lifecycle lifecycle = getLifecycle();
            // When the activity pauses, this observer removes itself and dismisses the dialog.
            // Each dialog has its own observer, which lasts only until that pause.
            lifecycle.addObserver(new androidx.lifecycle.GenericLifecycleObserver() {
                @Override
                public void onStateChanged(androidx.lifecycle.LifecycleOwner owner, androidx.lifecycle.Lifecycle.Event event) {
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE) {
                        lifecycle.removeObserver(this);
                        dialog.dismiss();
                    }
                }
            });
            int popupWidth = getResources().getDimensionPixelSize(DimenIds.trackSettingsWidth);
            layout.findViewById(ViewIds.settingsClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            View anchor = layout.findViewById(ViewIds.settingsAnchor);
            // The anchor consumes every touch. On ACTION_UP (1) it also performs a click, so a tap
            // on the anchor never reaches the views behind it.
            anchor.setOnTouchListener(new View.OnTouchListener() {
                @Override // android.view.View.OnTouchListener
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == 1) {
                        v.performClick();
                        return true;
                    }
                    return true;
                }
            });
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) anchor.getLayoutParams();
            int[] location = new int[2];
            View parent = (ViewGroup) sender.getParent();
            parent.getLocationInWindow(location);
            // Right-aligns the popup with the tapped row: the row's right edge minus the popup
            // width, kept between 0 and the decor width minus the popup width. For example, a row
            // at x 600 that is 300 wide, with a popup 400 wide and a decor 1080 wide, gives
            // min(max(0, 500), 680) = 500.
            layoutParams.leftMargin = Math.min(Math.max(0, parent.getWidth() + location[0] - popupWidth), this.getWindow().getDecorView().getWidth() - popupWidth);
            dialog.show();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Gravity 51 is TOP|LEFT, so x and y of 0 put the window at the top left. It spans the
            // full width, reaches down to the track list's top within the visible frame, and has
            // no dim. For example, a list at y 1500 with a frame top of 60 gives a height of 1440.
            attributes.gravity = 51;
            attributes.width = -1;
            Rect rect = new Rect();
            this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            this.trackListFrame.getLocationInWindow(location);
            attributes.height = location[1] - rect.top;
            attributes.x = 0;
            attributes.y = 0;
            attributes.dimAmount = 0.0f;
            window.setAttributes(attributes);
            return;
        }
    }

    /**
     * Toggles one sound without the fly-in, for the default sound from the play-all button and
     * from onServiceReady. With no rows, it first opens the controls and sets the active slot to
     * 0. After a play command it refreshes the rows at once instead of waiting for the event.
     */
    private void playSingleSound(RRSoundModel sound) {
        RRSoundService rRSoundService = this.serviceHolder.getService();
        if (rRSoundService == null) {
            return;
        }
        if (this.trackCount.intValue() == 0) {
            setControlsExpanded(true);
            syncActiveTrackIndex();
        }
        if (rRSoundService.isSoundPlaying(sound)) {
            rRSoundService.executeCommand(CommandType.PauseSound, sound);

        } else {
            rRSoundService.executeCommand(CommandType.PlaySound, sound);
            setThumbnailsClickable(false);
            refreshTrackRows();
        }
    }

    /**
     * Hides the add button when the rows reach Integers.maxTracks, or when there are more rows
     * than service tracks, meaning an empty slot already waits. Otherwise the button is visible,
     * including when the service is null.
     */
    void updateAddButtonVisibility() {
        RRSoundService rRSoundService = this.serviceHolder.getService();
        if ((this.rowLayouts != null && this.rowLayouts.size() >= Integers.maxTracks.intValue()) || (rRSoundService != null && rRSoundService.getTrackCount() < this.trackCount.intValue())) {
            this.addButton.setVisibility(8);

        } else {
            this.addButton.setVisibility(0);
        }
    }

    /**
     * Brings the rows in line with the service. It adds rows until each track model has one and
     * binds each. When the active index points past the last track, it makes sure a row exists
     * there and binds the last row as empty. It never removes rows; removeTrackRow and the
     * DidStopAllSounds reset do that. For example, with 2 tracks, active index 2 and 2 rows, rows
     * 0 and 1 are bound, and a third row is added and bound empty.
     */
    public void refreshTrackRows() {
        RRSoundService rRSoundService = this.serviceHolder.getService();
        if (rRSoundService == null) {
            return;
        }

        // With nothing to show, only the header buttons are updated and the controls stay as they
        // are.
        if (this.trackCount.intValue() == 0 && rRSoundService.getTrackCount() == 0) {
            updateAddButtonVisibility();
            updateMixButton();
            updatePlayAllButton();
            return;
        }

        // Rows are about to be built from tracks the service already holds, for example after the
        // reset in onServiceReady, so the controls open first.
        if (this.trackCount.intValue() == 0 && rRSoundService.getTrackCount() > 0) {
            setControlsExpanded(true);
        }

        int index = 0;
        Iterator<RRTrackModel> it = rRSoundService.getTrackModels().iterator();
        while (it.hasNext()) {
            RRTrackModel trackModel = it.next();
            if (index >= this.trackCount.intValue()) {
                addTrackRow();
                this.trackCount = Integer.valueOf(this.trackCount.intValue() + 1);
            }
            bindTrackRow(index, trackModel);
            index++;
        }
        if (rRSoundService.getActiveIndex() >= rRSoundService.getTrackCount()) {
            if (rRSoundService.getActiveIndex() >= this.trackCount.intValue()) {
                addTrackRow();
                this.trackCount = Integer.valueOf(this.trackCount.intValue() + 1);
            }
            // The placeholder is always taken to be the last row, index trackCount - 1.
            bindTrackRow(this.trackCount.intValue() - 1, null);
        }
        updateAddButtonVisibility();
        updateMixButton();
        updatePlayAllButton();
        this.trackContainer.requestLayout();
    }

    /**
     * Handles every service event. Play events tell the rating manager that playback began and
     * start the 15-minute timer. Pause events stop the timer, may request a review, and may show
     * the long-playback prompt. DidStopAllSounds drops every row. After the switch, each event
     * starts a 150 ms auto transition on the track container and calls refreshTrackRows, so the
     * row changes animate. Events without a case, such as DidSetActiveTrackIndex, get only the
     * refresh. Without a service, nothing happens.
     */
    public void onPlayerEvent(EventType eventType, Object obj) {
        RRSoundService rRSoundService = this.serviceHolder.getService();
        if (rRSoundService == null) {
            return;
        }
        switch (eventType) {
            case DidPlaySound:
                // If the service now holds fewer tracks than there are rows, the extra trailing
                // row is removed before the refresh.
                if (rRSoundService.getTrackCount() < this.trackCount.intValue()) {
                    removeTrackRow(this.trackCount.intValue() - 1);
                }
                this.ratingManager.onPlaybackStarted();
                this.longPlaybackTimer.start();
                break;
            case DidPauseSound:
                if (rRSoundService.getTrackCount() < this.trackCount.intValue()) {
                    removeTrackRow(this.trackCount.intValue() - 1);
                }
                this.ratingManager.onPlaybackPaused();
                if (this.ratingManager.shouldRequestReview()) {
                    requestInAppReview();
                }
                this.longPlaybackTimer.stop();
                // The timer is checked after it stops. Only a run that reached its 15-minute
                // period leads to the battery prompt.
                if (this.longPlaybackTimer.isExpired()) {
                    promptLongPlayback();
                    break;
                }
                break;
            case DidPauseAllSounds:
                this.ratingManager.onPlaybackPaused();
                if (this.ratingManager.shouldRequestReview()) {
                    requestInAppReview();
                }
                this.longPlaybackTimer.stop();
                if (this.longPlaybackTimer.isExpired()) {
                    promptLongPlayback();
                    break;
                }
                break;
            case DidPlayAllSounds:
            case DidPlaySoundMix:
                this.ratingManager.onPlaybackStarted();
                this.longPlaybackTimer.start();
                break;
            case DidStopSound:
                if (this.trackCount.intValue() == 0) {
                    setControlsExpanded(false);
                    break;
                }
                break;
            case DidStopAllSounds:
                // Resets every parallel list and the count. refreshTrackRows below rebuilds rows
                // from whatever the service still holds.
                this.trackContainer.removeAllViews();
                this.rowLayouts.clear();
                this.playPauseButtons.clear();
                this.settingsButtons.clear();
                this.removeButtons.clear();
                this.thumbnails.clear();
                this.emptyLabels.clear();
                this.trackNames.clear();
                this.overlayIcons.clear();
                this.pausedShades.clear();
                this.trackCount = 0;
                setControlsExpanded(false);
                break;
            case SoundDownloadFailed:
                // Closes the controls that onSoundToggled or playSingleSound opened for a first
                // sound whose download then failed.
                if (this.trackCount.intValue() == 0) {
                    setControlsExpanded(false);
                }
                showDownloadFailedDialog();
                break;
        }
        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(150L);
        // Ordering 0 is ORDERING_TOGETHER, so fades and bounds changes run at the same time.
        transitionSet.setOrdering(0);
        TransitionManager.beginDelayedTransition(this.trackContainer, transitionSet);
        refreshTrackRows();
    }

    /**
     * Shows the favorite-mix button only when at least two tracks are playing and the rows equal
     * the service tracks, meaning there is no placeholder. The icon is filled when the playing
     * tracks are already a saved favorite and outlined otherwise.
     */
    void updateMixButton() {
        RRSoundService rRSoundService = this.serviceHolder.getService();
        if (rRSoundService == null) {
            return;
        }
        if (rRSoundService.getPlayingCount() <= 1 || rRSoundService.getTrackCount() != this.trackCount.intValue()) {
            this.mixFavoriteButton.setVisibility(8);
            return;
        }
        this.mixFavoriteButton.setVisibility(0);
        ArrayList playingTracks = rRSoundService.getPlayingTracks();
        if (this.mixManager.isFavoriteMix(playingTracks)) {
            this.mixFavoriteButton.setImageResource(DrawableIds.favoriteMix);

        } else {
            this.mixFavoriteButton.setImageResource(DrawableIds.favoriteMixOutline);
        }
    }

    /**
     * The button is always visible. It shows pause-all while anything plays and play-all
     * otherwise, including when there is no service, with a matching content description.
     */
    void updatePlayAllButton() {
        ImageButton imageButton = findViewById(ViewIds.playAllButton);
        imageButton.setVisibility(0);
        RRSoundService rRSoundService = this.serviceHolder.getService();
        if (rRSoundService != null && rRSoundService.getPlayingCount() > 0) {
            imageButton.setImageResource(DrawableIds.pauseAll);
            imageButton.setContentDescription(getString(StringIds.pauseAll));

        } else {
            imageButton.setImageResource(DrawableIds.playAll);
            imageButton.setContentDescription(getString(StringIds.playAll));
        }
    }


    /**
     * A null track makes the row an empty white slot. Its play, settings, name and remove views
     * become INVISIBLE (4), which keeps their space. A real track is bound only for an index
     * within the rows, a sound the repository resolves, and an available service; otherwise the
     * row is left unchanged.
     */
    public void bindTrackRow(int index, RRTrackModel track) {
        RRSoundModel sound;
        RRSoundService rRSoundService;
        if (track == null) {
            View rowLayout = getRowLayout(index);
            if (rowLayout != null) {
                rowLayout.setBackgroundColor(-1);
                ((ImageView) this.playPauseButtons.get(index)).setVisibility(4);
                ((ImageView) this.settingsButtons.get(index)).setVisibility(4);
                ((TextView) this.trackNames.get(index)).setVisibility(4);
                ((ImageView) this.removeButtons.get(index)).setVisibility(4);
            }
        } else if (index >= 0 && index < this.trackCount.intValue() && (sound = RRTrackModel.soundOf(this.soundRepository, track)) != null && (rRSoundService = this.serviceHolder.getService()) != null) {
            boolean isSoundPlaying = rRSoundService.isSoundPlaying(sound);
            boolean isActiveSound = rRSoundService.isActiveSound(sound);
            setThumbnailsClickable(true);
            this.imageLoader.loadSoundImage(sound, (ImageView) this.thumbnails.get(index));
            ((ImageView) this.thumbnails.get(index)).setVisibility(0);
            ((TextView) this.emptyLabels.get(index)).setVisibility(8);
            View view = getRowLayout(index);
            // The active row is white and the others are gray (0xFF666666), seen through the
            // padding. Play/pause shows only on the active row, settings only when the row is
            // active and playing, and remove only when it is active and paused. Paused rows show
            // the shade and the paused form of the name.
            view.setBackgroundColor(!isActiveSound ? -10066330 : -1);
            ((ImageView) this.playPauseButtons.get(index)).setImageResource(isSoundPlaying ? DrawableIds.pause : DrawableIds.play);
            ((ImageView) this.playPauseButtons.get(index)).setVisibility(isActiveSound ? 0 : 4);
            ((ImageView) this.settingsButtons.get(index)).setVisibility(isActiveSound && isSoundPlaying ? 0 : 4);
            ((TextView) this.trackNames.get(index)).setText(isSoundPlaying ? sound.getName() : getString(StringIds.pausedSoundName, sound.getName()));
            ((TextView) this.trackNames.get(index)).setVisibility(0);
            ((ImageView) this.pausedShades.get(index)).setVisibility(isSoundPlaying ? 4 : 0);
            ((ImageView) this.removeButtons.get(index)).setVisibility(isSoundPlaying || !isActiveSound ? 4 : 0);
        }
    }

    /**
     * A plain sound click from either tab opens the premium dialog. Playback comes from a long
     * press or hold instead.
     */
    @Override
    public void onSoundClicked(Rect rect, RRSoundModel sound) {
        showPremiumForSound(sound);
    }

    @Override
    public void onMixPlayed(RRSoundMixModel mix) {
        // Playing a mix from a list also opens the premium dialog, for that mix.
        showPremiumForMix(mix);
    }

    /**
     * Animates the slider's top margin over 300 ms, from 0 to the controls height when expanding
     * and back to 0 when collapsing. A single ofInt value animates from 0. The track list frame's
     * height follows as the slider's layout height plus the current margin. A request for the
     * current state is ignored, and the flag is set at once rather than when the animation ends.
     */
    void setControlsExpanded(boolean expanded) {
        if (this.controlsExpanded == expanded) {
            return;
        }
        final FrameLayout.LayoutParams sliderParams = (FrameLayout.LayoutParams) this.sliderContainer.getLayoutParams();
        final LinearLayout.LayoutParams trackListParams = (LinearLayout.LayoutParams) this.trackListFrame.getLayoutParams();
        int controlsHeight = getResources().getDimensionPixelSize(DimenIds.controlsHeight);
        ValueAnimator heightAnimator = expanded ? ValueAnimator.ofInt(controlsHeight) : ValueAnimator.ofInt(controlsHeight, 0);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                sliderParams.topMargin = (Integer) animator.getAnimatedValue();
                trackListParams.height = sliderParams.height + ((Integer) animator.getAnimatedValue());
                FullscreenActivity.this.trackListFrame.requestLayout();
            }
        });
        heightAnimator.setDuration(300L);
        heightAnimator.start();
        this.controlsExpanded = expanded;
    }

    /**
     * Plays a favorite mix. If the service is already playing this mix, the call toggles it: when
     * every track plays, each playing track is paused; otherwise play is sent for every index. The
     * matching event is then passed straight to onPlayerEvent. For any other mix, all rows are
     * reset and rebuilt, one per mix track, with thumbnails shown and controls hidden, and the
     * whole mix is sent with PlaySoundMix.
     */
    @Override
    public void onMixEdited(RRSoundMixModel mix) {
        RRSoundService rRSoundService = this.serviceHolder.getService();
        if (rRSoundService == null) {
            return;
        }
        if (this.rowLayouts != null) {
            if (rRSoundService.mixMatchesPlaying(mix)) {
                Boolean allPlaying = true;
                Iterator<RRTrackModel> it = mix.getTracks().iterator();
                while (it.hasNext()) {
                    if (!rRSoundService.isTrackModelPlaying(it.next())) {
                        allPlaying = false;
                    }
                }
                if (allPlaying) {
                    for (int i = 0; i < mix.getTracks().size(); i++) {
                        if (rRSoundService.isTrackModelPlaying(mix.getTracks().get(i))) {
                            rRSoundService.executeCommand(CommandType.PauseSound, Integer.valueOf(i));
                        }
                    }
                    onPlayerEvent(EventType.DidPauseAllSounds, null);

                } else {
                    for (int i = 0; i < mix.getTracks().size(); i++) {
                        rRSoundService.executeCommand(CommandType.PlaySound, Integer.valueOf(i));
                    }
                    onPlayerEvent(EventType.DidPlaySoundMix, null);
                }
                return;
            }
            this.trackContainer.removeAllViews();
            this.rowLayouts.clear();
            this.playPauseButtons.clear();
            this.settingsButtons.clear();
            this.removeButtons.clear();
            this.thumbnails.clear();
            this.emptyLabels.clear();
            this.trackNames.clear();
            this.overlayIcons.clear();
            this.pausedShades.clear();
            this.trackCount = 0;
        }
        for (int i3 = 0; i3 < mix.getTracks().size(); i3++) {
            if (this.rowLayouts.size() == i3) {
                addTrackRow();
                this.trackCount = Integer.valueOf(this.trackCount.intValue() + 1);
                // The add button is hidden once the rows reach Integers.maxTracks. equals compares
                // the Integer values, not the references.
                this.addButton.setVisibility(this.trackCount.equals(Integers.maxTracks) ? 8 : 0);
            }
            ((ImageView) this.playPauseButtons.get(i3)).setVisibility(4);
            ((ImageView) this.settingsButtons.get(i3)).setVisibility(4);
            ((ImageView) this.removeButtons.get(i3)).setVisibility(4);
            ((ImageView) this.thumbnails.get(i3)).setVisibility(0);
            ((TextView) this.emptyLabels.get(i3)).setVisibility(8);
            ((ImageView) this.overlayIcons.get(i3)).setVisibility(0);
            ((ImageView) this.pausedShades.get(i3)).setVisibility(8);
            ((TextView) this.trackNames.get(i3)).setVisibility(0);
            Rect rect = new Rect();
            ((RelativeLayout) this.rowLayouts.get(i3)).getGlobalVisibleRect(rect);
            RRTrackModel trackModel = mix.getTracks().get(i3);
            RRSoundModel sound = RRTrackModel.soundOf(this.soundRepository, trackModel);
            if (sound != null) {
                this.imageLoader.loadSoundImage(sound, (ImageView) this.thumbnails.get(i3));
            }
        }
        // The controls open before the mix command, and the rows built above fill the track list
        // as it opens.
        setControlsExpanded(true);
        rRSoundService.executeCommand(CommandType.PlaySoundMix, mix);
    }

    @Override
    public void onSoundLongPressed(Rect rect, RRSoundModel sound) {
        // A long press toggles playback and runs the fly-in from the given rect.
        onSoundToggled(rect, sound);
    }

    @Override
    public void onSoundHold(Rect rect, RRSoundModel sound) {
        // A hold behaves exactly like a long press.
        onSoundToggled(rect, sound);
    }

    @Override
    public void onSoundDragged(Bitmap bitmap, int newX) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pulls the shared managers from the application, finds the views and wires their listeners,
     * then registers the volume observer, the event bus observer and the cast listener. The first
     * refreshTrackRows returns at once if the service is not yet bound. The service listener
     * registered last calls onServiceReady, which rebuilds the rows once the service exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RainRainApplication app = RainRainApplication.getInstance();
        this.ratingManager = app.getRatingManager();
        this.serviceHolder = app.getServiceProvider();
        this.foregroundTracker = app.getPremiumManager();
        this.mixManager = app.getFavoriteManager();
        this.imageLoader = app.getSoundImageLoader();
        this.soundRepository = app.getSoundRepository();

        this.analytics = app.getAnalyticsManager();
        // Feature 1 is FEATURE_NO_TITLE. It must be requested before setContentView.
        requestWindowFeature(1);
        setContentView(LayoutIds.activityFullscreen);
        createNotificationChannel();

        this.viewPager = findViewById(ViewIds.viewPager);
        // A limit of two keeps both tab pages alive when the user switches between them.
        this.viewPager.setOffscreenPageLimit(2);
        this.tabLayout = findViewById(ViewIds.tabLayout);
        this.mixFavoriteButton = findViewById(ViewIds.mixFavoriteButton);
        this.mixFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RRSoundService service = FullscreenActivity.this.serviceHolder.getService();
                if (service == null) {
                    return;
                }

                // The playing tracks are copied into a new list before the mix is built, and an
                // empty list ends the tap without changes. An existing favorite is removed;
                // otherwise the mix is added.
                ArrayList allTracks = new ArrayList(service.getPlayingTracks());
                if (allTracks.isEmpty()) {
                    return;
                }
                RRSoundMixModel mix = new RRSoundMixModel(allTracks, 0);

                if (FullscreenActivity.this.mixManager.isFavoriteMix(mix.getTracks())) {
                    FullscreenActivity.this.mixManager.removeFavoriteMix(mix);

                } else {
                    FullscreenActivity.this.mixManager.addFavoriteMix(mix);
                }
            }
        });
        this.viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.favoritesContainer = findViewById(ViewIds.favoritesContainer);
        this.trackContainer = findViewById(ViewIds.trackContainer);
        this.addButton = findViewById(ViewIds.addButton);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button only marks the next slot as active. The resulting
                // DidSetActiveTrackIndex event makes refreshTrackRows append the empty row.
                FullscreenActivity.this.syncActiveTrackIndex();
            }
        });
        this.trackListFrame = findViewById(ViewIds.trackListFrame);
        this.sliderContainer = findViewById(ViewIds.sliderContainer);
        this.expandingImage = findViewById(ViewIds.expandingImage);
        findViewById(ViewIds.premiumButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullscreenActivity.this.dismissPremiumFragment();
                PremiumFragment.newInstance("premium_button").show(FullscreenActivity.this.getSupportFragmentManager(), "PremiumFragment");
            }
        });
        final AudioManager audioManager = getSystemService(AudioManager.class);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final com.google.android.gms.cast.framework.CastContext castContext = CastContextHelper.getCastContext(this);
        this.volumeBar = findViewById(ViewIds.volumeBar);
        // The slider's range is the music stream's maximum, so its progress is the raw stream
        // volume index.
        this.volumeBar.setMax(maxVolume);
        this.volumeBar.setProgress(streamVolume);
        this.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change writes the stream volume, including changes set from
                // volumeObserver; flag 0 shows no system volume UI. A connected cast session gets
                // the same level as a fraction, so progress 6 of a maximum of 15 sends 0.4.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                if (castContext != null) {
                    com.google.android.gms.cast.framework.CastSession session = castContext.getSessionManager().getCurrentCastSession();
                    if (session != null) {
                        try {
                            session.setVolume((double) progress / maxVolume);
                        } catch (IOException e) {
                            Log.e(FullscreenActivity.TAG, "Failure while setting cast session volume", e);
                        }
                    }
                }
            }

            @Override
            // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Watches all system settings and their descendants, because volume changes are reported
        // through Settings.System. Each change rereads the music volume. onDestroy unregisters it.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.volumeObserver);
        findViewById(ViewIds.playAllButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RRSoundService service = FullscreenActivity.this.serviceHolder.getService();
                if (service == null) {
                    return;
                }
                if (FullscreenActivity.this.trackCount.intValue() == 0) {
                    RRSoundModel sound = FullscreenActivity.this.soundRepository.getDefaultSound();
                    FullscreenActivity.this.playSingleSound(sound);
                } else if (service.isAnyPlaying()) {
                    // Anything playing sends PauseAllSounds and a fully paused state sends
                    // PlayAllSounds. With no rows, the default sound is played instead.
                    service.executeCommand(CommandType.PauseAllSounds, null);
                } else {
                    service.executeCommand(CommandType.PlayAllSounds, null);
                }
            }
        });
        findViewById(ViewIds.sleepTimerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullscreenActivity.this.openSleepTimerSettings();
            }
        });
        // Routes bus events. Most go to onPlayerEvent, some with their payload and the rest with
        // null, and a favorite-button request only refreshes the mix button. Observing with this
        // activity as owner delivers events only while it is at least started.
        EventBus.getInstance().getEvents().observe(this, new Observer() {
            @Override
            public void onChanged(Object event) {
                onEvent((RREventBusDataModel) event);
            }

            public void onEvent(RREventBusDataModel event) {
                if (event == null) {
                    return;
                }
                switch (event.getType()) {
                    case DidPlaySound:
                    case DidSetActiveTrackIndex:
                    case DidPauseSound:
                    case DidStopSound:
                    case SoundDownloadFailed:
                        FullscreenActivity.this.onPlayerEvent(event.getType(), event.getData());
                        return;
                    case DidStopAllSounds:
                    case DidStopActiveSound:
                    case DidPauseAllSounds:
                    case DidPlayAllSounds:
                    case DidPlaySoundMix:
                        FullscreenActivity.this.onPlayerEvent(event.getType(), null);
                        return;
                    case DoUpdateMixerFavoriteButton:
                        FullscreenActivity.this.updateMixButton();
                        return;
                    default:
                        return;
                }
            }
        });
        // Draws rows for any tracks the service already holds, if it is bound.
        refreshTrackRows();
        this.mediaRouteButton = findViewById(ViewIds.mediaRouteButton);
        com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(this, this.mediaRouteButton);
        if (castContext != null) {
            castContext.addCastStateListener(this.castStateListener);
            // Applies the current cast state right away, because the listener reports only later
            // changes.
            this.castStateListener.onCastStateChanged(castContext.getCastState());
        }
        // onServiceReady runs once the service is available. The returned handle is closed in
        // onDestroy.
        this.serviceListenerHandle = app.getServiceProvider().addServiceListener(service -> {
            return onServiceReady(service);});
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations from onCreate: the service listener, the volume observer and
        // the cast state listener.
        IoUtils.closeQuietly(this.serviceListenerHandle);
        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        com.google.android.gms.cast.framework.CastContext castContext = CastContextHelper.getCastContext(this);
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
        }
        super.onDestroy();
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
    }

    @Override // android.app.Activity
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        // Reconnects billing and refreshes purchases on every resume. isPremium is read right
        // after and reflects whatever state the manager holds at that moment. A non-premium user
        // with a premium sound loaded has all sounds stopped.
        this.foregroundTracker.connect(this);
        this.foregroundTracker.queryPurchases();
        RRSoundService service = this.serviceHolder.getService();
        if(service != null) {
            if(!this.foregroundTracker.isPremium() && service.hasPremiumSound()) {
                service.executeCommand(CommandType.StopAllSounds, null);
            }
        }
    }

    /**
     * Pager adapter for the tabs. Only positions 0 and 1 are ever requested, because getCount()
     * returns 2. instantiateItem attaches this activity as the listener every time a fragment is created
     * or restored.
     */
    private class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new LibraryFragment();
                case 1:
                    return new SoundListFragment();
                case 2:
                    return new PremiumFragment();
                default:
                    throw new IllegalStateException("Expected 3 items only");
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Page titles are fixed English strings, one for each of the two positions.
                    return "Library";
                case 1:
                    return "Favorites";
                default:
                    throw new IllegalStateException("Expected 2 items only");
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    ((LibraryFragment) fragment).setListener(FullscreenActivity.this);
                    break;

                case 1:
                    ((SoundListFragment) fragment).setListener(FullscreenActivity.this);
                    break;

                default:
                    throw new IllegalStateException("Expected 2 items only");
            }

            return fragment;
        }
    }
}
