package app.animation;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.quatalio.rainrain.models.RRSoundModel;

/**
 * A single player instance to handle short sound previews.
 */
public class SoundPreviewPlayer {

    private final ExoPlayer player;
    private final FloatAnimator fader;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SoundPreviewPlayer(Context ctx) {
        player = new ExoPlayer.Builder(ctx).build();
        // repeat mode 0: off
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setPlayWhenReady(true);
        fader = FloatAnimator.forPlayer(player);
    }

    /**
     * Clearing the handler first cancels a pending stop from an earlier preview, so it cannot cut
     * this one short.
     */
    public void preview(RRSoundModel sound, Uri uri) {

        // stop any existing timers
        handler.removeCallbacksAndMessages(null);

        // play the selected sound
        MediaItem mediaItem = MediaItem.fromUri(uri);
        player.setMediaItem(mediaItem);
        player.prepare();
        // Starts silent and fades up to full volume.
        player.setVolume(0.0f);
        player.play();
        fader.animateTo(1.0f);

        // set a timed stop on the preview
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopPreview();
            }
        }, 5000);

    }

    public void stopPreview() {

        // remove timed fade out
        handler.removeCallbacksAndMessages(null);

        // fade and stop the sound
        fader.animateToAndNotify(0.00f, new Runnable() {
            @Override
            public void run() {
                // Runs only once the fade to silence finishes.
                player.stop();
            }
        });

    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        player.release();
    }

}
