package prilerio.internal

import okio.Buffer
import okio.Options
import okio.Segment
import okio.asciiUtf8

/**
 * Lowercase ASCII hex digits, indexed by nibble value 0 to 15.
 */
internal val hexDigits: ByteArray = "0123456789abcdef".asciiUtf8()

// Reads the line that ends at index [byteCount] and skips its "\n" or "\r\n" terminator.
@Suppress("INVISIBLE_MEMBER")
internal fun Buffer.readLineStrict(byteCount: Long): String {
    val result =
        if (byteCount > 0L && this[byteCount - 1L] == '\r'.code.toByte()) {
            val line = readUtf8(byteCount - 1L)
            skip(2L)
            line
        } else {
            readUtf8(byteCount).also { skip(1L) }
        }
    return result
}

// Walks the trie of [options] over the buffered bytes. Returns the index of the matching option,
// the last prefix match (or -1) on a mismatch, and -2 when [returnUnknown] is set and the
// buffer runs out before the trie does.
@Suppress("INVISIBLE_MEMBER")
internal fun Buffer.selectOption(
    options: Options,
    returnUnknown: Boolean = false,
): Int {
    // With an empty buffer nothing can match yet, but more input might, hence -2 when
    // returnUnknown is set.
    val segment = head ?: return if (!returnUnknown) -1 else -2

    var s: Segment? = segment
    var data: ByteArray = segment.data
    var selectPos: Int = segment.pos
    var selectLimit: Int = segment.limit

    val trie = options.trie
    var listPos = 0
    var result = -1

    loop@ while (true) {
        val selection = trie[listPos++]
        val value = trie[listPos++]

        // An option ends at this node; it becomes the result if a later byte mismatches.
        if (value != -1) {
            result = value
        }

        if (s == null) {
            break
        }

        val selectChoice: Int
        if (selection < 0) {
            // Scan: a run of bytes that must all match in order.
            val count = -1 * selection
            val end = listPos + count
            while (true) {
                val byte = data[selectPos++].toInt() and 0xff
                if (byte != trie[listPos++]) return result

                val last = (listPos == end)
                // The segment list is circular, so reaching head again means every buffered byte
                // has been read.
                if (selectPos == selectLimit) {
                    s = s!!.next!!
                    selectPos = s.pos
                    data = s.data
                    selectLimit = s.limit
                    if (s === segment) {
                        // Input ended partway through the scan, so the match is undecided.
                        if (!last) break@loop
                        s = null
                    }
                }
                if (last) {
                    selectChoice = trie[listPos]
                    break
                }
            }
        } else {
            // Select: a single byte picks one of the listed choices.
            val byte: Int = data[selectPos++].toInt() and 0xff
            val end = listPos + selection
            while (true) {
                if (listPos == end) return result
                if (byte == trie[listPos]) {
                    selectChoice = trie[listPos + selection]
                    break
                }
                listPos++
            }
            if (selectPos == selectLimit) {
                s = s.next!!
                selectPos = s.pos
                data = s.data
                selectLimit = s.limit
                if (s === segment) {
                    s = null
                }
            }
        }
        // A non-negative choice is an option index; a negative one is the negated trie position of
        // the next node.
        if (selectChoice >= 0) return selectChoice
        listPos = -selectChoice
    }
    if (returnUnknown) return -2
    return result
}
