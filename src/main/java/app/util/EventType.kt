package app.util

/**
 * What happened, as posted on the event bus by the sound service (and FavoriteManager).
 */
enum class EventType {
    /**
     * None comes first, so its ordinal is 0. Inserting an entry above another shifts every later
     * ordinal.
     */
    None,
    DidPlaySound,
    DidPauseSound,
    DidStopSound,
    DidStopActiveSound,
    DidStopAllSounds,
    DidPlayAllSounds,
    DidPauseAllSounds,
    DidPlaySoundMix,
    DidPlayPreviewSound,
    DidSetActiveTrackIndex,
    DidDelete,
    SoundDownloadFailed,
    DoUpdateMixerFavoriteButton,
}
