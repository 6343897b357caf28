/*
 * Shows the sound library as a scrolling list and passes taps and holds on sounds to a listener
 * set by the host. onCreate registers a local receiver for purchase updates and takes the shared
 * managers from the application singleton. onCreateView inflates the layout once and keeps it, and
 * onViewCreated builds a new adapter around those managers. onActivityCreated then observes the
 * sound list, the event bus and the selected-sounds flag, and each of these can call
 * adapter.refresh(). The adapter is state shared by the receiver, the observers and the scroll
 * callbacks, so all of them expect setupRecycler to have run first.
 */
package app.battery;

import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.ViewIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sounds.FavoriteManager;
import app.sounds.PremiumManager;
import app.sounds.SoundImageLoader;
import app.sounds.SoundRepository;

import events.EventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.adapters.library.SoundListAdapter;
import com.quatalio.rainrain.models.RREventBusDataModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.utils.RRSoundService;
import com.quatalio.rainrain.widgets.RRLinearLayoutManager;

import java.util.List;

public class LibraryFragment extends Fragment {

    /**
     * Inflated once and kept. While it is non-null, onCreateView returns this same instance
     * instead of inflating again.
     */
    private View rootView;
    private RecyclerView recyclerView;

    /**
     * Replaced on every setupRecycler call and closed there and in onDestroy. The receiver and the
     * observers call it without a null check, so they depend on onViewCreated having built it
     * before they fire.
     */
    private SoundListAdapter adapter;
    /**
     * Overlay used only for the drag animation. The animation listener shows it at the start and
     * sets it to GONE at the end.
     */
    private ImageView previewImage;

    /**
     * Filled from the application singleton in onCreate and handed to each new adapter in
     * setupRecycler.
     */
    private PremiumManager billingManager;
    private FavoriteManager favoriteManager;
    private SoundImageLoader imageLoader;
    private SoundRepository soundRepository;
    private RRSoundService.ServiceProvider soundServiceHolder;

    /**
     * Callbacks to the host. The Rect gives where the touched row is, and for a drag the height is
     * the starting vertical offset of the preview.
     */
    public interface SoundListener {

        void onSoundClicked(final Rect position, final RRSoundModel sound);

        void onSoundHold(final Rect position, final RRSoundModel sound);

        void onSoundDragged(final Bitmap bitmap, final int height);
    }

    /**
     * Set through setListener and cleared in onDestroy. It can be null at any time, so the adapter
     * callbacks check it before forwarding.
     */
    private SoundListener listener;

