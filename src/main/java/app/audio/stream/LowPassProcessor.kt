/*
 * Runs one LowPassFilter per channel on interleaved float PCM. queueInput splits each buffer into
 * per-channel arrays, filters them and interleaves the results into the output. onConfigure
 * creates the filters at the current cutoff, so it must run before filtering is enabled. setCutoff
 * clamps the cutoff, retunes the existing filters and decides whether filtering is on. While
 * filtering is off, input is copied through untouched.
 */
package app.audio.stream

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

@UnstableApi
class LowPassProcessor : BaseAudioProcessor() {
    private val channelBuffers = ArrayList<FloatArray>()
    private var enabled = false
    private var filters = emptyList<LowPassFilter>()
    /**
     * 8000 Hz is the upper clamp and means off, so the processor starts as a pass-through.
     */
    private var cutoffHz = 8000.0f
    private var channelCount: Int = 1

    override fun isActive(): Boolean = true

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remainingBytes = inputBuffer.limit() - inputBuffer.position()
        if(remainingBytes == 0) return
        if(!enabled) {
            replaceOutputBuffer(remainingBytes).put(inputBuffer).flip()
            return
        }
        val buffer = inputBuffer.asFloatBuffer()
        inputBuffer.position(remainingBytes)
        // This counts frames, not samples: 4096 bytes of stereo float are 1024 floats, or 512
        // frames.
        val frameCount = buffer.limit() / channelCount
        // Process the buffer for each channel
        for(channel in 0..<channelCount) {
            // Per-channel scratch arrays only grow. Only the first frameCount values are filtered,
            // so stale tail values never reach the filter state.
            if(channelBuffers[channel].size < frameCount) channelBuffers[channel] = FloatArray(frameCount)
            // Sample i of a channel sits at i*channelCount + channel in the interleaved buffer.
            for(i in 0..<frameCount) channelBuffers[channel][i] = buffer[i * channelCount + channel]
            filters[channel].process(channelBuffers[channel], frameCount)
        }
        // Interleave the processed buffers
        val outputBuffer = replaceOutputBuffer(remainingBytes)
        for(i in 0..<frameCount) for(channel in 0..<channelCount) outputBuffer.putFloat((channelBuffers[channel][i]))
        outputBuffer.flip()
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Samples are read and written as floats, so only float PCM input is taken.
        if(inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        channelCount = inputAudioFormat.channelCount
        this.filters = List(channelCount) { LowPassFilter(cutoffHz, inputAudioFormat.sampleRate.toFloat()) }
        for(i in 0..<channelCount) channelBuffers.add(FloatArray(0))
        return AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, C.ENCODING_PCM_FLOAT)
    }

    fun setCutoff(cutoffHz: Float) {
        if (this.cutoffHz != cutoffHz) {
            // For example, 500 Hz becomes 700 and turns filtering on, while 12000 becomes 8000 and
            // turns it off. Before onConfigure, filters is empty, and the stored value is used
            // when the filters are created.
            this.cutoffHz = min(8000f, max(700f, cutoffHz))
            filters.forEach { it.setCutoff(this.cutoffHz) }
            enabled = this.cutoffHz < 8000f
        }
    }
}
