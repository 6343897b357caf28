/*
 * Holds the views of one sound or mix row and exposes small setters that the adapter calls while
 * binding. The favorite icon, premium badge and progress bar are toggled with GONE, but the active
 * marker and checkmark use INVISIBLE and so keep their space. Images come through the shared image
 * loader, either loaded per sound model or set as a prepared bitmap. updateImageOffset then
 * rewrites the image matrix for a center-crop with a vertical parallax shift.
 */
package app.favorites;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.ViewIds;

import app.sounds.SoundImageLoader;

import com.quatalio.rainrain.models.RRSoundModel;

public final class SoundViewHolder extends ItemViewHolder {

    private final TextView nameView;

    private final ImageView actionButton;

    private final ImageView premiumBadge;

    private final ImageView favoriteIcon;

    private final ProgressBar progressBar;

    private final ImageView iconView;

    private View activeIndicator;

    private View checkmark;

    /**
     * The last model passed to setModel, compared by reference to skip reloading the same image.
     */
    private RRSoundModel currentModel;

    private final SoundImageLoader imageLoader;

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    void hideFavoriteIcon() {
        favoriteIcon.setVisibility(View.GONE);
    }

    void hidePremiumBadge() {
        premiumBadge.setVisibility(View.GONE);
    }

    void setOnActionClickListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    void showLockIcon() {
        premiumBadge.setImageResource(DrawableIds.lockIcon);
    }

    void showUnlockedIcon() {
        premiumBadge.setImageResource(DrawableIds.unlockedIcon);
    }

    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    void setChecked(boolean checked) {
        checkmark.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    void showFavoriteIcon() {
        favoriteIcon.setVisibility(View.VISIBLE);
    }

    void showPremiumBadge() {
        premiumBadge.setVisibility(View.VISIBLE);
    }

    void setActive(boolean b) {
        activeIndicator.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    SoundViewHolder(View itemView, SoundImageLoader imageLoader) {
        super(itemView);
        this.iconView = itemView.findViewById(ViewIds.itemImage);
        this.nameView = itemView.findViewById(ViewIds.itemTitle);
        this.actionButton = itemView.findViewById(ViewIds.itemAction);
        this.premiumBadge = itemView.findViewById(ViewIds.itemPremium);
        this.favoriteIcon = itemView.findViewById(ViewIds.itemFavorite);
        this.progressBar = itemView.findViewById(ViewIds.itemProgress);
        this.activeIndicator = itemView.findViewById(ViewIds.itemActive);
        this.checkmark = itemView.findViewById(ViewIds.itemCheck);
        this.imageLoader = imageLoader;
    }

    /**
     * Builds a new matrix on each call, so offsets never accumulate; the offset is scaled by 1.3
     * and subtracted from the vertical centering shift.
     */
    public void updateImageOffset(float offset) {
        Drawable drawable = iconView.getDrawable();
        if (drawable == null) {
            return;
        }

        int drawableWidth = iconView.getDrawable().getIntrinsicWidth();
        int drawableHeight = iconView.getDrawable().getIntrinsicHeight();
        int imageWidth = iconView.getWidth();
        int imageHeight = iconView.getHeight();


        // A view that has not been laid out reports zero size, so the sizes fall back to the
        // screen width capped at listImageMaxWidth and the listImageHeight dimension.
        if (imageWidth == 0 || imageHeight == 0) {
            Resources resources = itemView.getResources();
            imageWidth = Math.min(resources.getDisplayMetrics().widthPixels, resources.getDimensionPixelSize(DimenIds.listImageMaxWidth));
            imageHeight = resources.getDimensionPixelSize(DimenIds.listImageHeight);
        }

        // Center-crop scale, then shift vertically by the parallax offset
        float scale;
        float dx=0, dy=0;
        Matrix m = new Matrix();
        // Comparing cross products avoids division. A drawable wider than the view's aspect ratio
        // is scaled to the view height and centered horizontally; otherwise it is scaled to the
        // width and centered vertically. For a 1000x1000 drawable in a 1000x300 view, 300000 is
        // not greater than 1000000, so the scale is 1 and dy is (300 - 1000) * 0.5 = -350.
        if (drawableWidth * imageHeight > imageWidth * drawableHeight) {
            scale = (float) imageHeight / (float) drawableHeight;
            dx = (imageWidth - drawableWidth * scale) * 0.5f;
        } else {
            scale = (float) imageWidth / (float) drawableWidth;
            dy = (imageHeight - drawableHeight * scale) * 0.5f;
        }
        m.setScale(scale, scale);

        // Continuing the example, an offset of 100 gives round(-350 - 130) = -480; a positive
        // offset, from a row below mid-screen, moves the image up.
        m.postTranslate(Math.round(dx), Math.round(dy-offset*1.3));
        iconView.setImageMatrix(m);
    }

    void setImage(BitmapDrawable drawable) {
        // The drawable is centered both ways and clipped vertically before the loader tints it and
        // places it in the icon view.
        drawable.setGravity(Gravity.CENTER_VERTICAL
                | Gravity.CENTER_HORIZONTAL
                | Gravity.CLIP_VERTICAL);
        imageLoader.setTintedDrawable(drawable, iconView);
    }

    void setModel(RRSoundModel model) {
        // Reference comparison, so rebinding the same model object starts no new load.
        if (model != this.currentModel) {
            currentModel = model;
            imageLoader.loadSoundImageWithTint(model, this.iconView);
        }
    }

    void setName(String name) {
        nameView.setText(name);
    }
}
