/*
 * Holds two lists, favourite sounds and favourite mixes, each in a MutableLiveData that is read
 * from preferences once at construction and then replaced whole on every change. All changes go
 * through saveSounds or saveMixes, which write the JSON and then publish the new list. Only
 * saveMixes also posts DoUpdateMixerFavoriteButton. The values are never null after construction,
 * which every !! read relies on. Setting a LiveData value must happen on the main thread.
 */
package app.sounds

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.util.EventType
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.quatalio.rainrain.models.RREventBusDataModel
import com.quatalio.rainrain.models.RRSoundMixModel
import com.quatalio.rainrain.models.RRSoundMixModel.Companion.tracksMatch
import com.quatalio.rainrain.models.RRSoundModel
import com.quatalio.rainrain.models.RRTrackModel
import com.quatalio.rainrain.models.RainRainSoundTypeAdapter
import events.EventBus

/**
 * The favourite sounds and mixes, handed to the lists as LiveData and kept in SharedPreferences as JSON.
 * Tracks are read through [RainRainSoundTypeAdapter], so mixes saved in the older short-key form still load.
 * A mix is found by its sounds, as a multiset (order and track settings aside).
 */
class FavoriteManager(context: Context, private val soundRepository: SoundRepository) {

    private val preferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    private val gson = GsonBuilder().registerTypeAdapter(RRTrackModel::class.java, RainRainSoundTypeAdapter()).create()
    private val soundsType = object : TypeToken<List<RRSoundModel>>() {}.type
    private val mixesType = object : TypeToken<List<RRSoundMixModel>>() {}.type

    /**
     * Loaded once here, so later reads use the LiveData value and never go back to the
     * preferences.
     */
    private val sounds = MutableLiveData<List<RRSoundModel>>().apply { value = load(SOUNDS_KEY, soundsType) }
    private val mixes = MutableLiveData<List<RRSoundMixModel>>().apply { value = load(MIXES_KEY, mixesType) }

    val favoriteSounds: LiveData<List<RRSoundModel>>
        get() = sounds
    val favoriteMixes: LiveData<List<RRSoundMixModel>>
        get() = mixes

    /**
     * Membership uses RRSoundModel's equals.
     */
    fun isFavoriteSound(sound: RRSoundModel) = sounds.value!!.contains(sound)

    fun toggleFavoriteSound(sound: RRSoundModel) {
        // Adding builds a new list with the sound at the end, so the favourites keep the order
        // they were added in.
        if (isFavoriteSound(sound)) removeFavoriteSound(sound) else saveSounds(sounds.value!! + sound)
    }

    /**
     * minus drops only the first equal element. An absent sound leaves the list as it was, but it
     * is still rewritten and republished.
     */
    fun removeFavoriteSound(sound: RRSoundModel) = saveSounds(sounds.value!! - sound)

    fun isFavoriteMix(tracks: List<RRTrackModel>?) = indexOfMix(tracks) != -1

    /**
     * No duplicate check is made. A mix with the same sounds as an existing one becomes a second
     * entry, and indexOfMix then finds only the first.
     */
    fun addFavoriteMix(mix: RRSoundMixModel) = saveMixes(mixes.value!! + mix)

    /** Puts [mix] (its tracks' new settings) in place of the favourite mix of the same sounds. */
    fun updateFavoriteMix(mix: RRSoundMixModel) {
        val index = indexOfMix(mix.tracks)
        // set keeps the mix at its old position in the list.
        if (index != -1) saveMixes(mixes.value!!.toMutableList().apply { set(index, mix) })
    }

    fun removeFavoriteMix(mix: RRSoundMixModel) {
        val index = indexOfMix(mix.tracks)
        // Only the first matching mix is removed.
        if (index != -1) saveMixes(mixes.value!!.toMutableList().apply { removeAt(index) })
    }

    /**
     * Returns -1 when no favourite mix matches.
     */
    private fun indexOfMix(tracks: List<RRTrackModel>?) =
        mixes.value!!.indexOfFirst { soundRepository.tracksMatch(it, tracks) }

    private fun saveSounds(list: List<RRSoundModel>) {
        // apply() writes to disk in the background, so observers see the new list before the write
        // is done.
        preferences.edit().putString(SOUNDS_KEY, gson.toJson(list, soundsType)).apply()
        sounds.value = list
    }

    private fun saveMixes(list: List<RRSoundMixModel>) {
        preferences.edit().putString(MIXES_KEY, gson.toJson(list, mixesType)).apply()
        mixes.value = list
        EventBus.instance.post(RREventBusDataModel(EventType.DoUpdateMixerFavoriteButton, null))
    }

    /**
     * A missing key, or a stored JSON null, yields an empty list.
     */
    private fun <T> load(key: String, type: java.lang.reflect.Type): List<T> =
        preferences.getString(key, null)?.let { gson.fromJson<List<T>>(it, type) } ?: listOf()

    private companion object {
        const val SOUNDS_KEY = "favoriteSounds"
        const val MIXES_KEY = "favoriteMixes"
    }
}
