package app.audio.stream

import java.io.Closeable
import java.nio.ByteBuffer

/**
 * A stream of processed PCM float audio, one per playing track, with the level it is mixed at.
 */
interface AudioStreamSource {
    /** Registers [listener] for this stream's format and buffers; closing the result removes it. */
    fun addListener(listener: AudioBufferListener): Closeable

    fun getLevel(): Float

    interface AudioBufferListener {
        fun onFormat(sampleRate: Int, channelCount: Int, encoding: Int)

        fun onBuffer(buffer: ByteBuffer)
    }

    /** Takes in the sources while [isRunning], at [sampleRate] (-1 for any rate). */
    interface AudioStreamConsumer {
        val sampleRate: Int
        val isRunning: Boolean

        fun addAudioStreamSource(audioStreamSource: AudioStreamSource): Closeable
    }
}
