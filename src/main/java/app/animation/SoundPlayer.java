/*
 * Plays one looping sound through ExoPlayer, with a sink factory that takes cutoff and tremolo
 * settings and feeds level data to a shared stream consumer. load must run first: it stores the
 * uri and creates the player once a context is given, and play then sets the media item and starts
 * it. The effective volume is the requested level times the sleep timer's factor, and fadeTo
 * animates the requested level. pause and release stop the player, drop the uri and sound and
 * close the sink factory, so play needs a new load afterward; releasePlayer also frees the player.
 */
package app.animation;

import app.audio.stream.AudioStreamSinkFactory;
import app.audio.stream.AudioStreamSource;

import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.quatalio.rainrain.models.RRSoundModel;

import java.io.Closeable;

/**
 * Wraps an {@link ExoPlayer} for actual playback. Handles re-playing and
 * volume animation.
 */
public class SoundPlayer {

    private Context context = null;
    private Uri uri = null;
    private PlayerListener listener = new PlayerListener();
    private ExoPlayer player = null;
    private AudioStreamSinkFactory sinkFactory = null;
    private DataSource.Factory dataSourceFactory = null;
    private Handler handler = null;
    private RRSoundModel sound = null;

    private final AudioStreamSource.AudioStreamConsumer streamConsumer;
    private final SleepTimer sleepTimer;

    /**
     * The requested level, before sleep-timer scaling; it also scales the level reported for each
     * stream source.
     */
    private float volume;

    public SoundPlayer(
            AudioStreamSource.AudioStreamConsumer streamConsumer,
            SleepTimer sleepTimer
    ) {
        this.streamConsumer = streamConsumer;
        this.sleepTimer = sleepTimer;
    }

    private void initPlayer() {
        // With no context nothing is built and player stays null, so the next load tries again;
        // play needs a player, so a load with a context must come first.
        if (context == null) {
            return;
        }
        handler = new Handler();
        dataSourceFactory = new DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, "RainRain"),
                null
        );

        sinkFactory = new AudioStreamSinkFactory(context, new AudioStreamSource.AudioStreamConsumer() {
            @Override
            public boolean isRunning() {
                return streamConsumer.isRunning();
            }

            @Override
            public int getSampleRate() {
                return streamConsumer.getSampleRate();
            }

            @Override
            public Closeable addAudioStreamSource(final AudioStreamSource source) {
                return streamConsumer.addAudioStreamSource(new AudioStreamSource() {
                    @Override
                    public Closeable addListener(AudioBufferListener listener) {
                        return source.addListener(listener);
                    }

                    @Override
                    public float getLevel() {
                        // The consumer sees each source's level times the requested volume,
                        // without the sleep-timer factor; for example, level 0.5 at volume 0.6
                        // reads 0.3.
                        return source.getLevel() * volume;
                    }
                });
            }

        });

        // Passing the sink factory as the renderers factory sends playback through it.
        player = new ExoPlayer
                .Builder(context, sinkFactory)
                .build();

        player.addListener(listener);
        // repeat mode 2: repeat all
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.setPlayWhenReady(true);
    }

    /**
     * Reads the requested level, before the sleep-timer scaling, and writes each step through
     * setVolume, so that scaling applies once at every step.
     */
    private final FloatAnimator volumeFader = new FloatAnimator(
            () -> volume,
            value -> {
                setVolume(value);
                return null;
            }
    );

    public void fadeTo(float value) {
        volumeFader.animateTo(value);
    }

    public float getGain() {
        if (sinkFactory != null) {
            // Without a sink factory the gain is a neutral 1.0.
            return sinkFactory.getTremoloGain();
        } else {
            return 1.0f;
        }
    }

    public RRSoundModel getSound() {
        return this.sound;
    }

    public float getPlayerVolume() {
        if (player != null) {
            return player.getVolume();
        } else {
            return 0;
        }
    }

    public void play() {
        MediaItem mediaItem = MediaItem.fromUri(uri);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    public void pause() {
        // release closes the sink factory and clears uri and sound before the pause, so resuming
        // takes load and play again.
        release();

        if (player != null) {
            player.pause();
        }
    }

    public void load(Uri newUri, RRSoundModel sound, Context ctx) {
        this.uri = newUri;
        this.sound = sound;
        this.context = ctx;
        // The player is built once and reused by later loads, which only swap the uri and sound.
        if (player == null) {
            initPlayer();
        }
    }

    public void setLowPassCutoff(float value) {
        if (sinkFactory != null) {
            sinkFactory.setCutoff(value);
        }
    }

    public void setTremoloRate(float value) {
        if (sinkFactory != null) {
            sinkFactory.setTremoloRate(value);
        }
    }

    public void setVolume(float value) {
        this.volume = value;
        if (player != null) {
            // Example: requested 0.8 with a timer factor of 0.4 gives 0.32. The timer factor is
            // read only here, so a change in it reaches the player on the next setVolume or fade
            // step.
            player.setVolume(this.volume * sleepTimer.getVolume());
        }
    }

    public void release() {
        if (player != null) {
            player.stop();
        }
        if (sound != null) {
            sound = null;
        }
        if (uri != null) {
            uri = null;
        }
        if (sinkFactory != null) {
            sinkFactory.close();
        }
    }

    /**
     * For an owner that drops this SoundPlayer: release only stops the player, so that pause can
     * reuse it, and this also frees it.
     */
    public void releasePlayer() {
        release();
        if (player != null) {
            player.release();
        }
    }

    public class PlayerListener implements Player.Listener {

        /* an optional listener notified once playback is ready and set to play */
        PlaybackEndListener listener;

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (listener != null) {
                // state 3: ready
                if (Player.STATE_READY == playbackState && playWhenReady) {
                    listener.onFinished();
                }
            }
        }

    }

    public interface PlaybackEndListener {
        void onFinished();
    }

}
