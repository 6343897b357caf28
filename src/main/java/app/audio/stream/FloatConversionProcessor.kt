/*
 * Converts little-endian 16-bit PCM samples to floats by dividing each by 32768, so results lie in
 * -1 to just under 1. onConfigure picks the output format, and queueInput then fills one output
 * buffer for each input buffer.
 */
package app.audio.stream

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Turns 16-bit PCM into float PCM in native byte order, for the effects that follow it; float input passes through.
 */
@UnstableApi
class FloatConversionProcessor : BaseAudioProcessor() {

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat =
        when (inputAudioFormat.encoding) {
            C.ENCODING_PCM_16BIT -> AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, C.ENCODING_PCM_FLOAT)
            // NOT_SET makes BaseAudioProcessor report the processor as inactive, so the pipeline
            // skips it and float audio is left untouched.
            C.ENCODING_PCM_FLOAT -> AudioProcessor.AudioFormat.NOT_SET
            else -> throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val input = inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Each 2-byte short becomes a 4-byte float, so the output needs twice the input's bytes.
        // For example, 512 input bytes give 256 samples and 1024 output bytes.
        val output = replaceOutputBuffer(input.remaining() * 2)
        // -32768 maps to -1.0 and 32767 to about 0.99997. Reading moves the input to its limit,
        // which marks it as consumed.
        while (input.hasRemaining()) output.putFloat(input.short / 32768f)
        // Flipping makes the floats just written readable by the next processor.
        output.flip()
    }
}
