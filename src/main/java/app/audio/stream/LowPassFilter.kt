/*
 * Filters one channel in place with four identical one-pole sections folded into one recurrence: y
 * = (1-fc)^4·x + 4fc·y1 − 6fc²·y2 + 4fc³·y3 − fc⁴·y4, whose gain at DC is 1. History persists
 * across process calls and cutoff changes, so consecutive buffers are filtered as one signal.
 */
package app.audio.stream

import kotlin.math.exp
import kotlin.math.pow

/**
 * Four-pole recursive lowpass filter for a single channel.
 */
class LowPassFilter (cutoff: Float, private val sampleRate: Float) {
    private var cutoff = cutoff
    private var inputCoeffs = floatArrayOf()
    private var outputCoeffs = floatArrayOf()
    private val inputHistory: FloatArray
    private val outputHistory: FloatArray
    init {
        updateCoefficients()
        inputHistory = FloatArray(inputCoeffs.size)
        outputHistory = FloatArray(outputCoeffs.size)
    }
    private fun updateCoefficients() {
        val fc = exp(cutoff / sampleRate * -14.445).toFloat()
        inputCoeffs = floatArrayOf((1 - fc).pow(4).toFloat())
        // Example with fc = 0.5: the input coefficient is 0.0625 and the outputs are 2, −1.5, 0.5
        // and −0.0625, which sum with the input to 1.
        outputCoeffs = floatArrayOf(4 * fc, -6 * fc * fc, 4 * fc * fc * fc, -fc * fc * fc * fc)
    }
    fun process(buffer: FloatArray, length: Int) {
        for(i in 0..<length) {
            System.arraycopy(inputHistory, 0, inputHistory, 1, inputHistory.size - 1)
            inputHistory[0] = buffer[i]
            var output = 0.0f
            for(j in inputCoeffs.indices) output += inputCoeffs[j] * inputHistory[j]
            for(j in outputCoeffs.indices) output += outputCoeffs[j] * outputHistory[j]
            // The newest output is kept at index 0. inputHistory has one slot, so its shift above
            // copies nothing.
            System.arraycopy(outputHistory, 0, outputHistory, 1, outputHistory.size - 1)
            outputHistory[0] = output
            buffer[i] = output
        }
    }
    fun setCutoff(cutoff: Float) { this.cutoff = cutoff; updateCoefficients() }
}
