/*
 * Holds the views of one sound row and draws its thumbnail with a hand-built image matrix. bind
 * loads the image through SoundImageLoader only when a different sound is bound. setParallaxOffset
 * scales the drawable to cover the view, centers it, then shifts it vertically by the offset that
 * SoundListAdapter.updateParallax computes.
 */
package com.quatalio.rainrain.adapters.library;

import res.DimenIds;
import res.ViewIds;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sounds.SoundImageLoader;

import com.quatalio.rainrain.models.RRSoundModel;

public class SoundViewHolder extends RecyclerView.ViewHolder {

    private final SoundImageLoader imageLoader;
    private RRSoundModel boundSound;

    public TextView titleView;
    public ImageView thumbnailView;
    public ProgressBar progressBar;
    public ImageView downloadedIcon;
    public ImageView premiumIcon;
    public ImageView favoriteIcon;
    public View playingIndicator;
    public View pausedIndicator;

    public SoundViewHolder(View root, SoundImageLoader imageLoader) {
        super(root);

        titleView = root.findViewById(ViewIds.soundTitle);
        thumbnailView = root.findViewById(ViewIds.soundImage);
        progressBar = root.findViewById(ViewIds.soundProgress);
        downloadedIcon = root.findViewById(ViewIds.soundDownloaded);
        premiumIcon = root.findViewById(ViewIds.soundPremium);
        favoriteIcon = root.findViewById(ViewIds.soundFavorite);
        playingIndicator = root.findViewById(ViewIds.soundPlaying);
        pausedIndicator = root.findViewById(ViewIds.soundPaused);

        // The black shadow keeps the title readable over the thumbnail.
        titleView.setShadowLayer(7, 0, 1, Color.BLACK);

        this.imageLoader = imageLoader;
    }

    public void setParallaxOffset(float offset) {
        // Before an image has loaded there is nothing to position, so the call does nothing.
        if (thumbnailView.getDrawable() == null) return;
        int dw = thumbnailView.getDrawable().getIntrinsicWidth();
        int dh = thumbnailView.getDrawable().getIntrinsicHeight();
        int vw = thumbnailView.getWidth();
        int vh = thumbnailView.getHeight();

        // A view not yet laid out reports zero size, so the expected row size is taken from the
        // screen width, capped by maxContentWidth, and from soundRowHeight.
        if (vw == 0 || vh == 0) {
            Resources r = itemView.getResources();
            vw = Math.min(r.getDisplayMetrics().widthPixels, r.getDimensionPixelSize(DimenIds.maxContentWidth));
            vh = r.getDimensionPixelSize(DimenIds.soundRowHeight);
        }

        Matrix matrix = new Matrix();
        float scale;
        float dx = 0, dy = 0;
        // Center-crop scaling: a drawable wider in proportion than the view is fitted to the
        // height and centered horizontally, otherwise fitted to the width and centered vertically.
        // Example: a 1000x500 drawable in an 800x300 view gives scale 0.8, an 800x400 image and dy
        // = -50.
        if (dw * vh > vw * dh) {
            scale = (float) vh / (float) dh;
            dx = (vw - dw * scale) * 0.5f;
        } else {
            scale = (float) vw / (float) dw;
            dy = (vh - dh * scale) * 0.5f;
        }
        matrix.setScale(scale, scale);
        // The parallax offset is amplified by 1.3 and moves the image against it, so an offset of
        // 75 shifts it a further 97.5 px up.
        matrix.postTranslate(Math.round(dx), Math.round(dy - offset * 1.3));
        thumbnailView.setImageMatrix(matrix);
    }

    public void bind(RRSoundModel sound) {
        // Compares by reference, so an equal but separate model object still reloads the image.
        if (sound != boundSound) {
            boundSound = sound;
            imageLoader.loadSoundImageWithTint(sound, thumbnailView);
        }
    }
}
