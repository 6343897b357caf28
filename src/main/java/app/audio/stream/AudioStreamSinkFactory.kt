/*
 * Replaces the player's audio sink with one whose processor chain applies the shared tremolo and
 * lowpass instances. While the receiver is running, the chain also resamples to the receiver's
 * rate, copies each buffer to listeners through a tee and then discards the local output. Each
 * time the chain is asked for processors, it re-reads receiver state, registers a fresh TeeSource
 * with the receiver and closes the previous registration. activeStream holds that one current
 * registration, which close() ends. Listeners added through a TeeSource get buffers and format
 * changes from BufferForwarder.
 */
package app.audio.stream

import android.content.Context
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessorChain
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * Sets up an audio sink that applies a sine-wave tremolo effect and a lowpass
 * filter, and forwards the processed audio to a stream receiver while it is running.
 */
@Suppress("deprecation")
@UnstableApi
class AudioStreamSinkFactory(context: Context, private val receiver: AudioStreamSource.AudioStreamConsumer) :
    DefaultRenderersFactory(context), Closeable {
    private val lowPass = LowPassProcessor()
    private val tremolo = SineTremoloProcessor()
    private val activeStream = AtomicReference<Closeable>()

    /**
     * Current gain of the sine-wave tremolo.
     */
    val tremoloGain: Float
        get() = tremolo.getGain().toFloat()

    /**
     * Forwarded as is; SineTremoloProcessor.setRate clamps the value and keeps the modulation
     * phase continuous.
     */
    fun setTremoloRate(rate: Float) = tremolo.setRate(rate)

    /**
     * Sets the cutoff of the lowpass filter applied to the audio signal.
     */
    fun setCutoff(cutoff: Float) = lowPass.setCutoff(cutoff)


    override fun close() {
        // getAndSet ensures that a concurrent getAudioProcessors() and close() cannot both close the same stream.
        activeStream.getAndSet(null)?.close()
    }


    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink = DefaultAudioSink
        .Builder(context)
        .setAudioTrackBufferSizeProvider(
            DefaultAudioTrackBufferSizeProvider.Builder()
                .setMinPcmBufferDurationUs(8000)
                .setMaxPcmBufferDurationUs(16000)
                .build()
        )
        .setAudioProcessorChain(ProcessorProvider())
        .setEnableFloatOutput(false)
        .setEnableAudioTrackPlaybackParams(true)
        .build()


    @UnstableApi
    private inner class ProcessorProvider : AudioProcessorChain {
        // Copy-on-write, so forwarding can iterate while listeners are added or removed through
        // TeeSource.
        private val listeners = CopyOnWriteArrayList<AudioStreamSource.AudioBufferListener>()


        override fun getAudioProcessors(): Array<AudioProcessor> {
            if (receiver.isRunning) {
                // The new registration replaces and closes the previous one, so at most one stays
                // live.
                activeStream.getAndSet(receiver.addAudioStreamSource(TeeSource()))?.close()
            } else {
                activeStream.getAndSet(null)?.close()
            }

            // Order matters. tremolo and lowPass accept only float PCM, so they come after
            // FloatConversionProcessor. The tee sits after both effects and before
            // DiscardProcessor, so listeners receive processed samples. tremolo and lowPass are
            // the same objects on every call, so their settings survive rebuilds.
            return listOfNotNull<AudioProcessor>(
                when {
                    // A sampleRate of -1 skips resampling and keeps the input rate.
                    !receiver.isRunning || receiver.sampleRate == -1 -> null
                    else -> SonicAudioProcessor().apply {
                        setOutputSampleRateHz(receiver.sampleRate)
                    }
                },
                FloatConversionProcessor(),
                tremolo,
                lowPass,
                when {
                    !receiver.isRunning -> null
                    else -> TeeAudioProcessor(BufferForwarder())
                },
                when {
                    // Discard the local output while the stream receiver is running.
                    !receiver.isRunning -> null
                    else -> DiscardProcessor()
                }
            ).toTypedArray()
        }


        // Silence skipping is always refused, which is why getSkippedOutputFrameCount can stay 0.
        override fun applySkipSilenceEnabled(enabled: Boolean) = false


        // Returns the requested parameters unchanged; Sonic is only given an output sample rate
        // here, never a speed.
        override fun applyPlaybackParameters(playbackParameters: PlaybackParameters) = playbackParameters


        override fun getSkippedOutputFrameCount() = 0L


        override fun getMediaDuration(positionUs: Long) = 0L


        private inner class TeeSource : AudioStreamSource {
            private val level = 1f

            override fun addListener(listener: AudioStreamSource.AudioBufferListener): Closeable {
                listeners.add(listener)
                return Closeable {
                    listeners.remove(listener)
                }
            }


            override fun getLevel() = level
        }


        private inner class BufferForwarder : TeeAudioProcessor.AudioBufferSink {

            override fun handleBuffer(buffer: ByteBuffer) {
                listeners.forEach {
                    it.onBuffer(buffer)
                }
            }


            override fun flush(sampleRate: Int, channelCount: Int, mediaEncoding: Int) {
                // The tee calls this when it flushes, and each listener receives the current
                // format.
                listeners.forEach {
                    it.onFormat(sampleRate, channelCount, mediaEncoding)
                }
            }
        }
    }


    companion object
}
