/*
 * Backs a RecyclerView of favorite sounds and favorite mixes, each section under its own header
 * row. setSounds and setMixes rebuild their part of the shared items list and then sort it by each
 * item's getType, giving the order sounds header, sounds, mixes header, mixes. getItemViewType
 * maps those items to view types 0 (header), 1 (sound) and 2 (mix), and both onCreateViewHolder
 * and bindItem switch on them. Playing, downloading and active state are read from the sound
 * service at bind time, and the receiver registered in the constructor redraws every row on each
 * state-change event until close unregisters it.
 */
package app.favorites;

import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.list.ListItem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.battery.SoundListFragment;
import app.sounds.FavoriteManager;
import app.sounds.PremiumManager;
import app.sounds.SoundImageLoader;
import app.sounds.SoundRepository;

import com.quatalio.rainrain.models.RRSoundMixModel;
import com.quatalio.rainrain.models.RRSoundModel;
import com.quatalio.rainrain.utils.RRSoundService;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FavoritesListAdapter extends RecyclerView.Adapter implements Closeable {

    private SoundListFragment.SoundListener listener;

    private final FavoriteManager favoriteManager;

    private final PremiumManager premiumChecker;

    private final SoundHeaderItem soundsHeader = new SoundHeaderItem();

    private final MixHeaderItem mixesHeader = new MixHeaderItem();

    private final Context context;

    private final RRSoundService.ServiceProvider soundServiceProvider;

    /**
     * Redraws all rows whenever the favorites state-change broadcast arrives, including the one
     * setSounds sends itself.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    private final SoundImageLoader imageLoader;

    private final SoundRepository mixRepository;

    /**
     * Display height in pixels, read once; updateParallax uses it to measure how far a row sits
     * from mid-screen.
     */
    private final float screenHeight;

    /**
     * Holds header, SoundItem and MixItem entries together, re-sorted by sortItems after every
     * change so each section stays contiguous.
     */
    private final List items = new ArrayList<>();

    public FavoritesListAdapter(Context context, PremiumManager premiumChecker,
                                FavoriteManager favoriteManager, SoundImageLoader imageLoader,
                                SoundRepository soundsRepository,
                                RRSoundService.ServiceProvider soundServiceProvider,
                                SoundListFragment.SoundListener listener) {
        this.listener = listener;
        this.premiumChecker = premiumChecker;
        this.favoriteManager = favoriteManager;
        this.imageLoader = imageLoader;
        this.mixRepository = soundsRepository;
        this.soundServiceProvider = soundServiceProvider;
        this.context = context;
        // Both section headers are present from the start
        items.add(new SoundHeaderItem());
        // These header instances are not the soundsHeader and mixesHeader fields; the first
        // setSounds and setMixes calls remove them and add the fields instead.
        items.add(new MixHeaderItem());

        // Must be paired with close, which unregisters this same receiver object.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("EVENT_FAVORITES_LIST_STATE_CHANGED"));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
    }

    // Descending by type, so each header comes before its entries
    private void sortItems() {
        // Collections.sort is stable, so entries of one type keep the order they were added in;
        // types 3,2,2,1,0,0 stay as one sounds block followed by one mixes block.
        Collections.sort(items, new Comparator<ListItem>() {
            @Override
            public int compare(ListItem a, ListItem b) {
                return b.getType() - a.getType();
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public void close() {
        // Undoes the constructor's registration; after this call, state-change broadcasts no
        // longer refresh the list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(ItemViewHolder itemViewHolder, final int position) {
        // The switch uses the holder's view type from getItemViewType, which is what makes the
        // casts of the holder and of items.get(position) in each case match.
        switch (itemViewHolder.getItemViewType()) {
            case 0: {
                HeaderViewHolder holder = (HeaderViewHolder) itemViewHolder;
                int type = ((ListItem) items.get(position)).getType();
                // Only the sounds header has type 3, so the other header row, the mixes header
                // with type 1, gets the mixes title.
                String title = (type == 3) ? context.getString(StringIds.soundsHeaderTitle) : context.getString(StringIds.mixesHeaderTitle);
                holder.setTitle(title);
            }
            break;
            case 1: {
                final SoundViewHolder holder = (SoundViewHolder) itemViewHolder;
                final RRSoundModel sound = ((SoundItem) items.get(position)).getModel();
                holder.setName(sound.getName());
                // SoundViewHolder starts an image load only when this model differs from the one
                // it last held, so rebinding the same sound keeps its image.
                holder.setModel(sound);
                holder.setOnActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        favoriteManager.removeFavoriteSound(sound);
                        // notifyItemRemoved gets the position captured at bind time, which may
                        // be stale once earlier rows change.
                        notifyItemRemoved(position);
                    }
                });
                // With a null service no playback state is known, so the favorite icon, progress
                // bar, active marker and checkmark all end up hidden.
                RRSoundService soundService = soundServiceProvider.getService();
                if (soundService != null && (soundService.isSoundPlaying(sound))) {
                    holder.showFavoriteIcon();
                } else {
                    holder.hideFavoriteIcon();
                }
                // Premium sounds always get the badge; its icon is the lock when the user lacks
                // premium and the unlocked icon otherwise.
                if (sound.isPremium()) {
                    holder.showPremiumBadge();
                    if (premiumChecker.isPremium()) {
                        holder.showUnlockedIcon();
                    } else {
                        holder.showLockIcon();
                    }
                } else {
                    holder.hidePremiumBadge();
                }
                if (soundService != null && soundService.isDownloading(sound)) {
                    holder.showProgress();
                } else {
                    holder.hideProgress();
                }
                // For sound rows the active marker and the checkmark both follow isActiveSound.
                boolean isSelected = soundService != null && soundService.isActiveSound((sound));
                holder.setActive(isSelected);
                holder.setChecked(isSelected);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The sound is read again from the list at click time
                        RRSoundModel sound = ((SoundItem) items.get(position)).getModel();
                        if (listener != null) {
                            Rect rect = new Rect();
                            holder.itemView.getGlobalVisibleRect(rect);
                            // Locked premium sounds go to onSoundClicked and every other sound to
                            // onSoundLongPressed, both with the row's visible bounds in screen
                            // coordinates.
                            if (sound.isPremium() && !premiumChecker.isPremium()) {
                                listener.onSoundClicked(rect, sound);
                            } else {
                                listener.onSoundLongPressed(rect, sound);
                            }
                        }
                    }
                });
            }
            break;
            case 2: {
                // MixItem asks the service for playing and active state on each call, so these
                // reflect the moment of binding.
                MixItem item = (MixItem) items.get(position);
                final RRSoundMixModel mix = item.getMix();
                final SoundViewHolder holder = (SoundViewHolder) itemViewHolder;
                holder.setName(RRSoundMixModel.mixNameFor(mixRepository, mix));
                if (item.isPlaying()) {
                    holder.showFavoriteIcon();
                    // The checkmark is shown when the mix is not playing and hidden when it is, the
                    // reverse of the sound rows.
                    holder.setChecked(false);
                } else {
                    holder.hideFavoriteIcon();
                    holder.setChecked(true);
                }
                if (RRSoundMixModel.isPremium(mixRepository, mix)) {
                    holder.showPremiumBadge();
                    if (premiumChecker.isPremium()) {
                        holder.showUnlockedIcon();
                    } else {
                        holder.showLockIcon();
                    }
                } else {
                    holder.hidePremiumBadge();
                }
                holder.setActive(item.isActive());
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                // The thumbnail width is the screen width capped at listImageMaxWidth, and the
                // height is 0.1875 of it, truncated: a width of 1080 gives (int) 202.5 = 202. A
                // new bitmap is built on every bind.
                int width = Math.min(metrics.widthPixels, context.getResources().getDimensionPixelSize(DimenIds.listImageMaxWidth));
                int height = (int) (width * 0.1875);
                Bitmap bitmap = imageLoader.createMixThumbnail(mix, width, height);
                holder.setImage(new BitmapDrawable(context.getResources(), bitmap));

                holder.setOnActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        favoriteManager.removeFavoriteMix(mix);
                        notifyItemRemoved(position);
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // Locked premium mixes go to onMixPlayed and all others to
                            // onMixEdited; premium status is looked up again in the repository at
                            // click time.
                            if (RRSoundMixModel.isPremium(mixRepository, mix) && !premiumChecker.isPremium()) {
                                listener.onMixPlayed(mix);
                            } else {
                                listener.onMixEdited(mix);
                            }
                        }
                    }
                });
            }
            break;
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder vh;
        switch (viewType) {
            case 0: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listHeader, parent, false);
                vh = new HeaderViewHolder(itemView);
            }
            break;
            case 1: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.soundListItem, parent, false);
                // Favorite, premium and progress views start hidden; bindItem shows them per row.
                itemView.findViewById(ViewIds.itemFavorite).setVisibility(View.GONE);
                itemView.findViewById(ViewIds.itemPremium).setVisibility(View.GONE);
                itemView.findViewById(ViewIds.itemProgress).setVisibility(View.GONE);
                ImageView actionsImageView = itemView.findViewById(ViewIds.itemAction);
                actionsImageView.setImageResource(DrawableIds.removeFavoriteIcon);
                TextView titleTxt = itemView.findViewById(ViewIds.itemTitle);
                // Shadow radius 7, offset (0, 1), opaque black.
                titleTxt.setShadowLayer(7, 0, 1, 0xFF000000);
                vh = new SoundViewHolder(itemView, imageLoader);
            }
            break;
            case 2: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.soundListItem, parent, false);
                TextView titleTxt = itemView.findViewById(ViewIds.itemTitle);
                // Mix rows differ from sound rows by a 16 text size in the default scaled-pixel
                // unit and titles of up to two lines.
                titleTxt.setTextSize(16);
                titleTxt.setMaxLines(2);
                titleTxt.setShadowLayer(7, 0, 1, 0xFF000000);
                itemView.findViewById(ViewIds.itemFavorite).setVisibility(View.GONE);
                itemView.findViewById(ViewIds.itemPremium).setVisibility(View.GONE);
                itemView.findViewById(ViewIds.itemProgress).setVisibility(View.GONE);
                ImageView actionsImageView = itemView.findViewById(ViewIds.itemAction);
                actionsImageView.setImageResource(DrawableIds.removeFavoriteIcon);
                vh = new SoundViewHolder(itemView, imageLoader);
            }
            break;
            default:
                // Reached for the -1 that getItemViewType returns for an item of no known class.
                throw new IllegalStateException("Invalid view type: " + viewType);
        }
        return vh;
    }

    /**
     * Only attached sound rows (type 1) are shifted; mix rows share the holder class but are
     * skipped. The offset is the row's distance from mid-screen as a fraction of screen height,
     * times the row height: with screenHeight 2000, y 1500 and height 400, (1500 - 1000) / 2000 *
     * 400 = 100.
     */
    public void updateParallax(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (recyclerView.getChildAt(i) != null) {
                RecyclerView.ViewHolder rawHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (rawHolder instanceof SoundViewHolder && rawHolder.getItemViewType() == 1) {
                    SoundViewHolder holder = (SoundViewHolder) rawHolder;
                    float offset = (holder.itemView.getY() - (screenHeight / 2))
                            / screenHeight;
                    offset *= holder.itemView.getMeasuredHeight();
                    holder.updateImageOffset(offset);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Both header classes share view type 0 and one layout; bindItem tells them apart by
        // getType.
        if ((this.items.get(position) instanceof MixHeaderItem) || (this.items.get(position) instanceof SoundHeaderItem)) {
            return 0;
        } else if (this.items.get(position) instanceof SoundItem) {
            return 1;
        } else if (this.items.get(position) instanceof MixItem) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
     * Removes every mix entry and mix header (types 0 and 1), the constructor's header included,
     * then appends the mixesHeader field and one MixItem per mix; sorting moves them behind the
     * sound section. Unlike setSounds, it sends no broadcast.
     */
    public void setMixes(List mixes) {
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            ListItem item = (ListItem) iterator.next();
            if (item.getType() == 0 || item.getType() == 1) {
                iterator.remove();
            }
        }
        items.add(mixesHeader);
        Iterator mixIterator = mixes.iterator();
        while (mixIterator.hasNext()) {
            RRSoundMixModel mix = (RRSoundMixModel) mixIterator.next();
            items.add(new MixItem(mix, soundServiceProvider));
        }
        sortItems();
        Log.e("FavoritesListAdapter", "Updating favorites");
        notifyDataSetChanged();
    }

    public void setSounds(List sounds) {
        // Sound entries lead the sorted list; drop them up to the mixes header
        Iterator iterator = items.iterator();
        // The loop stops at the first type-1 item. The constructor and setMixes each leave a mix
        // header in the list and this method never removes one, so the stop is reached and the mix
        // entries after it survive.
        while (iterator.hasNext()) {
            ListItem item = (ListItem) iterator.next();
            if (item.getType() == 1) {
                break;
            }
            iterator.remove();
        }
        // Re-adds the soundsHeader field; its type 3 puts it first once sorted.
        items.add(soundsHeader);
        Iterator soundIterator = sounds.iterator();
        while (soundIterator.hasNext()) {
            RRSoundModel sound = (RRSoundModel) soundIterator.next();
            items.add(new SoundItem(sound));
        }
        sortItems();
        Log.e("FavoritesListAdapter", "Updating favorites");
        notifyDataSetChanged();
        // The adapter's own receiver listens for this action, so on delivery it calls
        // notifyDataSetChanged again, as well as reaching any other registered receiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("EVENT_FAVORITES_LIST_STATE_CHANGED"));
    }
}
