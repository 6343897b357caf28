package resources;

import com.quatalio.rainrain.R;

/** String resource ids, by the names the code uses. */
public final class StringIds {
    public static final int downloadFailedMessage = R.string.downloadFailedMessage;
    public static final int downloadFailedTitle = R.string.downloadFailedTitle;
    public static final int emptyTrack = R.string.emptyTrack;
    public static final int notificationChannelDescription = R.string.notificationChannelDescription;
    public static final int notificationChannelName = R.string.notificationChannelName;
    public static final int pauseAll = R.string.pauseAll;
    public static final int pausedSoundName = R.string.pausedSoundName;
    public static final int playAll = R.string.playAll;
}
