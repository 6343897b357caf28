/*
 * Keeps a set of ambient sounds playing as two lists matched by index: track models and the
 * SoundPlayer instances that play them. Every command from a bound client or from the media
 * session goes through executeCommand. That method stores the command type; each operation then
 * posts its completion event and refreshes the notification only when the stored type is its own
 * command. A sound is downloaded before it plays, and the download's success callback fills an
 * existing slot or appends a new one. A Cast session swaps in an AudioStreamMixServer and restarts
 * playback, and sleep timer callbacks and a Bluetooth debounce also feed into the same paths.
 */
package com.quatalio.rainrain.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.media.AudioAttributesCompat
import androidx.media.session.MediaButtonReceiver
import app.animation.SleepTimer
import app.animation.SoundPlayer
import app.animation.SoundPreviewPlayer
import app.cast.CastContextHelper
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.images.WebImage
import com.quatalio.rainrain.RainRainApplication
import com.quatalio.rainrain.activities.FullscreenActivity
import com.quatalio.rainrain.models.RREventBusDataModel
import com.quatalio.rainrain.models.RRSoundMixModel
import com.quatalio.rainrain.models.RRSoundModel
import com.quatalio.rainrain.models.RRTrackModel
import download.SoundDownloader
import events.EventBus
import app.sounds.AnalyticsManager
import app.sounds.SoundImageLoader
import app.sounds.SoundRepository
import res.Integers
import res.R
import app.audio.stream.AudioStreamMixEncoder
import app.audio.stream.AudioStreamMixServer
import app.util.CommandType
import app.util.EventType
import app.util.lerp
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow

/**
 * The listener overrides below are how the sleep timer and player playback-end callbacks reach
 * this service.
 */
class RRSoundService : Service(), SleepTimer.SleepTimerListener, SoundPlayer.PlaybackEndListener
{
	// Domain
	private val tracks = ArrayList<RRTrackModel>()
	// Matched with tracks by position: players[i] plays tracks[i]. Every add, removeAt and clear
	// in this class is done on both lists together so the indexes stay aligned.
	private var players = ArrayList<SoundPlayer>()
	// The slot that the next played sound or finished download targets, or -1 for none.
	// playSound's success path reuses this slot when it is in range and otherwise appends a new
	// one.
	var activeIndex = -1
		private set

	// App
	private val sleepTimer: SleepTimer = RainRainApplication.instance.sleepTimer
	private val analytics: AnalyticsManager = RainRainApplication.instance.analyticsManager
	private val soundRepository: SoundRepository = RainRainApplication.instance.soundRepository

	// Binding
	private val binder = LocalBinder()
	// Returned from onBind, so a client in the same process can reach this service object directly
	// and call its public methods.
	inner class LocalBinder : Binder() {
		val service: RRSoundService
			get() = this@RRSoundService
	}

	// Cast streaming
	private val castStreamController = AudioStreamMixEncoder(analytics)
	// Holds a mix server only while a Cast session runs. getAndSet swaps let startCastSession,
	// endCastSession and onDestroy each close whichever server is current.
	private val mixServer = AtomicReference<AudioStreamMixServer?>()

	// Cast session
	private val castListener = object : SessionManagerListener<CastSession> {
		// The in-progress callbacks do nothing. All work waits for the outcome callbacks below.
		override fun onSessionStarting(castSession: CastSession) {
		}

		// Start and resume both build a fresh mix server. End, resume failure, suspension and
		// start failure all tear it down, so a suspended session returns playback to the device.
		override fun onSessionStarted(castSession: CastSession, sessionId: String) {
			startCastSession(castSession)
		}

		override fun onSessionEnding(castSession: CastSession) {
		}

		override fun onSessionEnded(castSession: CastSession, error: Int) {
			endCastSession()
		}

		override fun onSessionResuming(castSession: CastSession, sessionId: String) {
		}

		override fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) {
			startCastSession(castSession)
		}

		override fun onSessionResumeFailed(castSession: CastSession, error: Int) {
			endCastSession()
		}

		override fun onSessionSuspended(castSession: CastSession, reason: Int) {
			endCastSession()
		}

