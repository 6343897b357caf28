package app.util

/**
 * The commands the sound service takes through executeCommand.
 */
enum class CommandType {
    PlaySound,
    PauseSound,
    PlayAllSounds,
    PauseAllSounds,
    PlaySoundMix,
    StopSound,
    StopActiveSound,
    StopAllSounds,
    SetActiveTrackIndex,
    SetVolume,
    SetSoften,
    SetOscillatorSpeed,
    PlayPreviewSound,
    StopPreviewSound,
    MuteAllSounds,
    UnmuteAllSounds,
    /**
     * The trailing comma lets a new command be added at the end without touching this line.
     */
    Delete,
}
