/*
 * Shows favorite sounds and mixes in a vertical RecyclerView and forwards item interactions to a
 * listener set by the host. onCreate registers for the local "purchasesUpdated" broadcast and
 * fetches the shared managers from the application. onCreateView then builds the list and an
 * adapter from those managers, and onActivityCreated observes favorite sounds, favorite mixes and
 * the event bus, feeding each change into the adapter. Broadcasts, observers and scroll events all
 * read the adapter field when they fire, so they act on whichever adapter the latest view created.
 * onDestroy clears the listener, closes the adapter and unregisters the receiver.
 */
package app.battery;

import app.favorites.FavoritesListAdapter;

import app.sounds.FavoriteManager;
import app.sounds.PremiumManager;
import app.sounds.SoundImageLoader;
import app.sounds.SoundRepository;

import events.EventBus;

import res.DimenIds;
import res.LayoutIds;
import res.ViewIds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.models.RREventBusDataModel;
import com.quatalio.rainrain.models.RRSoundMixModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.utils.RRSoundService;

import java.util.List;

public class SoundListFragment extends Fragment {

    /**
     * These dependencies stay null until onCreate fetches them from the application instance. Each
     * adapter built in createAdapter receives them.
     */
    private PremiumManager premiumManager;
    private FavoriteManager favoriteManager;
    private SoundImageLoader imageLoader;
    private SoundRepository soundRepository;
    private RRSoundService.ServiceProvider soundServiceConnection;

    /**
     * The host callback, which may be null. onDestroy sets it back to null.
     */
    private SoundListener listener;

    /**
     * Holds the current adapter. Each onCreateView replaces it, closing the previous one first.
     */
    private FavoritesListAdapter adapter;

    /**
     * Redraws every row when a purchase update is broadcast. It reads the adapter field at
     * delivery time, not at registration.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Sets a vertical, non-reversed linear layout on the list, then builds an adapter from the
     * managers fetched in onCreate. It attaches the adapter to the list and returns it, and the
     * caller stores the result in the adapter field.
     */
    private FavoritesListAdapter createAdapter(Context context, RecyclerView rv) {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        rv.setLayoutManager(mLayoutManager);
        FavoritesListAdapter adapter = new FavoritesListAdapter(context, premiumManager,
                favoriteManager, imageLoader, soundRepository, soundServiceConnection, new SoundListener() {
            @Override
            public void onSoundClicked(Rect rect, RRSoundModel model) {
                if (listener != null) {
                    listener.onSoundClicked(rect, model);
                }
            }

            @Override
            public void onMixPlayed(RRSoundMixModel model) {
                if (listener != null) {
                    listener.onMixPlayed(model);
                }
            }

            @Override
            public void onMixEdited(RRSoundMixModel model) {
                if (listener != null) {
                    listener.onMixEdited(model);
                }
            }

            @Override
            public void onSoundLongPressed(Rect rect, RRSoundModel model) {
                if (listener != null) {
                    listener.onSoundLongPressed(rect, model);
                }
            }
        });
        rv.setAdapter(adapter);
        return adapter;
    }

    /**
     * Works before or after the view exists, because forwarding always reads this field.
     */
    public void setListener(SoundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These observers are bound to this fragment as lifecycle owner, so LiveData stops
        // delivering to them once it is destroyed. Each one pushes the new list straight into the
        // current adapter.
        favoriteManager.getFavoriteSounds().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                updateSounds((List) o);
            }

            public void updateSounds(List sounds) {
                adapter.setSounds(sounds);
            }
        });
        favoriteManager.getFavoriteMixes().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                updateMixes((List) o);
            }

            public void updateMixes(List mixes) {
                adapter.setMixes(mixes);
            }
        });
        // Bus events trigger a full refresh only for playback, deletion and track changes. Null
        // events and unlisted types are ignored.
        EventBus.getInstance().getEvents().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                handleEvent((RREventBusDataModel) o);
            }

            public void handleEvent(RREventBusDataModel event) {
                if (event == null) {
                    return;
                }
                // For example, a DidPauseAllSounds event redraws every row, while any type not
                // listed leaves the switch with no effect.
                switch (event.getType()) {
                    case DidPlaySound:
                    case DidPauseSound:
                    case DidPlaySoundMix:
                    case DidDelete:
                    case DidStopActiveSound:
                    case DidStopAllSounds:
                    case DidSetActiveTrackIndex:
                    case DidPauseAllSounds:
                    case DidPlayAllSounds:
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is skipped when no context is available; onDestroy unregisters under the same
        // condition.
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(purchaseReceiver,
                    new IntentFilter("purchasesUpdated"));
        }
        // These fields must be set here, before onCreateView, because createAdapter passes them
        // into the adapter.
        RainRainApplication mApplication = RainRainApplication.getInstance();
        premiumManager = mApplication.getPremiumManager();
        favoriteManager = mApplication.getFavoriteManager();
        imageLoader = mApplication.getSoundImageLoader();
        soundRepository = mApplication.getSoundRepository();
        soundServiceConnection = mApplication.getServiceProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_sound_list, container, false);

        RecyclerView recyclerView = view.findViewById(ViewIds.recycler_view);
        // Caps the list width on wide screens. With a 1440-pixel-wide screen and a
        // max_content_width of 1080 pixels, the list is given width 1080. At or below the limit,
        // the inflated width is kept.
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int maxWidth = getContext().getResources().getDimensionPixelSize(DimenIds.max_content_width);
        if (screenWidth > maxWidth) {
            recyclerView.getLayoutParams().width = maxWidth;
        }

        // onCreateView can run more than once for one fragment instance, so the old adapter is
        // closed before a new one replaces it.
        if (adapter != null) {
            adapter.close();
        }

        adapter = createAdapter(getActivity(), recyclerView);

        // On each scroll, the adapter updates its parallax from the list's current position.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                adapter.updateParallax(recyclerView);
            }
        });
        // Lets the shared pool keep up to 12 recycled views each for view types 1 and 2, instead
        // of the default.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 12);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(2, 12);
        return view;
    }

    @Override
    public void onDestroy() {
        // After this, any adapter callback that still fires reaches no host.
        listener = null;
        if (adapter != null) {
            adapter.close();
        }
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(purchaseReceiver);
        }
        super.onDestroy();
    }

    /**
     * Callbacks for item interactions. Sound callbacks pass a Rect along with the tapped or
     * long-pressed model.
     */
    public interface SoundListener {

        void onSoundClicked(Rect rect, RRSoundModel model);

        void onMixPlayed(RRSoundMixModel model);

        void onMixEdited(RRSoundMixModel model);

        void onSoundLongPressed(Rect rect, RRSoundModel model);

    }
}
