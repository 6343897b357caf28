/*
 * Binary search over an IntArray range, used to find which segment holds a byte offset.
 */
package prilerio.internal

import okio.SegmentedByteString

internal fun IntArray.binarySearchInts(
    value: Int,
    fromIndex: Int,
    toIndex: Int,
): Int {
    var low = fromIndex
    var high = toIndex - 1

    while (low <= high) {
        val mid = (low + high).ushr(1)
        val midVal = this[mid]

        when {
            midVal < value -> low = mid + 1
            midVal > value -> high = mid - 1
            else -> return mid
        }
    }
    return -(low + 1)
}

// Index of the segment that holds the byte at [offset].
internal fun SegmentedByteString.segmentForOffset(offset: Int): Int {
    // Searching offset + 1 finds the first entry past offset; with entries [3, 7], offset 3
    // searches 4, misses with insertion point 1, giving segment 1.
    val i = directory.binarySearchInts(offset + 1, 0, segments.size)
    return if (i < 0) i.inv() else i
}
