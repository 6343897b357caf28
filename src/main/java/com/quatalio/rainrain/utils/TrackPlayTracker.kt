/*
 * Turns per-track state changes into analytics events, keyed by track number. Each onTrackChanged
 * call compares the track with the play stored for that slot in activePlays and reports a start, a
 * stop or a sound switch as TRACK_CHANGED. It then checks whether the set of playing sound codes
 * changed while two or more tracks were active. If so, it reports MIX_PLAYBACK_FINISHED for mixes
 * longer than five seconds and clears mixStartTimestamp. The injected clock supplies every
 * timestamp, so durations can be tested without real time.
 */
package com.quatalio.rainrain.utils

import android.os.SystemClock
import app.sounds.AnalyticsManager
import app.sounds.SoundRepository
import com.quatalio.rainrain.analytics.AnalyticsEvent
import com.quatalio.rainrain.models.RRTrackModel
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * Handles tracking sound analytics events when track state changes.
 */
class TrackPlayTracker(
    /**
     * component for looking up sound metadata
     */
    private val soundRepository: SoundRepository,
    /**
     * reference to analytics reporter
     */
    private val analyticsManager: AnalyticsManager,
    private val clock: (TimeUnit) -> Long = ElapsedRealtimeClock
) {
    /**
     * The default clock converts SystemClock.elapsedRealtime milliseconds into the requested unit.
     * Elapsed realtime keeps counting during sleep and ignores wall-clock changes.
     */
    private object ElapsedRealtimeClock : (TimeUnit) -> Long {
        fun elapsedRealtimeIn(timeUnit: TimeUnit): Long {
            return timeUnit.convert(SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)
        }

        override operator fun invoke(timeUnit: TimeUnit): Long {
            return elapsedRealtimeIn(timeUnit)
        }
    }

    /**
     * Stores a play in progress, with its start time in milliseconds used to compute later
     * durations.
     */
    private data class TrackPlayEvent(val soundCode: String, val soundCategory: String, val timestampMillis: Long)

    /**
     * A track number has an entry only between its start event and its end event.
     */
    private val activePlays = mutableMapOf<Int, TrackPlayEvent>()

    /**
     * Long.MIN_VALUE means no mix is running. Any other value is the millisecond time at which two
     * or more tracks became active together.
     */
    private var mixStartTimestamp: Long = Long.MIN_VALUE

    /**
     * Uses analytics manager to track track changed event with [track] at index [trackNumber]
     * If it's a new play, start a new sound play
     * If sound change, end the current sound play and start new play with new sound
     * If no sound, end the current sound play
     */
    fun onTrackChanged(track: RRTrackModel, trackNumber: Int) {
        // This copy is taken before the when block changes activePlays, so the mix check below can
        // compare the sound set before and after this call.
        val activePlaysSnapshot = activePlays.toMap()
        val activePlay = activePlays[trackNumber]
        // If the repository has no sound for the id, soundCode is null and none of the three
        // branches can match.
        val sound = RRTrackModel.soundOf(soundRepository, track)
        val soundCode = sound?.soundCode
        val soundCategory = sound?.categoryName

        // At most one branch runs. A playing track whose sound is unchanged, or a stopped track
        // with no entry, emits nothing.
        when {
            // in case of new play:
            // * nil -> sound
            activePlay == null && track.isPlaying && soundCode != null && soundCategory != null -> {
                activePlays[trackNumber] = TrackPlayEvent(
                    soundCode = soundCode,
                    soundCategory = soundCategory,
                    timestampMillis = clock(MILLISECONDS)
                )
                // The old side is filled with "none" and a zero duration because nothing played on
                // this track before.
                analyticsManager.trackEvent(
                    name = AnalyticsEvent.TRACK_CHANGED,
                    value = mapOf(
                        "old_sound" to "none",
                        "new_sound" to soundCode,
                        "old_sound_category" to "none",
                        "new_sound_category" to soundCategory,
                        "duration" to 0.0,
                        "track_number" to trackNumber
                    )
                )
            }

            // in case of end play:
            // * sound -> nil
            activePlay != null && !track.isPlaying &&
                activePlay.soundCode == soundCode && soundCategory != null -> {
                // For example, a start at 10,000 ms and a current time of 13,500 ms give 3.5
                // seconds.
                val duration = (clock(MILLISECONDS) - activePlay.timestampMillis) / 1000.0
                // The entry is removed so the next play on this track takes the new-play branch.
                activePlays.remove(trackNumber)
                analyticsManager.trackEvent(
                    name = AnalyticsEvent.TRACK_CHANGED,
                    value = mapOf(
                        "old_sound" to soundCode,
                        "new_sound" to "none",
                        "old_sound_category" to soundCategory,
                        "new_sound_category" to "none",
                        "duration" to duration,
                        "track_number" to trackNumber
                    )
                )
            }

            // in case of change play:
            // * sound change (sound A -> sound B)
            activePlay != null && track.isPlaying && activePlay.soundCode != soundCode && soundCode != null && soundCategory != null -> {
                // The duration covers the old sound up to now, and the new entry restarts timing
                // for the replacement sound.
                val duration = (clock(MILLISECONDS) - activePlay.timestampMillis) / 1000.0
                activePlays[trackNumber] = TrackPlayEvent(
                    soundCode = soundCode,
                    soundCategory = soundCategory,
                    timestampMillis = clock(MILLISECONDS)
                )
                analyticsManager.trackEvent(
                    name = AnalyticsEvent.TRACK_CHANGED,
                    value = mapOf(
                        "old_sound" to activePlay.soundCode,
                        "new_sound" to soundCode,
                        "old_sound_category" to activePlay.soundCategory,
                        "new_sound_category" to soundCategory,
                        "duration" to duration,
                        "track_number" to trackNumber
                    )
                )
            }
        }

        // Only a running mix can finish. Codes are sorted before joining, so which track holds
        // which sound does not affect the comparison.
        if (mixStartTimestamp != Long.MIN_VALUE) {
            val previousSoundCodes = activePlaysSnapshot.entries
                .sortedBy { it.value.soundCode }
                .joinToString(",") { it.value.soundCode }

            val activePlaySoundCodes = activePlays.entries
                .sortedBy { it.value.soundCode }
                .joinToString(",") { it.value.soundCode }

            // This needs two or more plays before the change. For example, a snapshot of {A,B}
            // against a current set of {A} compares "A,B" with "A", so the mix ends.
            if (activePlaysSnapshot.size > 1 && previousSoundCodes != activePlaySoundCodes) {
                val duration = (clock(MILLISECONDS) - mixStartTimestamp) / 1000.0
                // Mixes of five seconds or less are not reported, but the reset below still runs.
                if (duration > 5.0) {
                    analyticsManager.trackEvent(
                        name = AnalyticsEvent.MIX_PLAYBACK_FINISHED,
                        value = mapOf(
                            "sound_codes" to previousSoundCodes,
                            "duration" to duration,
                            "num_tracks_playing" to activePlaysSnapshot.entries.size
                        )
                    )
                }
                mixStartTimestamp = Long.MIN_VALUE
            }
        }

        // -> Start a new mix when playing 2+ sounds
        if (activePlays.size > 1 && mixStartTimestamp == Long.MIN_VALUE) {
            // This also runs right after the reset above. For example, {A,B} becoming {A,B,C}
            // finishes the old mix and starts a new one at this call's time.
            mixStartTimestamp = clock(MILLISECONDS)
        }
    }
}
