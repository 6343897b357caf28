package res;

/**
 * Numbers the sound service uses: how many tracks play together, and the id of its playback notification.
 */
public final class Integers {
    /**
     * resources.Integers.maxTracks reads this value, so both change together.
     */
    public static final int MAX_AVAILABLE_TRACKS = 3;
    /**
     * This must differ from the bedtime reminder's id 2, or one notification replaces the other.
     */
    public static final int NOTIFICATION_ID = 1;
}
