/*
 * Fixed-capacity FIFO of floats backed by an array; push and pop advance ever-growing indices that
 * wrap into slots by modulo.
 */
package app.util

class FloatRingBuffer private constructor(private val capacity: Int, private val buffer: FloatArray) {

    companion object Factory {
        fun create(capacity: Int): FloatRingBuffer {
            return FloatRingBuffer(capacity, FloatArray(capacity))
        }
    }

    // Indices only ever grow; slots are addressed modulo the capacity.
    @Volatile
    private var writeIndex: Int = -1

    @Volatile
    private var readIndex: Int = 0

    private val isNotFull
        get() = !isFull

    private val isNotEmpty
        get() = !isEmpty

    /**
     * Starting with writeIndex -1 and readIndex 0 gives size 0; one push makes writeIndex 0 and
     * size 1.
     */
    val size
        get() = (writeIndex - readIndex) + 1

    val isEmpty
        get() = writeIndex < readIndex

    val isFull
        get() = size >= capacity

    fun push(value: Float): Boolean {
        if (isNotFull) {
            buffer[++writeIndex % capacity] = value
            return true
        }
        return false
    }

    fun pop(): Float {
        if (isNotEmpty) {
            val value = buffer[readIndex % capacity]
            readIndex++
            return value
        }
        // An empty buffer yields Float.MIN_VALUE instead of throwing.
        return Float.MIN_VALUE
    }
}
