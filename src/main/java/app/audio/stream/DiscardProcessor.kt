package app.audio.stream

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

/**
 * Consumes all input and emits an output buffer of the same size without copying the samples.
 */
@UnstableApi
class DiscardProcessor : BaseAudioProcessor() {
    override fun isActive(): Boolean = true

    override fun queueInput(inputBuffer: ByteBuffer) {
        // Marks all input as consumed so upstream processing advances.
        val inputPosition = inputBuffer.position()
        inputBuffer.position(inputBuffer.limit())

        val remaining = inputBuffer.position() - inputPosition
        if(remaining > 0)
            // The output has the input's length but keeps whatever bytes the reused buffer already
            // holds. Downstream timing is preserved while the samples are not carried forward.
            replaceOutputBuffer(remaining).position(remaining).flip()
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat = inputAudioFormat
}
