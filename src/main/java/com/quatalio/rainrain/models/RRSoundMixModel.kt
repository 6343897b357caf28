/*
 * Models a sound mix as an id plus a list of tracks, serializable and readable by Gson under
 * current and alternate keys. Companion extensions on SoundRepository resolve each track to its
 * sound through soundOf. They use the resolved sounds to compare mixes, find premium tracks, drop
 * unresolvable tracks and build a display name.
 */
package com.quatalio.rainrain.models

import com.google.gson.annotations.SerializedName
import com.quatalio.rainrain.models.RRTrackModel.Companion.soundOf
import app.sounds.SoundRepository
import java.io.Serializable
import java.util.UUID

class RRSoundMixModel : Serializable {

    /**
     * The alternate names let Gson read payloads that store tracks under trackStates or b.
     */
    @SerializedName(value = "tracks", alternate = ["trackStates", "b"])
    var tracks: ArrayList<RRTrackModel> = ArrayList()

    @SerializedName(value = "itemId", alternate = ["c"])
    var itemId: String

    /**
     * Each track is copied into a new RRTrackModel, so later changes to the caller's track objects
     * do not reach this mix.
     */
    constructor(tracks: ArrayList<RRTrackModel>, number: Int = 0) {
        // A nonzero number becomes the id as text, so 7 gives "7"; zero gives a random UUID.
        itemId = if (number != 0) number.toString() else UUID.randomUUID().toString()
        tracks.forEach { item ->
            this.tracks.add(
                RRTrackModel(
                    item.soundId, item.volume, item.soften, item.oscillate
                )
            )
        }
    }

    fun clearDuplicateTracks() {
        val newTracks = ArrayList<RRTrackModel>()
        tracks.forEach { track ->
            if (!newTracks.contains(track)) {
                newTracks.add(track)
            }
        }

        tracks = newTracks
    }

    val tracksSize: Int
        get() {
            return tracks.size
        }

    companion object {
        @JvmStatic
        fun SoundRepository.tracksMatch(
            soundMix: RRSoundMixModel,
            withTracks: List<RRTrackModel>?
        ) : Boolean {
            // A null or empty list matches only a mix that has no tracks.
            if (withTracks.isNullOrEmpty()) {
                return soundMix.tracks.isEmpty()
            }

            // Matching compares resolved sounds, not track objects, and counts repeats.
            val withSounds = withTracks.map { track -> soundOf(this, track) }.toMutableList()
            soundMix.tracks.forEach { track ->
                val index = withSounds.indexOf(soundOf(this, track))
                if (index == -1) {
                    return false
                }

                // Removing the matched entry stops it from pairing with two tracks; for example,
                // mix sounds [A, A] against [A, B] fail on the second A.
                withSounds.removeAt(index)
            }
            // Leftover entries mean the other list held more sounds than the mix.
            return withSounds.isEmpty()
        }

        @JvmStatic
        fun SoundRepository.isPremium(soundMix: RRSoundMixModel) : Boolean {
            return premiumTracksFor(soundMix).isNotEmpty()
        }

        @JvmStatic
        fun SoundRepository.premiumTracksFor(soundMix: RRSoundMixModel) : List<RRTrackModel> {
            val premiumTracksFor = mutableListOf<RRTrackModel>()

            soundMix.tracks.forEach { track ->
                soundOf(this, track)?.let {
                    if (it.isPremium) {
                        premiumTracksFor.add(track)
                    }
                }
            }

            return premiumTracksFor
        }

        @JvmStatic
        fun SoundRepository.clearEmptyTracksFor(soundMix: RRSoundMixModel) {
            // Removes tracks whose sound is missing or has a null name.
            soundMix.tracks.removeAll { track ->
                soundOf(this, track)?.name == null
            }
        }

        @JvmStatic
        fun SoundRepository.mixNameFor(soundMix: RRSoundMixModel): String {
            // An unresolved track adds an empty string, so sound Rain followed by an unknown track
            // gives "Rain, ".
            return soundMix.tracks
                .map { track ->
                    soundOf(this, track)?.name ?: ""
                }
                .joinToString(", ")
        }
    }
}
