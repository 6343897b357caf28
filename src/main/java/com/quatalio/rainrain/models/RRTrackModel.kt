package com.quatalio.rainrain.models

import com.google.gson.stream.JsonWriter
import app.sounds.SoundRepository
import java.io.IOException
import java.io.Serializable

/**
 * Represents a single 'track' of sound in the player, which has a
 * sound and characteristics of how it is being played.
 */
class RRTrackModel constructor(
    var soundId: Int,
    var volume: Float,
    var soften: Float,
    var oscillate: Float,
    var isPlaying: Boolean = false
) : Serializable {

    constructor(
        sound: RRSoundModel,
        volume: Float,
        soften: Float = 0f,
        oscillate: Float = -1f,
        isPlaying: Boolean = false
    ) : this(sound.id, volume, soften, oscillate, isPlaying)

    fun setSound(sound: RRSoundModel) {
        // Only the id is kept, so the sound is looked up again through soundOf when needed.
        this.soundId = sound.id
    }

    /**
     * Writes contents of this [RRTrackModel] to [jsonWriter].
     */
    @Throws(IOException::class)
    fun writeTo(jsonWriter: JsonWriter) {
        // Writes one JSON object with the four numeric fields; isPlaying is not written.
        jsonWriter.beginObject()
        jsonWriter.name("soundId").value(soundId.toLong())
        jsonWriter.name("volume").value(volume.toDouble())
        jsonWriter.name("soften").value(soften.toDouble())
        jsonWriter.name("oscillate").value(oscillate.toDouble())
        jsonWriter.endObject()
    }

    companion object {

        @JvmStatic
        fun soundOf(soundRepository: SoundRepository, model: RRTrackModel?): RRSoundModel? {
            if (model == null) return null
            return soundRepository.findSoundById(model.soundId)
        }
    }
}
