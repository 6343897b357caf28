/*
 * Feeds a RecyclerView a flat list in which category header rows are interleaved with sound rows,
 * built from a list of sounds by setItems. Each sound bind reads download, downloaded and playing
 * state from the service when one exists, plus favorite and premium state, and wires click
 * handlers that report to the listener. A local broadcast receiver registered in the constructor
 * redraws every row when favorites change, and close() unregisters it, so the two calls form a
 * pair. updateParallax takes the hosting RecyclerView and shifts each visible sound thumbnail by
 * the row's distance from the screen's vertical middle.
 */
package com.quatalio.rainrain.adapters.library;

import res.DimenIds;
import res.DrawableIds;
import res.LayoutIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.battery.LibraryFragment;

import app.util.TagViewFinder;

import app.sounds.FavoriteManager;
import app.sounds.PremiumManager;
import app.sounds.SoundImageLoader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quatalio.rainrain.models.RRCategoryModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.utils.RRSoundService;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class SoundListAdapter extends RecyclerView.Adapter implements Closeable {
    private static final String TAG = "SoundListAdapter";

    /**
     * Mixed list of RRCategoryModel headers and RRSoundModel sounds; it stays null until the first
     * setItems call, and itemCount is 0 until then, so no row reads it.
     */
    List<Object> items;
    Context context;
    LibraryFragment.SoundListener listener;
    LayoutInflater inflater;

    private final PremiumManager premiumState;
    private final FavoriteManager favoritesStore;
    private final SoundImageLoader imageLoader;
    private final RRSoundService.ServiceProvider serviceHolder;

    private float previewHeight;
    private float screenHeight;
    private int contentWidth;
    /**
     * Count kept in step with items by setItems and returned by getItemCount.
     */
    int itemCount = 0;

    public enum ViewType {
        category(1),
        sound(2);

        int value;

        ViewType(int value) {
            this.value = value;
        }

        public int id() {
            return value;
        }

        /**
         * Any id that matches no constant falls back to category.
         */
        public static ViewType fromId(int value) {
            for (ViewType viewType : ViewType.values()) {
                if (viewType.value == value)
                    return viewType;
            }
            return ViewType.category;
        }
    }

    public SoundListAdapter(Context context, PremiumManager premiumState, FavoriteManager favoritesStore, SoundImageLoader imageLoader, RRSoundService.ServiceProvider serviceHolder, LibraryFragment.SoundListener listener) {
        this.context = context;
        this.premiumState = premiumState;
        this.favoritesStore = favoritesStore;
        this.imageLoader = imageLoader;
        this.serviceHolder = serviceHolder;
        this.listener = listener;

        this.inflater = LayoutInflater.from(context);

        this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Rows are never wider than the maxContentWidth dimension, even on wider screens.
        this.contentWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDimensionPixelSize(DimenIds.maxContentWidth));

        this.previewHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 450f, context.getResources().getDisplayMetrics());
        // Any local broadcast with this action triggers a full redraw through favoritesReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(favoritesReceiver, new IntentFilter("EVENT_FAVORITES_LIST_STATE_CHANGED"));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Any exception while binding, such as a failed cast, is logged and the row is left as it
        // was.
        try {
            switch (ViewType.fromId(getItemViewType(position))) {
                case category:
                    CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
                    // A category row whose item is not an RRCategoryModel, or that has no title,
                    // keeps whatever text it showed before.
                    if (items.get(position) instanceof RRCategoryModel) {
                        RRCategoryModel category = (RRCategoryModel) items.get(position);
                        if (category != null && category.getTitle() != null)
                            holder.titleView.setText(category.getTitle());
                    }
                    break;

                case sound:
                    final SoundViewHolder soundHolder = (SoundViewHolder) viewHolder;
                    final RRSoundModel sound = (RRSoundModel) items.get(position);

                    // Loads the thumbnail only when this holder gets a different sound, so redraws
                    // from notifyItemChanged reuse the image.
                    soundHolder.bind(sound);

                    RRSoundService service = serviceHolder.getService();
                    // Without a service all three flags are false, so the spinner and downloaded
                    // icon are hidden and the paused indicator shows.
                    boolean isDownloading = service != null && service.isDownloading(sound);
                    boolean isDownloaded = service != null && service.isDownloaded(sound);
                    boolean isPlaying = service != null && service.isSoundPlaying(sound);

                    soundHolder.titleView.setText(sound.getName());

                    soundHolder.progressBar.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
                    soundHolder.downloadedIcon.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
                    soundHolder.playingIndicator.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
                    soundHolder.pausedIndicator.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
                    // The favorite icon is visible when the sound is playing or already a favorite,
                    // hidden otherwise.
                    soundHolder.favoriteIcon.setVisibility((!isPlaying && !favoritesStore.isFavoriteSound(sound)) ? View.GONE : View.VISIBLE);
                    // Whether the badge shows depends on the sound; which image it shows depends
                    // on whether the user has premium.
                    soundHolder.premiumIcon.setVisibility(sound.isPremium() ? View.VISIBLE : View.GONE);

                    if (premiumState.isPremium())
                        soundHolder.premiumIcon.setImageResource(DrawableIds.premiumUnlocked);
                    else
                        soundHolder.premiumIcon.setImageResource(DrawableIds.premiumLocked);

                    int spacing = 152;
                    // For example, a content width of 1080 px at density 3 gives 1080 - 152*3 =
                    // 624 px for the title.
                    int specificWidth = contentWidth - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, context.getResources().getDisplayMetrics());

                    soundHolder.titleView.setWidth(specificWidth);

                    if (favoritesStore.isFavoriteSound(sound)) {
                        soundHolder.favoriteIcon.setImageResource(DrawableIds.favoriteOn);
                    } else {
                        soundHolder.favoriteIcon.setImageResource(DrawableIds.favoriteOff);
                    }

                    soundHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only when adding a favorite (not removing one) is the listener given
                            // a snapshot of the row and its negated top, before the toggle.
                            if (!favoritesStore.isFavoriteSound(sound) && listener != null)
                                listener.onSoundDragged(TagViewFinder.captureBitmap(soundHolder.itemView), -soundHolder.itemView.getTop());

                            favoritesStore.toggleFavoriteSound(sound);
                            // Redraws just this row so the heart image and its visibility follow
                            // the new state.
                            notifyItemChanged(soundHolder.getAdapterPosition());
                        }
                    });

                    soundHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                Rect rect = new Rect();
                                soundHolder.itemView.getGlobalVisibleRect(rect);
                                // Premium sounds the user can't use go to onSoundClicked; every
                                // other sound goes to onSoundHold, both with the row's on-screen
                                // rectangle.
                                if (sound.isPremium() && !premiumState.isPremium()) {
                                    listener.onSoundClicked(rect, sound);
                                } else
                                    listener.onSoundHold(rect, sound);

                                notifyItemChanged(soundHolder.getAdapterPosition());
                            }
                        }
                    });
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any view type other than category produces a sound row holder.
        if (viewType == ViewType.category.id()) {
            return new CategoryViewHolder(inflater.inflate(LayoutIds.categoryRow, viewGroup, false));
        } else {
            return new SoundViewHolder(inflater.inflate(LayoutIds.soundRow, viewGroup, false), imageLoader);
        }
    }

    @Override
    public void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(favoritesReceiver);
    }

    /**
     * setItems posts no change notification itself; refresh() is what makes the RecyclerView
     * redraw with the new items.
     */
    public void setItems(List<RRSoundModel> list) {
        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();

        itemCount = 0;
        // A header is added each time the category id differs from the previous sound's, so
        // grouping relies on sounds of one category being adjacent: ids 3,3,5,3 give seven items
        // with three headers. A first sound whose id is -1 gets no header.
        long lastCategory = -1;
        for (RRSoundModel s : list) {
            if (lastCategory != s.getCategoryId()) {
                RRCategoryModel category = new RRCategoryModel(s.getCategoryName());
                items.add(category);
                itemCount++;
                lastCategory = s.getCategoryId();
            }
            items.add(s);
            itemCount++;
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void updateParallax(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (recyclerView.getChildAt(i) != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (vh instanceof SoundViewHolder) {
                    SoundViewHolder holder = (SoundViewHolder) vh;
                    // Example: screen height 2000, row y 1500, row height 300 gives offset 500 and
                    // a parallax of 500/2000*300 = 75; rows above the middle get negative values.
                    float offset = holder.itemView.getY() - (screenHeight / 2.0f);
                    holder.setParallaxOffset(offset / screenHeight * holder.itemView.getMeasuredHeight());
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        // Headers are told apart from sounds by type alone, so the list must hold only these two
        // kinds.
        if (items.get(position) instanceof RRCategoryModel) {
            return ViewType.category.id();
        }
        return ViewType.sound.id();
    }

    /**
     * Registered in the constructor and removed in close(); every matching broadcast rebinds all
     * rows.
     */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };
}