    /**
     * Registered in onCreate for the local "purchasesUpdated" action, so rows redraw when premium
     * state changes.
     */
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LibraryFragment.this.adapter.refresh();
        }
    };

    /**
     * Builds the adapter, layout manager and scroll listener for the current recycler. Both the
     * layout-complete callback and the scroll callback call updateParallax, so item offsets follow
     * both relayouts and scrolling.
     */
    private void setupRecycler(final Context context) {

        // A recreated view gets a new adapter, so the one it replaces is closed first.
        if (LibraryFragment.this.adapter != null) {
            LibraryFragment.this.adapter.close();
        }

        // Click and hold events are dropped when no host listener is set, for example after onDestroy
        // clears it.
        LibraryFragment.this.adapter = new SoundListAdapter(context, this.billingManager, this.favoriteManager, this.imageLoader, this.soundServiceHolder, new SoundListener() {
            @Override
            public void onSoundClicked(Rect rect, RRSoundModel sound) {
                if (LibraryFragment.this.listener != null) {
                    LibraryFragment.this.listener.onSoundClicked(rect, sound);
                }
            }

            @Override
            public void onSoundHold(Rect rect, RRSoundModel sound) {
                if (LibraryFragment.this.listener != null) {
                    LibraryFragment.this.listener.onSoundHold(rect, sound);
                }
            }

            // Drags are not forwarded to the host. The fragment animates the dragged bitmap
            // itself.
            @Override
            public void onSoundDragged(Bitmap bitmap, int height) {
                LibraryFragment.this.previewImage.setImageBitmap(bitmap);

                // X runs from 0 of the parent width to 0.83 of the image's own width. Y runs from
                // -height pixels to -70dp in pixels; at density 3 that end value is -210px.
                Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 0.83f, Animation.ABSOLUTE, -height, Animation.ABSOLUTE, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -70, context.getResources().getDisplayMetrics()));
                translate.setFillAfter(false);

                final Animation scale = new ScaleAnimation(1, 0.6f, 1, 0.6f);
                scale.setFillAfter(false);

                final Animation alpha = new AlphaAnimation(1f, 0.5f);
                alpha.setFillAfter(false);

                // Passing true makes the three children share one interpolator, and the 500ms
                // duration set on the set applies to all of them.
                final AnimationSet animations = new AnimationSet(true);
                animations.setDuration(500);
                animations.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        LibraryFragment.this.previewImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        LibraryFragment.this.previewImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                animations.addAnimation(translate);
                animations.addAnimation(scale);
                animations.addAnimation(alpha);

                LibraryFragment.this.previewImage.startAnimation(animations);
            }
        });

        // Force parallax layout updates based on current scroll position
        final RRLinearLayoutManager layoutManager = new RRLinearLayoutManager(this.getContext());
        // Updating right after each layout pass keeps offsets correct when rows are laid out
        // without a scroll.
        layoutManager.setOnLayoutCompleteListener(new RRLinearLayoutManager.OnLayoutCompleteListener() {
            @Override
            public void onLayoutComplete() {
                // Do update immediately
                LibraryFragment.this.adapter.updateParallax(LibraryFragment.this.recyclerView);
            }
        });

        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);

        // Force parallax layout updates based on scroll position change
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LibraryFragment.this.adapter.updateParallax(recyclerView);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has set recyclerView, which setupRecycler needs.
        this.setupRecycler(this.getContext());
    }

    public void setListener(SoundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment is the lifecycle owner, so updates stop after it is destroyed. New items
        // are set first, then refresh redraws the rows.
        this.soundRepository.getSoundList().observe(this, new Observer<List<RRSoundModel>>() {
            @Override
            public void onChanged(List<RRSoundModel> sounds) {
                LibraryFragment.this.adapter.setItems(sounds);

                // Force adapter to update items display
                LibraryFragment.this.adapter.refresh();
            }
        });

        EventBus.getInstance().getEvents().observe(this, new Observer<RREventBusDataModel>() {
            @Override
            public void onChanged(RREventBusDataModel event) {
                // Events are ignored until the repository holds a sound list, so there is nothing
                // to refresh before the list loads.
                if (event != null && LibraryFragment.this.soundRepository.getSoundList().getValue() != null) {
                    // Only playback, deletion, mix and download-failure events redraw rows. Any
                    // other event type is ignored.
                    switch (event.getType()) {
                        case DidPlaySound:
                        case DidPauseSound:
                        case DidStopActiveSound:
                        case DidSetActiveTrackIndex:
                        case DidPlaySoundMix:
                        case DidDelete:
                        case DidStopAllSounds:
                        case DidPauseAllSounds:
                        case DidPlayAllSounds:
                        case DidPlayPreviewSound:
                        case SoundDownloadFailed:
                            LibraryFragment.this.adapter.refresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // Refresh the list whenever this flag is set
        soundRepository.getSelectedSounds().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean premium) {
                // Only a true value refreshes. A false value leaves the list as it is.
                if (premium) {
                    LibraryFragment.this.adapter.refresh();
                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = this.getContext();
        // With no context the receiver is not registered, and onDestroy applies the same guard
        // when it unregisters.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(purchaseReceiver, new IntentFilter("purchasesUpdated"));
        }

        final RainRainApplication application = RainRainApplication.getInstance();
        this.billingManager = application.getPremiumManager();
        this.favoriteManager = application.getFavoriteManager();
        this.imageLoader = application.getSoundImageLoader();
        this.soundRepository = application.getSoundRepository();
        this.soundServiceHolder = application.getServiceProvider();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A second call reuses the earlier view, recycler and preview image instead of inflating
        // again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(LayoutIds.g, container, false);

            this.recyclerView = this.rootView.findViewById(ViewIds.x0);

            // Cap the list width on screens wider than the content width
            final boolean isTablet = this.getContext().getResources().getDisplayMetrics().widthPixels > this.getContext().getResources().getDimensionPixelSize(DimenIds.b);
            // For example, a 1600px-wide display with a 1000px content dimension narrows the list
            // to 1000px. A narrower display keeps the width from the layout.
            if (isTablet) {
                this.recyclerView.getLayoutParams().width = this.getContext().getResources().getDimensionPixelSize(DimenIds.b);
            }

            final RecyclerView.RecycledViewPool recycledViewPool = this.recyclerView.getRecycledViewPool();
            // Keeps up to 12 sound rows for reuse, instead of RecyclerView's default of 5 per view
            // type.
            recycledViewPool.setMaxRecycledViews(SoundListAdapter.ViewType.sound.id(), 12);

            this.previewImage = this.rootView.findViewById(ViewIds.o);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Cleared first so any adapter callback during teardown no longer reaches the host.
        this.listener = null;

        if (this.adapter != null) {
            // Null when no view was ever created, since only setupRecycler builds the adapter.
            this.adapter.close();
        }

        final Context context = this.getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.purchaseReceiver);
        }

        // Called last so teardown of this fragment's own state happens while getContext() can
        // still return the context.
        super.onDestroy();
    }
}
