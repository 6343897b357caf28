/*
 * Scales every float sample by a gain that follows a raised sine of playback time, 0.55 +
 * 0.45·sin(2π·rate·t + π/2). The gain ranges from 0.1 to 1.0 and starts at its peak. Time is
 * derived from the bytes already modulated, and the gain is recomputed once per buffer. setRate
 * shifts startTimeUs so the phase does not jump when the rate changes.
 */
package app.audio.stream

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.Util
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

@UnstableApi
class SineTremoloProcessor : BaseAudioProcessor() {
    private var gain = 1.0
    private val depth = 0.45
    private val offset = 0.55
    private var rate = Float.NEGATIVE_INFINITY

    private var processedBytes = 0L
    private var startTimeUs = Long.MIN_VALUE

    /**
     * Modulates while the rate lies between one cycle per 48 s and one per 8 s. At any other rate,
     * it keeps following the sine until the gain is within 0.01 of 1, rather than jumping there.
     */
    private fun shouldModulate(): Boolean =
        (rate in (1/48f)..(1/8f)) || 1 - gain > .01f


    override fun isActive(): Boolean = true


    override fun queueInput(inputBuffer: ByteBuffer) {
        val remainingBytes = inputBuffer.limit() - inputBuffer.position()
        if (remainingBytes == 0) {
            return
        } else if (!shouldModulate()) {
            replaceOutputBuffer(remainingBytes).put(inputBuffer).flip()
        } else {
            val outputBuffer = replaceOutputBuffer(remainingBytes)
            // processedBytes grows only while modulating, so time stands still during
            // pass-through. At 48 kHz stereo float there are 8 bytes per frame, so 384000 bytes
            // make one second.
            val timeSeconds =
                (Util.scaleLargeTimestamp(processedBytes, 1_000_000L, inputAudioFormat.bytesPerFrame * inputAudioFormat.sampleRate.toLong()) - startTimeUs) / 1_000_000.0

            gain = max(
                .1,
                min(
                    1.0,
                    offset + depth * kotlin.math.sin(2 * Math.PI * rate * timeSeconds + Math.PI / 2)
                )
            )
            while (inputBuffer.hasRemaining()) {
                val sample = inputBuffer.float * gain
                outputBuffer.putFloat(sample.toFloat())
            }

            outputBuffer.flip()
            processedBytes += remainingBytes
        }
    }


    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Samples are read and written as floats, so only float PCM input is taken.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        return inputAudioFormat
    }


    fun getGain() = gain


    fun setRate(rate: Float) {
        if (this.rate != rate) {
            // The rate is capped at one cycle per 8 s. Negative infinity (off) becomes 1, outside
            // the modulated range.
            val clampedRate = min(1 / 8f, rate).takeIf { !it.isInfinite() } ?: 1f

            val nowUs = Util.scaleLargeTimestamp(processedBytes, 1_000_000L, inputAudioFormat.sampleRate.toLong() * inputAudioFormat.bytesPerFrame)
            if (startTimeUs == Long.MIN_VALUE)
                startTimeUs = nowUs

            // Shift the start time so the modulation phase stays continuous at the new rate.
            val elapsedUs = nowUs - startTimeUs
            // On the first call, the old rate is negative infinity and elapsedUs is 0, so the
            // product is NaN, and toLong turns NaN into 0. The wave therefore starts now at gain
            // 1. On later calls, newRate·(now − start) equals oldRate·elapsed. For example, going
            // from 1/8 to 1/16 after 4 s puts start 8 s back, which gives a phase of π both times.
            val prevPhase = this.rate * (Math.PI / 2) * (elapsedUs / 1_000_000.0)
            val adjustPhase = (prevPhase / (clampedRate * (Math.PI / 2)) * 1_000_000.0).toLong()

            startTimeUs = nowUs - adjustPhase

            this.rate = clampedRate
        }

    }
}
