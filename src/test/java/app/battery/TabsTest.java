/*
 * Exercises the Library and Favorites tabs under Robolectric, each added to a bare
 * FragmentActivity with this test class as their listener. The listener methods act for the host
 * screen: they record each request in asked, and the play requests drive the real sound service,
 * which is bound before each test. Rows are laid out on demand through holder, then compared by
 * text, visibility and the resource id each drawable was created from. waitFor covers service and
 * store work that finishes off the main thread.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.quatalio.rainrain.RainRainApplication;
import com.quatalio.rainrain.adapters.library.CategoryViewHolder;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.res.DrawableIds;
import app.res.ViewIds;
import app.sounds.FavoriteManager;
import app.util.CommandType;
import contentserver.ContentServerRule;

/** The Library and Favorites tabs in a plain host activity, with the bound sound service and the app's favourites. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest implements LibraryFragment.SoundListener, SoundListFragment.SoundListener {

    @Rule
    public final ContentServerRule content = new ContentServerRule();
    /**
     * Requests made to the host, in order, as "play <name>", "paywall <name>" or "dragged".
     */
    private final List<String> asked = new ArrayList<>();
    private RainRainApplication app;
    private FavoriteManager favorites;
    private RRSoundService service;
    private FragmentActivity activity;

    @Before
    public void bindService() throws Exception {
        app = (RainRainApplication) RuntimeEnvironment.getApplication();
        favorites = app.getFavoriteManager();
        RRSoundService created = Robolectric.buildService(RRSoundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RRSoundService.class), created.onBind(null));
        app.getServiceProvider().addServiceListener(s -> null);
        // The test waits until the provider holds the service and then uses the provider's
        // instance.
        waitFor(() -> app.getServiceProvider().getService() != null);
        service = app.getServiceProvider().getService();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    // The host's side, as the main screen answers: play or pause a sound, play a mix, or the paywall
    @Override
    public void onSoundClicked(Rect rect, RRSoundModel sound) {
        // In these tests, taps on locked sounds arrive here, and nothing is played.
        asked.add("paywall " + sound.getName());
    }

    @Override
    public void onSoundHold(Rect rect, RRSoundModel sound) {
        asked.add("play " + sound.getName());
        // Pauses the sound if it is playing and plays it otherwise. In these tests, taps on free
        // or unlocked sounds arrive here, directly or through onSoundLongPressed.
        service.executeCommand(service.isSoundPlaying(sound) ? CommandType.PauseSound : CommandType.PlaySound, sound);
    }

    @Override
    public void onSoundLongPressed(Rect rect, RRSoundModel sound) {
        onSoundHold(rect, sound);
    }

    @Override
    public void onSoundDragged(Bitmap bitmap, int height) {
        asked.add("dragged");
    }

    @Override
    public void onMixPlayed(RRSoundMixModel mix) {
        // The mix name is built from the repository's sound names.
        asked.add("paywall " + RRSoundMixModel.mixNameFor(app.getSoundRepository(), mix));
    }

    @Override
    public void onMixEdited(RRSoundMixModel mix) {
        asked.add("play " + RRSoundMixModel.mixNameFor(app.getSoundRepository(), mix));
        service.executeCommand(CommandType.PlaySoundMix, mix);
    }

    @Test
    public void libraryListsTheCatalogueUnderCategoryHeadersWithImageNameAndState() {
        RecyclerView list = library();
        @SuppressWarnings("unchecked") List<RRSoundModel> sounds = (List<RRSoundModel>) app.getSoundRepository().getSoundList().getValue();
        // Header rows have view type 1, one per distinct category, so the item count is sounds
        // plus categories.
        long categories = sounds.stream().map(RRSoundModel::getCategoryName).distinct().count();
        int headers = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) headers++;
        }
        assertEquals(categories, headers);
        assertEquals(sounds.size() + categories, list.getAdapter().getItemCount());

        assertEquals("Popular", ((CategoryViewHolder) holder(list, 0)).titleView.getText().toString());
        SoundViewHolder original = (SoundViewHolder) holder(list, 1);
        assertEquals("Rain Rain Original", original.titleView.getText().toString());
        Bitmap image = ((BitmapDrawable) original.thumbnailView.getDrawable()).getBitmap();
        // sameAs compares pixels, so row 1 must show the loader's bitmap for the first sound in
        // the repository list.
        assertTrue(image.sameAs(app.getSoundImageLoader().getSoundBitmap(sounds.get(0))));
        // A sound that is not playing shows its paused indicator, and a free sound hides the
        // premium icon.
        assertEquals(View.VISIBLE, original.pausedIndicator.getVisibility());
        assertEquals(View.GONE, original.premiumIcon.getVisibility());
        SoundViewHolder snow = (SoundViewHolder) holder(list, 3);
        assertEquals("Light Snow", snow.titleView.getText().toString());
        assertEquals(res.DrawableIds.premiumLocked, drawable(snow.premiumIcon));
        // Popular fills positions 1 to 10, so the next header, Rain, sits at 11.
        assertEquals("Rain", ((CategoryViewHolder) holder(list, 11)).titleView.getText().toString());
        assertEquals("Forest Rain", ((SoundViewHolder) holder(list, 12)).titleView.getText().toString());
    }

    @Test
    public void tappingAFreeSoundAsksTheHostToPlayOrPauseItAndTheRowFollowsTheService() {
        RecyclerView list = library();
        RRSoundModel original = app.getSoundRepository().findSoundById(66);
        holder(list, 1).itemView.performClick();
        assertEquals(List.of("play Rain Rain Original"), asked);
        // The host is asked at once, and the progress bar shows until playback starts.
        assertEquals(View.VISIBLE, ((SoundViewHolder) holder(list, 1)).progressBar.getVisibility());

        waitFor(() -> service.isSoundPlaying(original));
        SoundViewHolder row = (SoundViewHolder) holder(list, 1);
        assertEquals(View.GONE, row.progressBar.getVisibility());
        assertEquals(View.VISIBLE, row.downloadedIcon.getVisibility());
        assertEquals(View.VISIBLE, row.playingIndicator.getVisibility());
        // Once the sound plays, the row shows it as downloaded and playing, with the paused
        // indicator hidden.
        assertEquals(View.INVISIBLE, row.pausedIndicator.getVisibility());

        row.itemView.performClick();
        assertEquals(2, asked.size());
        // The second tap pauses: the service stops at once, while the row's paused indicator
        // catches up later.
        assertFalse(service.isSoundPlaying(original));
        waitFor(() -> ((SoundViewHolder) holder(list, 1)).pausedIndicator.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tappingALockedPremiumSoundAsksTheHostForThePaywall() {
        RecyclerView list = library();
        holder(list, 3).itemView.performClick();
        assertEquals(List.of("paywall Light Snow"), asked);
        // A locked sound only asks for the paywall, and no track is added.
        assertEquals(0, service.getTrackCount());
    }

    @Test
    public void theHeartTogglesTheFavouriteWithItsFlyAnimation() {
        RecyclerView list = library();
        RRSoundModel original = app.getSoundRepository().findSoundById(66);
        service.executeCommand(CommandType.PlaySound, original);
        // The heart is checked only once the sound is playing and the row shows its favourite
        // icon.
        waitFor(() -> ((SoundViewHolder) holder(list, 1)).favoriteIcon.getVisibility() == View.VISIBLE);
        SoundViewHolder row = (SoundViewHolder) holder(list, 1);
        assertEquals(res.DrawableIds.favoriteOff, drawable(row.favoriteIcon));

        row.favoriteIcon.performClick();
        assertTrue(favorites.isFavoriteSound(original));
        // Adding a favourite starts an animation on an image view in the list's parent and
        // switches the heart on.
        ImageView flying = ((View) list.getParent()).findViewById(ViewIds.o);
        assertNotNull(flying.getAnimation());
        assertNotNull(flying.getDrawable());
        assertEquals(res.DrawableIds.favoriteOn, drawable(((SoundViewHolder) holder(list, 1)).favoriteIcon));

        // The animation is cleared first, so the null check below shows that removing a favourite
        // starts none.
        flying.clearAnimation();
        ((SoundViewHolder) holder(list, 1)).favoriteIcon.performClick();
        assertFalse(favorites.isFavoriteSound(original));
        assertNull(flying.getAnimation());
        assertEquals(res.DrawableIds.favoriteOff, drawable(((SoundViewHolder) holder(list, 1)).favoriteIcon));
        // The heart never calls the host.
        assertTrue(asked.isEmpty());
    }

    @Test
    public void purchaseBroadcastUnlocksPremiumRowsInBothTabs() {
        // Sound 150 is made a favourite first, so the Favorites tab has a locked row at position
        // 1.
        favorites.toggleFavoriteSound(app.getSoundRepository().findSoundById(150));
        RecyclerView library = library();
        RecyclerView favoriteList = favoritesTab();
        assertEquals(res.DrawableIds.premiumLocked, drawable(((SoundViewHolder) holder(library, 3)).premiumIcon));
        // Favorites rows use their own lock drawable, from app.res, not the library's.
        assertEquals(DrawableIds.lockIcon, drawable(holder(favoriteList, 1).itemView.findViewById(ViewIds.itemPremium)));

        BillingClient.setPurchasesForTest(app, "rainrainpremium");
        app.getPremiumManager().connect(activity);
        // the rows redraw when "purchasesUpdated" arrives
        waitFor(() -> drawable(((SoundViewHolder) holder(library, 3)).premiumIcon) == res.DrawableIds.premiumUnlocked);
        assertTrue(app.getPremiumManager().isPremium());
        assertEquals(DrawableIds.unlockedIcon, drawable(holder(favoriteList, 1).itemView.findViewById(ViewIds.itemPremium)));
        // Now unlocked, both taps take the play path instead of the paywall.
        holder(library, 3).itemView.performClick();
        holder(favoriteList, 1).itemView.performClick();
        assertEquals(List.of("play Light Snow", "play Light Snow"), asked);
    }

    @Test
    public void favouritesListSoundsAndMixesUnderTheirHeaders() {
        RecyclerView list = favouritesWithTwoSoundsAndTwoMixes();
        // Two headers, two sounds and two mixes make six rows.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Sounds", title(list, 0));
        assertEquals("Forest Rain", title(list, 1));
        assertEquals("Light Snow", title(list, 2));
        assertEquals("Mixes", title(list, 3));
        // A mix title joins its track names with ", " in track order: tracks 4 and 5 give "Forest
        // Rain, Rain Downpour".
        assertEquals("Forest Rain, Rain Downpour", title(list, 4));
        assertEquals("Forest Rain, Light Snow", title(list, 5));
        assertNotNull(((ImageView) holder(list, 1).itemView.findViewById(ViewIds.itemImage)).getDrawable());
        assertNotNull(((ImageView) holder(list, 4).itemView.findViewById(ViewIds.itemImage)).getDrawable());
        // The free sound hides its premium view, while the mix that holds Light Snow shows the
        // lock.
        assertEquals(View.GONE, holder(list, 1).itemView.findViewById(ViewIds.itemPremium).getVisibility());
        assertEquals(DrawableIds.lockIcon, drawable(holder(list, 5).itemView.findViewById(ViewIds.itemPremium)));
    }

    @Test
    public void tappingAFavouritePlaysTheSoundOrMixOrAsksForThePaywallAndRowsFollowTheService() {
        RecyclerView list = favouritesWithTwoSoundsAndTwoMixes();
        for (int position : new int[]{1, 2, 4, 5}) holder(list, position).itemView.performClick();
        // Free items ask to play and locked ones ask for the paywall: sound 150 and the mix that
        // contains it.
        assertEquals(List.of("play Forest Rain", "paywall Light Snow", "play Forest Rain, Rain Downpour",
                "paywall Forest Rain, Light Snow"), asked);

        // After Forest Rain and then the two-track mix were played, the service is expected to
        // hold two tracks and be playing.
        waitFor(() -> service.getTrackCount() == 2 && service.isAnyPlaying()
                && holder(list, 4).itemView.findViewById(ViewIds.itemFavorite).getVisibility() == View.VISIBLE);
        // The playing mix's row is marked active, and the locked mix's row is not.
        assertEquals(View.VISIBLE, holder(list, 4).itemView.findViewById(ViewIds.itemActive).getVisibility());
        assertEquals(View.VISIBLE, holder(list, 1).itemView.findViewById(ViewIds.itemFavorite).getVisibility());
        assertEquals(View.INVISIBLE, holder(list, 5).itemView.findViewById(ViewIds.itemActive).getVisibility());
    }

    @Test
    public void theRowActionRemovesTheFavourite() {
        RecyclerView list = favouritesWithTwoSoundsAndTwoMixes();
        holder(list, 2).itemView.findViewById(ViewIds.itemAction).performClick();
        assertFalse(favorites.isFavoriteSound(app.getSoundRepository().findSoundById(150)));
        // Removing Light Snow moves every later row up one, so Mixes goes from 3 to 2.
        assertEquals("Mixes", title(list, 2));
        // Position 4 is now the mix with sound 150. Once it is removed, four rows remain and the
        // 4,5 mix sits at 3.
        holder(list, 4).itemView.findViewById(ViewIds.itemAction).performClick();
        assertFalse(favorites.isFavoriteMix(tracks(150, 4)));
        assertTrue(favorites.isFavoriteMix(tracks(4, 5)));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Forest Rain, Rain Downpour", title(list, 3));
        assertTrue(asked.isEmpty());
    }

    private RecyclerView favouritesWithTwoSoundsAndTwoMixes() {
        // Favours sounds 4 and 150 and the mixes 4+5 and 4+150, then shows the Favorites tab.
        favorites.toggleFavoriteSound(app.getSoundRepository().findSoundById(4));
        favorites.toggleFavoriteSound(app.getSoundRepository().findSoundById(150));
        favorites.addFavoriteMix(new RRSoundMixModel(tracks(4, 5), 0));
        favorites.addFavoriteMix(new RRSoundMixModel(tracks(4, 150), 0));
        return favoritesTab();
    }

    private RecyclerView library() {
        LibraryFragment fragment = new LibraryFragment();
        fragment.setListener(this);
        return show(fragment, ViewIds.x0);
    }

    private RecyclerView favoritesTab() {
        SoundListFragment fragment = new SoundListFragment();
        fragment.setListener(this);
        return show(fragment, res.ViewIds.recycler_view);
    }

    private RecyclerView show(Fragment fragment, int listId) {
        // commitNow adds the fragment synchronously into the activity's content view, and idling
        // then runs any work it posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView().findViewById(listId);
    }

    // Brings the row on screen and lays the list out now, so it shows the current state
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Measuring at the list's current size with EXACTLY keeps its bounds, and layout then
        // binds the scrolled-to row. The result is null if that position still has no holder.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String title(RecyclerView list, int position) {
        View row = holder(list, position).itemView;
        // Item rows have itemTitle, and header rows fall back to headerTitle.
        return ((TextView) row.findViewById(row.findViewById(ViewIds.itemTitle) != null ? ViewIds.itemTitle : ViewIds.headerTitle)).getText().toString();
    }

    private static int drawable(View image) {
        // Robolectric records the resource id a drawable was created from, so icons can be
        // compared with DrawableIds constants.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static ArrayList<RRTrackModel> tracks(int... soundIds) {
        ArrayList<RRTrackModel> tracks = new ArrayList<>();
        // Every track gets the same four further values, and only the sound id varies.
        for (int id : soundIds) tracks.add(new RRTrackModel(id, 1f, 0f, -1f, false));
        return tracks;
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 2000 rounds of 10 ms looper time plus a 2 ms sleep: up to 20 s of looper time,
        // then the assertion fails if the condition never held.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
