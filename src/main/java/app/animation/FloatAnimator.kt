/*
 * Animates a float value that is reached only through the getValue and setValue lambdas, using a
 * ValueAnimator; the companion and Factory bind those lambdas to an ExoPlayer's volume for fades.
 * Each animateTo call starts from the current value read through getValue and replaces the stored
 * animator. On every frame it pushes the animated value through setValue, then runs an optional
 * Runnable when the animation ends.
 */
package app.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import androidx.media3.exoplayer.ExoPlayer

class FloatAnimator(
    private val duration: Long = DEFAULT_ANIMATION_DURATION,
    private val getValue: () -> Float,
    private val setValue: (Float) -> Unit,
) {
    companion object {
        private const val DEFAULT_ANIMATION_DURATION = 750L

        private val factory = FloatAnimator.Factory()

        @JvmStatic
        fun forPlayer(exoPlayer: ExoPlayer): FloatAnimator =
            factory.createDefault(exoPlayer)
    }

    private var animator: ValueAnimator? = null

    constructor(getValue: () -> Float,
                setValue: (Float) -> Unit) : this(
        DEFAULT_ANIMATION_DURATION,
        getValue,
        setValue)

    fun animateTo(target: Float) {
        animateToAndNotify(target)
    }

    fun animateToAndNotify(target: Float, runnable: Runnable? = null) {
        // Pausing the previous animator stops its frame updates, so it cannot keep writing values
        // that fight the new animation.
        animator?.pause()
        animator = ValueAnimator
            .ofFloat(getValue(), target)
            .setDuration(duration)
            .also {
                it.addUpdateListener(this::onAnimationUpdate)
                it.addListener(EndCallbackListener(runnable))
                it.start()
            }
    }

    private fun onAnimationUpdate(animation: ValueAnimator) {
        val animatedValue: Float = animation.animatedValue as Float
        setValue(animatedValue)
    }

    class EndCallbackListener(private val runnable: Runnable?) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            if (runnable != null) {
                runnable.run()
            }
        }
    }

    class Factory {
        /**
         * Volume is read when each animation starts, so a fade begins from whatever level the
         * player is at.
         */
        fun create(duration: Long = DEFAULT_ANIMATION_DURATION, exoPlayer: ExoPlayer) =
            FloatAnimator(
                duration,
                { exoPlayer.volume },
                { value -> exoPlayer.volume = value },
            )

        fun createDefault(exoPlayer: ExoPlayer) =
            create(exoPlayer = exoPlayer)
    }
}
