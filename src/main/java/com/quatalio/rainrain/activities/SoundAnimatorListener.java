/*
 * Listener for the sound fly-in animation. When it ends or is cancelled, it refreshes the
 * activity's track rows and hides the expanding image, fading it out over 150 ms after an end but
 * hiding it at once on cancel.
 */
package com.quatalio.rainrain.activities;

import android.animation.Animator;

class SoundAnimatorListener implements Animator.AnimatorListener {
    final FullscreenActivity activity;
    SoundAnimatorListener(FullscreenActivity activity) {this.activity = activity;}

    @Override
    public void onAnimationCancel(Animator animation) {
        this.activity.refreshTrackRows();
        this.activity.expandingImage.setAlpha(0.0f);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.activity.refreshTrackRows();
        this.activity.expandingImage.animate().alpha(0.0f).setStartDelay(10)
                .setDuration(150).start();
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationRepeat(Animator animation) {
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animation) {
    }
}
