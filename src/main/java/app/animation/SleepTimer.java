/*
 * Tracks an optional expiry time and derives a volume factor from it, using a tick that
 * reschedules itself on the main looper every 10 seconds. The factor falls linearly to zero over
 * the last 15 minutes; at expiry the listener is told and the state is cleared. Callers set one
 * listener, call start, which clears any earlier expiry, and then call setExpiry to make the timer
 * active. Owners such as a player read getVolume to scale their output.
 */
package app.animation;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Manages the sleep timer state, fading the volume during the last 15 minutes before expiry.
 */
public class SleepTimer {

    private static class SleepTicker {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable tickRunnable;

        public SleepTicker(Runnable tick) {
            this.tickRunnable = new Runnable() {
                @Override
                public void run() {
                    tick.run();
                    // Schedule to run again after 10s
                    handler.postDelayed(this, 10000);
                }
            };
        }

        public synchronized void start() {
            // Runs the first tick at once on the calling thread; later ticks come from the
            // main-looper handler.
            tickRunnable.run();
        }
    }

    public float volume = 1.0f;
    private Date expiry;
    private SleepTimerListener listener;

    public SleepTimer() {
        SleepTicker ticker = new SleepTicker(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        });
        ticker.start();
    }

    /**
     * Clearing expiry makes isActive false, so every later tick stops at its first check.
     */
    private void reset() {
        expiry = null;
        volume = 1.0f;
    }

    private void tick() {

        if (!isActive()) {
            return;
        }

        Date now = new Date();

        // timer ended?
        if (expiry.before(now)) {
            if (listener != null) {
                listener.onExpired();
            }
            reset();
            return;
        }

        // fade the volume?
        long ms15min = 1000 * 60 * 15;
        long msRemaining = this.expiry.getTime() - now.getTime();
        if (msRemaining < ms15min) {
            // Example: 6 minutes left gives 360000 / 900000 = 0.4. With more than 15 minutes left
            // the volume keeps its last value, which is 1.0 after a reset.
            float remainingVolume = (float) msRemaining / (float) ms15min;
            this.volume = remainingVolume;
            if (listener != null) {
                listener.onVolumeChanged(this.volume);
            }
        }

    }

    public void start() {
        // reset also clears the expiry, so setExpiry must come after start for ticks to act.
        reset();
        if (listener != null) {
            listener.onStarted();
        }
    }

    public String getFormattedTime() {
        if (this.expiry != null) {
            SimpleDateFormat fmt = new SimpleDateFormat("h:mm a");
            return fmt.format(this.expiry).toLowerCase();
        } else {
            return "";
        }
    }

    public Float getVolume() {
        return volume;
    }

    public void setListener(SleepTimerListener listener) {
        this.listener = listener;
    }

    public Boolean isActive() {
        return this.expiry != null;
    }

    public void setExpiry(Date date) {
        this.expiry = date;
    }

    public interface SleepTimerListener {
        void onStarted();

        void onVolumeChanged(float volume);

        void onExpired();
    }

}