		override fun onSessionStartFailed(castSession: CastSession, error: Int) {
			endCastSession()
		}
	}

	// Playback
	private var masterVolume = 1.0f
	// The last command seen by executeCommand, or StopAllSounds once set by onExpired. Operations
	// compare against it to tell a direct command, which posts its Did… event and updates the
	// notification, from an internal call made as one step of another command, which does neither.
	private var commandType: CommandType? = null

	// Caching
	// One download per URL, so the downloads of a mix's sounds run side by side.
	private val soundDownloads = HashMap<String, SoundDownloader>()
	// A mix's track settings by sound id, applied when that sound's download ends and its track is created.
	private val mixTrackSettings = HashMap<Int, RRTrackModel>()
	// Kept apart from soundDownloads, so a preview download never cancels a track download and the
	// reverse.
	private val previewDownload = AtomicReference<SoundDownloader?>()
	// Names of files whose download is in flight: marked before a download starts and unmarked on
	// success, failure or cancel. isDownloading answers from this list.
	private var downloadingSoundFiles = ArrayList<String>()
	// Given each track and its index after every play-state change. The stop loops call it before
	// the lists are cleared, so every index gets a final report.
	private val playTracker = TrackPlayTracker(soundRepository, analytics)

	// Media Session
	private var mediaSession: MediaSessionCompat? = null
	private val artworkRenderer: SoundImageLoader = RainRainApplication.instance.soundImageLoader

	// Sound preview
	private var previewPlayer: SoundPreviewPlayer? = null

	// Bluetooth connection debouncing
	private var bluetoothCallback: BluetoothA2dpCallback? = null

	// Watches audio device changes. For delayMillis (5 s by default) after A2DP turns on,
	// isSuppressed() is true, and MediaSessionCallback drops media button events that arrive just
	// after a headset connects.
	@RequiresApi(Build.VERSION_CODES.M)
	private class BluetoothA2dpCallback(
			private val audioManager: AudioManager,
			private val handler: Handler,
			private val delayMillis: Long = 5000L
	) : AudioDeviceCallback() {

		private var suppressed = false
		private var bluetoothA2dpOn = false

		fun isSuppressed() = suppressed

		override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = updateBluetoothState()
		override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = updateBluetoothState()

		/**
		 * Acts only on a change of isBluetoothA2dpOn, so repeated add or remove callbacks with the
		 * same state are ignored. Going on starts suppression and posts its end delayMillis later
		 * on the handler; going off only updates the stored flag.
		 */
		private fun updateBluetoothState() {
			val isOn = audioManager.isBluetoothA2dpOn
			if (bluetoothA2dpOn != isOn) {
				bluetoothA2dpOn = isOn
				if (isOn) {
					suppressed = true
					handler.postDelayed({ suppressed = false }, delayMillis)
				}
			}
		}
	}

	// Builds a new list on each read, so adding to or removing from the result never changes the
	// service. It still holds the same model objects.
	val playingTracks: ArrayList<RRTrackModel>
		get() {
			val results = ArrayList<RRTrackModel>()
			for (track in tracks) if (track.isPlaying) results.add(track)
			return results
		}

	// Returns null for -1 and for any other index outside the list.
	fun getTrack(index: Int): RRTrackModel? = if (index >= 0 && index < tracks.size) tracks[index] else null

	// Maps every track to its sound through the repository and returns the first equal one's
	// position, or -1. Tracks whose sound cannot be resolved map to null and never match.
	fun indexOfSound(sound: RRSoundModel): Int = tracks.map { RRTrackModel.soundOf(soundRepository, it) }.indexOf(sound)

	// Falls back to 1.0 when index has no player, including -1.
	fun getTremoloGain(index: Int): Float = if (index >= 0 && index < players.size) players[index].gain else 1.0f
	val playingCount: Int get() = playingTracks.size
	// Returns the live list itself, so what a caller holds changes as tracks are added or removed.
	val trackModels: List<RRTrackModel> get() = tracks
	val trackCount: Int get() = tracks.size

	// Registers with the sleep timer, the Cast session manager and, on API 23+, the audio device
	// callback; onDestroy undoes each of these. The media session is created later, on the first
	// command.
	override fun onCreate() {
		super.onCreate()
		previewPlayer = SoundPreviewPlayer(this)

		sleepTimer.setListener(this)
		CastContextHelper.getCastContext(this)?.sessionManager?.addSessionManagerListener(castListener, CastSession::class.java)

		(getSystemService(AUDIO_SERVICE) as AudioManager?)?.let { audioManager ->
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				val callback = BluetoothA2dpCallback(audioManager, Handler(Looper.getMainLooper()))
				bluetoothCallback = callback
				audioManager.registerAudioDeviceCallback(callback, null)
			}
		}
	}

	// The Cast server is closed before releaseAll runs. releaseAll releases the players, cancels
	// downloads, leaves the foreground and stops the service; the preview player and media session
	// are released after it.
	override fun onDestroy() {
		super.onDestroy()
		CastContextHelper.getCastContext(this)?.sessionManager?.removeSessionManagerListener(castListener, CastSession::class.java)

		mixServer.getAndSet(null)?.close()

		sleepTimer.setListener(null)
		(getSystemService(AUDIO_SERVICE) as AudioManager?)?.let { audioManager ->
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				bluetoothCallback?.let(audioManager::unregisterAudioDeviceCallback)
			}
		}
		releaseAll()
		previewPlayer?.release()
		mediaSession?.release()
	}

	// Maps transport controls to executeCommand, so a headset or notification play, pause or stop
	// takes the same path as an in-app command and posts the same events.
	private inner class MediaSessionCallback : MediaSessionCompat.Callback() {
		/**
		 * Returning true marks the event handled, so during the suppression window the default
		 * handling, which would go on to call onPlay or onPause, never runs.
		 */
		override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (bluetoothCallback?.isSuppressed() == true) {
					Log.w("RRSS", "Briefly ignoring media button event after bluetooth a2dp device connection")
					return true
				}
			}
			return super.onMediaButtonEvent(mediaButtonEvent)
		}

		override fun onPause() = executeCommand(CommandType.PauseAllSounds, null)
		override fun onPlay() = executeCommand(CommandType.PlayAllSounds, null)
		override fun onStop() = executeCommand(CommandType.StopAllSounds, null)
	}

	// SoundPlayer.setVolume applies the sleep timer's volume itself, so this only sends each track's volume again.
	override fun onVolumeChanged(volume: Float) = setMasterVolume(1.0f)
	// Starting the timer reapplies each track's volume with a master of 1.0.
	override fun onStarted() = setMasterVolume(1.0f)
	// commandType is set first so that stopAllTracks treats this as a direct StopAllSounds: it
	// leaves the foreground and posts DidStopAllSounds. The master volume is then reset to 1.0
	// with no players left.
	override fun onExpired() {
		commandType = CommandType.StopAllSounds
		stopAllTracks()
		setMasterVolume(1.0f)
	}
	override fun onFinished() = TODO("not implemented")

	// The application's handle on the bound service: getService() is null until the service is bound, and each
	// listener gets the service once it is bound (at once if it already is).
	interface ServiceProvider {
		fun getService(): RRSoundService?
		fun addServiceListener(callback: (RRSoundService) -> Unit): Closeable
		// By default each subscription becomes a service listener whose callback always receives
		// null, so the Float carries no value here.
		fun subscribe(callback: (Float?) -> Unit): Closeable = addServiceListener { callback(null) }
	}

	interface SoundServiceConnection : ServiceProvider

	// Creates the media session on first use, records the type, then dispatches on the runtime
	// type of value. Track commands take either an Int index or a sound model. The three setters
	// take a list of [Int index, Float value]. A value of any other shape is ignored without
	// error.
	fun executeCommand(type: CommandType, value: Any?) {
		if (mediaSession == null) createMediaSession()
		commandType = type

		when (type) {
			CommandType.PlaySound -> {
				when (value) {
					is Int -> playTrack(value)
					is RRSoundModel -> playSound(value)
				}
			}
			CommandType.PauseSound -> {
				when (value) {
					is Int -> pauseTrack(value)
					is RRSoundModel -> pauseSound(value)
				}
			}
			CommandType.PauseAllSounds -> pauseAllTracks()
			CommandType.PlayAllSounds -> playAllTracks()
			CommandType.PlaySoundMix -> if (value is RRSoundMixModel) playSoundMix(value)
			CommandType.StopSound -> {
				when (value) {
					is Int -> stopTrack(value)
					is RRSoundModel -> stopSound(value)
				}
			}
			CommandType.StopAllSounds -> stopAllTracks()
			CommandType.SetActiveTrackIndex -> if (value is Int) assignActiveIndex(value)
			CommandType.StopActiveSound -> stopActiveSound()
			CommandType.SetVolume -> {
				// Example: arrayListOf(2, 0.5f) sets track 2 to half volume. A boxed Double 0.5
				// fails the Float cast, so nothing happens.
				if (value is ArrayList<*>) {
					val index = value.getOrNull(0) as? Int?
					val volume = value.getOrNull(1) as? Float?
					if (index != null && volume != null) setTrackVolume(index, volume)
				}
			}
			CommandType.SetSoften -> {
				if (value is ArrayList<*>) {
					val index = value.getOrNull(0) as? Int?
					val soften = value.getOrNull(1) as? Float?
					if (index != null && soften != null) setSoften(index, soften)
				}
			}
			CommandType.SetOscillatorSpeed -> {
				if (value is ArrayList<*>) {
					val index = value.getOrNull(0) as? Int?
					val speed = value.getOrNull(1) as? Float?
					if (index != null && speed != null) setOscillatorSpeed(index, speed)
				}
			}
			CommandType.PlayPreviewSound -> if (value is RRSoundModel) playPreview(value)
			CommandType.StopPreviewSound -> stopPreview()
			// Reached from the notification's delete intent. DidDelete is posted before releaseAll
			// stops the players, leaves the foreground and stops the service.
			CommandType.Delete -> {
				EventBus.instance.post(RREventBusDataModel(EventType.DidDelete, null))
				releaseAll()
			}
			CommandType.MuteAllSounds -> muteAllTracks()
			CommandType.UnmuteAllSounds -> unmuteAllTracks()
			else -> {}
		}
	}

	// Each player is paired with tracks[index]. A sound with a file name is loaded again from its
	// local copy before play, and its volume is reapplied scaled by the master. The event and
	// notification are gated on the command type, but Cast remote playback resumes in every case.
	private fun playAllTracks() {
		for ((index, player) in players.withIndex()) {
			tracks.getOrNull(index)?.let { track ->
				RRTrackModel.soundOf(soundRepository, track)?.let { sound ->
					sound.soundFileName?.let {
						// toFileUri keeps only the file name, so the file is read from filesDir.
						if (it.isNotEmpty()) player.load(toFileUri(it), sound, this@RRSoundService)
					}
				}

				player.play()
				setTrackVolume(index, track.volume)
				track.isPlaying = true

				playTracker.onTrackChanged(track, index)
			}
		}
		if (commandType == CommandType.PlayAllSounds) {
			updateNotification()
			val e = RREventBusDataModel(EventType.DidPlayAllSounds, null)
			EventBus.instance.post(e)
		}
		resumeCastPlayback()
	}

	// Unlike playAllTracks, the notification is refreshed on every call; only the event depends on
	// the command type. updateCastPlayback then pauses the receiver because no track is left
	// playing.
	private fun pauseAllTracks() {
		for ((index, player) in players.withIndex()) {
			player.pause()
			tracks[index].isPlaying = false
			playTracker.onTrackChanged(tracks[index], index)
		}

		updateNotification()
		if (commandType == CommandType.PauseAllSounds) {
			val e = RREventBusDataModel(EventType.DidPauseAllSounds, null)
			EventBus.instance.post(e)
		}
		updateCastPlayback()
	}

	// Only the players fade. track.volume is kept, so unmuteAllTracks can restore it.
	private fun muteAllTracks() {
		for (player in players) player.fadeTo(0.0f)
	}

	// Example: master 1.0 and a stored volume of 0.6 fade the player back to 0.6.
	private fun unmuteAllTracks() {
		for ((index, player) in players.withIndex()) player.fadeTo(masterVolume * tracks[index].volume)
	}

	// Returns at once when the same mix is already playing, so selecting it again does not restart
	// it. Otherwise stopAllTracks runs while commandType is PlaySoundMix, so it neither leaves the
	// foreground nor posts DidStopAllSounds. Pending downloads and saved settings are then dropped
	// before each mix track is requested.
	private fun playSoundMix(soundMix: RRSoundMixModel) {
		if (mixMatchesPlaying(soundMix)) return

		stopAllTracks()
		// Downloads still running from before would add their sounds to this mix.
		closeSoundDownloads()
		mixTrackSettings.clear()

		// Play
		for ((index, track) in soundMix.tracks.withIndex()) {
			// A track whose sound is missing from the repository gives null, which playSound
			// ignores.
			val model = RRTrackModel.soundOf(soundRepository, track)
			// Each mix track goes into its own new slot. After stopAllTracks the lists are empty,
			// so index equals tracks.size and playSound appends when the download ends. The volume
			// and filter settings are kept until then, as the track does not exist yet.
			activeIndex = index
			model?.let { mixTrackSettings[it.id] = track }
			playSound(model)
		}
		// Posted as soon as the downloads are requested, before any of them has finished.
		if (commandType == CommandType.PlaySoundMix) {
			updateNotification()
			val e = RREventBusDataModel(EventType.DidPlaySoundMix, soundMix)
			EventBus.instance.post(e)
		}
	}

	// Releases every player and empties both lists. The models are marked not playing first so
	// playTracker records the stop for each index before the list is cleared.
	private fun stopAllTracks() {
		// Release
		for (player in players) player.releasePlayer()
		players.clear()

		for ((index, track) in tracks.withIndex()) {
			track.isPlaying = false
			playTracker.onTrackChanged(track, index)
		}
		tracks.clear()

		// Clear
		activeIndex = -1

		// Only a direct StopAllSounds, or sleep timer expiry, removes the notification here.
		if (commandType == CommandType.StopAllSounds) {
			stopForeground(true)
			val e = RREventBusDataModel(EventType.DidStopAllSounds, null)
			EventBus.instance.post(e)
		}
	}

	// Plays an existing slot. An index of -1 returns at once. Any other index without a player
	// still logs analytics and resumes Cast, then does nothing, because getOrNull returns null.
	private fun playTrack(index: Int) {
		if (index == -1) return

		// Logging
		val params = HashMap<String, String>()
		val sound = RRTrackModel.soundOf(soundRepository, tracks.getOrNull(index))
		params["sound"] = (sound?.name ?: "null")
		params["num_tracks"] = tracks.size.toString()
		params["active_track_index"] = activeIndex.toString()
		params["track_index"] = index.toString()
		analytics.logEvent("sound_played", params)

		resumeCastPlayback()

		val player = players.getOrNull(index)
		if (player != null) {
			tracks.getOrNull(index)?.let { track ->
				RRTrackModel.soundOf(soundRepository, track)?.let { sound ->
					sound.soundFileName?.let {
						if (it.isNotEmpty()) player.load(toFileUri(it), sound, this@RRSoundService)
					}
				}

				// Play
				player.play()
				setTrackVolume(index, track.volume)
				track.isPlaying = true
				playTracker.onTrackChanged(track, index)

				if (commandType == CommandType.PlaySound) {
					updateNotification()
					// activeIndex follows the played track only when PlaySound was the direct
					// command.
					activeIndex = index
					val e = RREventBusDataModel(EventType.DidPlaySound, RRTrackModel.soundOf(soundRepository, track))
					EventBus.instance.post(e)
				}
			}
		}
	}

	// Pauses an existing slot. Cast playback is checked even when the index has no player.
	private fun pauseTrack(index: Int) {
		if (index == -1) return
		Log.d("RRSoundService", "pauseSound - start")

		val player = players.getOrNull(index)
		if (player != null) {
			val track = tracks.getOrNull(index)
			if (track != null) {
				player.pause()
				track.isPlaying = false
				playTracker.onTrackChanged(track, index)

				if (commandType == CommandType.PauseSound) {
					updateNotification()
					activeIndex = index
					Log.d("RRSoundService", "pauseSound - index $index")
					val e = RREventBusDataModel(EventType.DidPauseSound, RRTrackModel.soundOf(soundRepository, track))
					EventBus.instance.post(e)
					Log.d("RRSoundService", "pauseSound - end")
				}
			}
		}

		updateCastPlayback()
	}

	// Matches by the sound the player holds and stops at the first match. The new active index is
	// found through the tracks list with indexOfSound.
	private fun pauseSound(sound: RRSoundModel) {
		for ((index, player) in players.withIndex()) {
			if (sound != player.sound) continue

			player.pause()
			tracks[index].isPlaying = false
			playTracker.onTrackChanged(tracks[index], index)

			if (commandType == CommandType.PauseSound) {
				updateNotification()
				activeIndex = indexOfSound(sound)
				val e = RREventBusDataModel(EventType.DidPauseSound, sound)
				EventBus.instance.post(e)
			}
			break
		}

		updateCastPlayback()
	}

	// The receiver is paused only when no local track is still playing, so pausing one of several
	// keeps the stream going.
	private fun updateCastPlayback() {
		if (!isAnyPlaying()) CastContextHelper.getCastContext(this)?.sessionManager?.currentCastSession?.remoteMediaClient?.pause()
	}

	// Downloads a sound into the separate preview slot and, on success, plays the file through
	// previewPlayer. The URL is the rainrain.contentBaseUrl system property, or the built-in
	// default, followed by the file name.
	private fun playPreview(sound: RRSoundModel) {
		val url = System.getProperty("rainrain.contentBaseUrl", "https://cdn.soundapp.example/content/v2/")+sound.soundFileName

		// Prevent cancelling ongoing identical download requests
		val currentDownload = previewDownload.get()
		// Returns only while a download of the same URL is still running. A finished download of
		// the same URL is started again.
		if (currentDownload != null && currentDownload.url == url && !currentDownload.isDone()) return

		// Marked before the download starts, so isDownloading is true right away.
		markDownloading(sound)

		val newDownload = SoundDownloader(url, object : SoundDownloader.DownloadCallback {
			override fun onCancelled() {
				unmarkDownloading(sound)
			}

			override fun onSuccess(url: String, filePath: String) {
				unmarkDownloading(sound)
				previewPlayer?.preview(sound, filePath.toUri())
				val e = RREventBusDataModel(EventType.DidPlayPreviewSound, sound)
				EventBus.instance.post(e)
			}

			override fun onFailure(error: Throwable) {
				unmarkDownloading(sound)
				EventBus.instance.post(RREventBusDataModel(EventType.SoundDownloadFailed, sound))
				analytics.log("Download for ${url} failed")
				analytics.recordException(error)
			}
		}).start(this)

		// Update store
		previewDownload.getAndSet(newDownload)?.close()
	}

	private fun stopPreview() = previewPlayer?.stopPreview()

	// Requests one sound. It logs the request, refreshes the notification and resumes Cast at
	// once, then starts the download; the track is created only in onSuccess. Downloads are keyed
	// by URL, so the sounds of a mix download side by side, while a second request for a URL that
	// is still running is dropped.
	private fun playSound(sound: RRSoundModel?) {
		if (sound == null)
			return

		// Logging
		val params = HashMap<String, String>()
		params["sound"] = (sound.name ?: "null")
		params["num_tracks"] = tracks.size.toString()
		params["active_track_index"] = activeIndex.toString()
		analytics.logEvent("sound_played", params)

		// Called before any track exists, so the service enters the foreground as soon as a sound
		// is requested.
		updateNotification()
		resumeCastPlayback()

		val url = System.getProperty("rainrain.contentBaseUrl", "https://cdn.soundapp.example/content/v2/")+sound.soundFileName

		// Prevent cancelling ongoing identical download requests
		val currentDownload = soundDownloads[url]
		if (currentDownload != null && currentDownload.url == url && !currentDownload.isDone()) return

		markDownloading(sound)

		val newDownload = SoundDownloader(url, object : SoundDownloader.DownloadCallback {
			override fun onCancelled() {
				unmarkDownloading(sound)
			}

			// If a track already holds this sound, it is loaded and played there. Otherwise, after
			// the stop check, the sound goes into the active slot when activeIndex is in range, or
			// into a new slot appended to both lists.
			override fun onSuccess(url: String, filePath: String) {
				unmarkDownloading(sound)
				// If the sound already has a track, play it there
				for ((index, track) in tracks.withIndex()) {
					if (sound == RRTrackModel.soundOf(soundRepository, track)) {
						// The local file comes from this callback's url parameter; toFileUri keeps
						// only its last segment under filesDir.
						players.getOrNull(index)?.load(toFileUri(url), sound, this@RRSoundService)
						players.getOrNull(index)?.play()
						activeIndex = index
						track.isPlaying = true
						playTracker.onTrackChanged(track, index)
						updateNotification()
						val e = RREventBusDataModel(EventType.DidPlaySound, sound)
						EventBus.instance.post(e)
						return
					}
				}

				// If this shouldn't be playing, ignore the download
				if ((commandType == CommandType.StopSound || commandType == CommandType.StopActiveSound || commandType == CommandType.StopAllSounds) && isActiveSound(sound)) {
					val e = RREventBusDataModel(EventType.None, null)
					EventBus.instance.post(e)
					return
				}

				// Create a player
				var index = activeIndex
				// Example: with 2 tracks and activeIndex 5 or -1, a new player and model are
				// appended and index becomes 2. With activeIndex 1, slot 1's player is reused and
				// its model gets the new sound.
				if (index < 0 || index >= tracks.size) {
					players.add(SoundPlayer(castStreamController, sleepTimer))
					tracks.add(RRTrackModel(sound, 1.0f))
					index = tracks.size - 1
				}

				// Play
				val player = players[index]

				// The player starts at full volume with cutoff 8000, which is setSoften's value
				// for soften 0, and tremolo off. This matches the track fields set below.
				player.load(toFileUri(url), sound, this@RRSoundService)
				player.setVolume(1.0f)
				player.setLowPassCutoff(8000f)
				player.setTremoloRate(Float.NEGATIVE_INFINITY)
				player.play()

				// Configure track
				val track = tracks[index]
				track.setSound(sound)
				track.volume = 1.0f
				track.soften = 0.0f
				track.oscillate = -1.0f
				track.isPlaying = true
				// Settings saved by playSoundMix override the defaults once and are removed, so a
				// later request for the same sound starts from the defaults.
				mixTrackSettings.remove(sound.id)?.let {
					setTrackVolume(index, it.volume)
					setSoften(index, it.soften)
					setOscillatorSpeed(index, it.oscillate)
				}
				playTracker.onTrackChanged(track, index)

				updateNotification()
				val e = RREventBusDataModel(EventType.DidPlaySound, sound)
				EventBus.instance.post(e)
			}

			override fun onFailure(error: Throwable) {
				unmarkDownloading(sound)
				EventBus.instance.post(RREventBusDataModel(EventType.SoundDownloadFailed, sound))
				analytics.log("Download for ${url} failed")
				analytics.recordException(error)
			}
		}).start(this)

		// Update store
		soundDownloads.put(url, newDownload)?.close()
	}

	private fun resumeCastPlayback() = CastContextHelper.getCastContext(this)?.sessionManager?.currentCastSession?.remoteMediaClient?.play()

	// Removes the slot from both lists, so later tracks shift down one position. activeIndex then
	// points to the slot that moved into its place, or to the new last slot, or -1. Example:
	// stopping index 1 of 3 gives 1, index 2 of 3 gives 1, and index 0 of 1 gives -1.
	private fun stopTrack(index: Int) {
		if (index < 0 || index >= tracks.size) return
		val track = tracks[index]
		track.isPlaying = false
		playTracker.onTrackChanged(track, index)
		players[index].releasePlayer()
		tracks.removeAt(index)
		players.removeAt(index)

		if (tracks.size > index) activeIndex = index
		else if (index > 0) activeIndex = index-1
		else activeIndex = -1

		// The event carries the removed index. The notification is refreshed even when no tracks
		// remain.
		if (commandType == CommandType.StopSound) {
			updateNotification()
			val e = RREventBusDataModel(EventType.DidStopSound, index)
			EventBus.instance.post(e)
		}
	}

	// Stops the first track whose sound equals the given one. A sound with no track is ignored.
	private fun stopSound(sound: RRSoundModel) {
		val index = tracks.indexOfFirst { RRTrackModel.soundOf(soundRepository, it) == sound }
		if (index == -1) return
		stopTrack(index)
	}

	// Removes the active slot from both lists, then steps activeIndex back if it now points past
	// the end. Example: with 2 tracks and active 1, the size becomes 1 and active becomes 0. With
	// active 0, it stays 0 and now names the former slot 1.
	private fun stopActiveSound() {
		players.getOrNull(activeIndex)?.let {
			it.releasePlayer()
			players.remove(it)
		}
		tracks.getOrNull(activeIndex)?.let {
			tracks.remove(it)
		}

		if (players.size <= activeIndex && activeIndex > -1) activeIndex -= 1;

		if (commandType == CommandType.StopActiveSound) {
			// The notification stays only while another track is still playing.
			if (playingCount > 0) updateNotification()
			else stopForeground(true)
			val e = RREventBusDataModel(EventType.DidStopActiveSound, null)
			EventBus.instance.post(e)
		}
	}

	// Only records the slot. No track exists there until a played sound's download fills it.
	private fun assignActiveIndex(index: Int) {
		if (activeIndex >= Integers.MAX_AVAILABLE_TRACKS) {
			throw IndexOutOfBoundsException()
		}

		activeIndex = index

		if (commandType == CommandType.SetActiveTrackIndex) {
			val e = RREventBusDataModel(EventType.DidSetActiveTrackIndex, index)
			EventBus.instance.post(e)
		}
	}

	// Each player gets its track's volume times the master. Example: master 0.5 and track 0.8 give
	// 0.4.
	private fun setMasterVolume(volume: Float) {
		masterVolume = volume
		for ((index, player) in players.withIndex()) {
			player.setVolume(tracks[index].volume*volume)
		}
	}

	// The model keeps the unscaled volume and the player gets it times the master, so a later
	// master change can recompute it. Out-of-range indexes other than -1 are skipped by getOrNull.
	private fun setTrackVolume(index: Int, volume: Float) {
		if (index == -1) return

		tracks.getOrNull(index)?.let {
			it.volume = volume
		}

		players.getOrNull(index)?.setVolume(volume*masterVolume)
	}

	// Example: soften 0 gives (1-0)^2 = 1, so 8000; soften 0.5 gives 0.25, so 700 + 0.25 × 7300 =
	// 2525; soften 1 gives 0, so 700. Squaring makes the cutoff fall fastest at low soften values.
	// Values outside 0 to 1 are not clamped.
	private fun setSoften(index: Int, value: Float) {
		if (index == -1) return

		tracks.getOrNull(index)?.let {
			it.soften = value
		}

		// More softening lowers the cutoff frequency
		val lowPassFrequency = (700.0f..8000.0f).lerp((1 - value).pow(2))

		players.getOrNull(index)?.setLowPassCutoff(lowPassFrequency)
	}

	// Speed 0 maps to 1/48, 1 maps to 1/8, and 0.5 maps to about 0.0729. The stored -1 default
	// from playSound keeps oscillation off.
	private fun setOscillatorSpeed(index: Int, value: Float) {
		if (index == -1) return

		tracks.getOrNull(index)?.let {
			it.oscillate = value
		}

		// A negative speed turns oscillation off
		val tremoloRate = if (value < 0) Float.NEGATIVE_INFINITY else (1.0f / 48.0f..1.0f / 8.0f).lerp(value)

		players.getOrNull(index)?.setTremoloRate(tremoloRate)
	}

	// Scans every track, paused ones included.
	fun hasPremiumSound(): Boolean = tracks.count { RRTrackModel.soundOf(soundRepository, it)?.isPremium == true } > 0

	fun isAnyPlaying() = tracks.any { track -> track.isPlaying }

	fun isTrackPlaying(index: Int) = getTrack(index)?.isPlaying ?: false

	fun isSoundPlaying(sound: RRSoundModel) = tracks.firstOrNull({ RRTrackModel.soundOf(soundRepository, it) == sound })?.isPlaying ?: false

	fun isTrackModelPlaying(track: RRTrackModel) = RRTrackModel.soundOf(soundRepository, track)?.let { isSoundPlaying(it) } ?: false

	// False when there is no active slot, or when the sound has no track at all.
	fun isActiveSound(sound: RRSoundModel) = activeIndex > -1 && indexOfSound(sound) == activeIndex

	// A sound with no file name checks the empty string, so it counts as downloading only if an empty
	// name was ever stored.
	fun isDownloading(sound: RRSoundModel) = (sound.soundFileName ?: "") in downloadingSoundFiles

	// True once the sound's file has been downloaded to filesDir.
	fun isDownloaded(sound: RRSoundModel) = sound.soundFileName?.let { File(filesDir, it).exists() } == true

	// Keeps each file name only once, and never tracks a sound without a file name.
	private fun markDownloading(sound: RRSoundModel) {
		val soundFile = sound.soundFileName
		if (soundFile != null && soundFile !in downloadingSoundFiles)
			downloadingSoundFiles.add(soundFile)
	}

	private fun unmarkDownloading(sound: RRSoundModel) {
		val soundFile = sound.soundFileName
		if (soundFile != null)
			downloadingSoundFiles.remove(soundFile)
	}

	// Compares only the playing tracks. An empty track list never matches, even for an empty mix.
	fun mixMatchesPlaying(soundMix: RRSoundMixModel): Boolean {
		if (tracks.isEmpty()) return false
		return with(RRSoundMixModel) { soundRepository.tracksMatch(soundMix, playingTracks) }
	}

	// Compares every track, paused ones included, through a snapshot copy.
	fun mixMatchesAll(soundMix: RRSoundMixModel): Boolean = with(RRSoundMixModel) { soundRepository.tracksMatch(soundMix, tracks.toList()) }

	// Example: a path ending in a/b/rain.m4a maps to filesDir/rain.m4a. Remote URLs and bare file
	// names map the same way.
	private fun toFileUri(remoteUri: String): Uri {
		return Uri.fromFile(File(filesDir, remoteUri.toUri().lastPathSegment))
	}

	// Any previous session is replaced, not released. Both callers create a session only while
	// mediaSession is null.
	fun createMediaSession() {
		mediaSession = MediaSessionCompat(this, "RainRainSound").also {
			it.setCallback(MediaSessionCallback())
			it.setSessionActivity(createActivityIntent())
		}
	}

	// Called on every notification build on API 26+. Its ID must match the one given to
	// NotificationCompat.Builder in buildNotification.
	private fun createNotificationChannel() {
		val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
		val channel = NotificationChannel(
				"com.example.sounds.notification-SoundService",
				"Rain Rain",
				NotificationManager.IMPORTANCE_DEFAULT
		).apply {
			description = "Sound playback controls"
			setShowBadge(false)
			lockscreenVisibility = Notification.VISIBILITY_PUBLIC
		}
		notificationManager.createNotificationChannel(channel)
	}

	private fun createActivityIntent(): PendingIntent =
		PendingIntent.getActivity(applicationContext, 0, Intent(applicationContext, FullscreenActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

	// Sends this service the action "Delete" when the notification is dismissed; onStartCommand
	// turns that into the Delete command.
	private fun createDeleteIntent(): PendingIntent =
		Intent(applicationContext, RRSoundService::class.java).run {
			action = "Delete"
			PendingIntent.getService(applicationContext, 0, this, PendingIntent.FLAG_IMMUTABLE)
		}

	// While playing, the title and artwork list only the playing tracks; while paused, they list
	// all tracks. The artwork is twice as wide on API 33+ and also becomes the media session's
	// art. The single action toggles play and pause through a media button intent, which comes
	// back to onStartCommand.
	private fun buildNotification(mediaSession: MediaSessionCompat?, isPlaying: Boolean): Notification {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel()
		}

		val activeTracks = if (isPlaying) tracks.filter { it.isPlaying } else tracks
		val soundNames = activeTracks.map { RRTrackModel.soundOf(soundRepository, it)?.name }.joinToString()

		val baseSize = resources.getDimensionPixelSize(R.dimen.sound_offscreen_layer_thumbnail_image_view_size)
		val bitmapWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) baseSize * 2 else baseSize
		val bitmap = artworkRenderer.createMixBitmap(activeTracks, bitmapWidth, baseSize)

		val builder = NotificationCompat.Builder(applicationContext, "com.example.sounds.notification-SoundService")

		mediaSession?.let {
			// Compact view index 0 is the single play or pause action added below.
			builder.setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(it.sessionToken).setShowActionsInCompactView(0))
			it.setMetadata(MediaMetadataCompat.Builder().putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap).build())
		}

		return builder.apply {
			setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			setSmallIcon(R.drawable.ic_rainrainnotification)
			setLargeIcon(bitmap)
			setContentTitle(soundNames)
			setContentIntent(createActivityIntent())
			setDeleteIntent(createDeleteIntent())
			setPriority(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_MAX)
			setSound(null)
			setShowWhen(false)
			// Ongoing only while playing, so a paused notification can be swiped away, which sends
			// the delete intent.
			setOngoing(isPlaying)
			addAction(NotificationCompat.Action(
						if (isPlaying) android.R.drawable.ic_media_pause
						else android.R.drawable.ic_media_play,
						if (isPlaying) getString(R.string.fullscreenactivity_pause_all_sound_action)
						else getString(R.string.fullscreenactivity_play_all_sound_action),
						MediaButtonReceiver.buildMediaButtonPendingIntent(this@RRSoundService,
								if (isPlaying) PlaybackStateCompat.ACTION_PAUSE
								else PlaybackStateCompat.ACTION_PLAY)))
		}.build()
	}

	override fun onBind(intent: Intent?): IBinder = binder

	// For a media button intent, updateNotification first puts the service in the foreground. The
	// service then leaves the foreground if it has no tracks, and the media session handles the
	// button through MediaSessionCallback. START_NOT_STICKY means the system does not recreate the
	// service after killing it.
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		if (mediaSession == null) createMediaSession()

		intent?.let {
			it.action?.let { action ->
				Log.e("RRSS", "Received action $action")
				when (action) {
					Intent.ACTION_MEDIA_BUTTON -> {
						updateNotification()

						if (tracks.isEmpty()) {
							stopForeground(true)
						}

						MediaButtonReceiver.handleIntent(mediaSession, intent)
					}
					"Delete" -> executeCommand(CommandType.Delete, null)
				}
			}
		}

		return START_NOT_STICKY
	}

	// Publishes state to the media session. It is active only while playing. The offered action is
	// pause while playing, play otherwise, and none without tracks; the state is PLAYING, PAUSED,
	// or NONE without tracks. The service is then started, so it outlives unbinding clients, and
	// moved to the foreground even when paused.
	private fun updateNotification() {
		val playing = isAnyPlaying()
		val hasTracks = tracks.isNotEmpty()

		mediaSession?.setActive(playing)
		mediaSession?.setPlaybackToLocal(AudioAttributesCompat.Builder().setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC).setUsage(AudioAttributesCompat.USAGE_MEDIA).build().legacyStreamType)
		mediaSession?.setPlaybackState(PlaybackStateCompat.Builder().apply {
			if (hasTracks) {
				setActions(if (playing) PlaybackStateCompat.ACTION_PAUSE else PlaybackStateCompat.ACTION_PLAY)
			}
			var playbackStateFlag = PlaybackStateCompat.STATE_NONE
			if (hasTracks) {
				playbackStateFlag = if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
			}
			setState(playbackStateFlag, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
		}.build())

		ContextCompat.startForegroundService(this, Intent(applicationContext, RRSoundService::class.java))
		val notification = buildNotification(mediaSession, playing)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			startForeground(Integers.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
		else
			startForeground(Integers.NOTIFICATION_ID, notification)
	}

	// Swaps in a new mix server and closes any old one. If create returns null, the Cast session
	// is ended and nothing else happens.
	private fun startCastSession(castSession: CastSession) {
		// Create mix server
		val newServer = AudioStreamMixServer.create(castStreamController)
		val oldServer = mixServer.getAndSet(newServer)
		oldServer?.close()

		if (newServer == null) {
			Log.w("RRSS", "Could not create an AudioStreamMixServer instance for the $castSession, terminating it")
			CastContextHelper.getCastContext(this)?.sessionManager?.endCurrentSession(true)
			return
		}

		// Pause all tracks and start streaming
		executeCommand(CommandType.PauseAllSounds, null)
		castStreamController.setRunning(true)
		executeCommand(CommandType.PlayAllSounds, null)

		// Build metadata
		val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
			putString(MediaMetadata.KEY_TITLE, this@RRSoundService.getString(R.string.cast_media_metadata_title))
			addImage(WebImage(Uri.parse("https://www.soundapp.example/images/webclip.png")))
		}
		// The receiver loads the server's URL as a buffered stream of unknown duration, using the
		// MIME type the server reports.
		val mediaInfo = MediaInfo.Builder(newServer.getServerUrl().toString())
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(newServer.getMimeType())
				.setMetadata(mediaMetadata)
				.setStreamDuration(MediaInfo.UNKNOWN_DURATION)
				.build()

		castSession.remoteMediaClient?.load(MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).build())
		analytics.trackNamedEvent("cast_session_started")
	}

	// Acts only when a server was open, so repeated end or failure callbacks run once. The order
	// mirrors startCastSession: pause, close the server, stop the encoder, then resume local play.
	// Uptime is read before close; for example, 90500 ms is logged as 90.5.
	private fun endCastSession() {
		// Close mix server
		val oldServer = mixServer.getAndSet(null)

		if (oldServer != null) {
			val duration = oldServer.getUptimeMs() / 1000.0

			// Pause all and end stream
			executeCommand(CommandType.PauseAllSounds, null)
			oldServer.close()
			castStreamController.setRunning(false)

			// Restart local playback
			executeCommand(CommandType.PlayAllSounds, null)

			analytics.logEvent("cast_session_ended", mapOf("duration_seconds" to duration.toString()))
		}
	}

	// Closes every track download and empties the map, so their callbacks no longer target this
	// mix.
	private fun closeSoundDownloads() {
		soundDownloads.values.forEach { it.close() }
		soundDownloads.clear()
	}

	// Full reset: releases the players, empties both lists, resets the master volume and active
	// slot, cancels track and preview downloads, then leaves the foreground and stops the service.
	private fun releaseAll() {
		for (player in players) player.releasePlayer()
		players.clear()
		tracks.clear()
		masterVolume = 1.0f
		activeIndex = -1
		closeSoundDownloads()
		previewDownload.getAndSet(null)?.close()

		stopForeground(true)
		stopSelf()
	}
}
