/*
 * Helpers for UTF-8 byte arrays and hex digits: the main routine walks a byte array one code point
 * at a time, telling one-, two-, three- and four-byte sequences apart by their lead-byte prefix,
 * and turns a code-point index into a UTF-16 char index, giving up with -1 on sequences it
 * rejects. The hex-digit parser and the ByteString writer are small standalone helpers.
 */
package prilerio.internal

import okio.Buffer
import okio.ByteString

val hexChars = charArrayOf(
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    'a', 'b', 'c', 'd', 'e', 'f'
)

/**
 * For example, the bytes of "aé😀" with i = 2 give 2, since 'a' and 'é' each add one char; i = 3
 * gives 4 because the emoji adds two.
 */
internal fun codePointIndexToCharIndex(bs: ByteArray, i: Int): Int {
    return countUtf8Chars(bs, i)
}

// Counts the UTF-16 chars that come before code point [i] in [bs].
// Returns -1 for malformed UTF-8, control characters or U+FFFD.
private fun countUtf8Chars(bs: ByteArray, i: Int): Int {
    val size = bs.size
    var pos = 0
    var charCount = 0

    var codePoints = 0
    while (pos < size) {
        val b = bs[pos]

        if (b >= 0) {
            // The index check comes before validation, so a rejected byte sitting exactly at index
            // i still returns the count before it.
            if (codePoints++ == i) return charCount

            when (b.toInt()) {
                '\n'.code, '\r'.code -> {
                    // Line breaks count as one char and are matched before the control-character
                    // rejection below.
                    charCount += 1
                }
                in 0x0..0x1f, 0x7f, in 0x80..0x9f,
                    // U+fffd: REPLACEMENT CHARACTER
                    0xfffd -> return -1
                else -> {
                    charCount += if (b < 0x10000) 1 else 2
                }
            }

            pos += 1
        }
        else if (b.toInt() shr 5 == -2) {
            // A lead byte 110xxxxx, sign-extended, shifts right by 5 to -2 and starts a two-byte
            // sequence.
            val codePoint: Int

            when {
                // A truncated sequence or a missing 10xxxxxx continuation is rejected, unless it
                // sits exactly at index i.
                size <= pos + 1 -> {
                    return if (codePoints == i) charCount else -1
                }
                bs[pos + 1].toInt() and 0xc0 != 0x80 -> {
                    return if (codePoints == i) charCount else -1
                }
                else -> {
                    // The XOR constant cancels the sign-extended high bits and the 110 and 10
                    // marker bits in one step; e.g. C3 A9 decodes to 0xE9.
                    codePoint = (
                            0xf80              // (initial)
                                    xor (b.toInt() shl 6)      //  < 11 bits, shift 6
                                    xor bs[pos + 1].toInt()
                            )
                }
            }

            when {
                // Values below 0x80 are overlong two-byte encodings of ASCII.
                codePoint < 0x80 -> {
                    return if (codePoints == i) charCount else -1
                }
                codePoints++ == i -> {
                    return charCount
                }
                codePoint in 0x0..0x1f || codePoint in 0x7f..0x9f || codePoint == 0xfffd -> {
                    return -1
                }
                else -> {
                    charCount += if (codePoint < 0x10000) 1 else 2
                    pos += 2
                }
            }
        }
        else if (b.toInt() shr 4 == -2) {
            // A lead byte 1110xxxx starts a three-byte sequence, checked the same way with two
            // continuation bytes.
            val codePoint: Int

            when {
                size <= pos + 2 -> {
                    return if (codePoints == i) charCount else -1
                }
                bs[pos + 1].toInt() and 0xc0 != 0x80 -> {
                    return if (codePoints == i) charCount else -1
                }
                bs[pos + 2].toInt() and 0xc0 != 0x80 -> {
                    return if (codePoints == i) charCount else -1
                }
                else -> {
                    codePoint = (
                            -0x1e080              // (initial)
                                    xor (b.toInt() shl 12)      // < 16 bits, shift 12
                                    xor (bs[pos + 1].toInt() shl 6) // < 11 bits, shift 6
                                    xor bs[pos + 2].toInt()
                            )
                }
            }

            when {
                // Below 0x800 the three-byte form is overlong.
                codePoint < 0x800 -> {
                    return if (codePoints == i) charCount else -1
                }
                // Surrogates are invalid UTF-8.
                codePoint in 0xd800..0xdfff -> {
                    return if (codePoints == i) charCount else -1
                }
                codePoints++ == i -> {
                    return charCount
                }
                codePoint in 0x0..0x1f || codePoint in 0x7f..0x9f || codePoint == 0xfffd -> {
                    return -1
                }
                else -> {
                    charCount += if (codePoint < 0x10000) 1 else 2
                    pos += 3
                }
            }
        }
        else if (b.toInt() shr 3 == -2) {
            // A lead byte 11110xxx starts four bytes; the decoded value must lie in
            // 0x10000..0x10ffff and outside the surrogate range.
            val codePoint: Int

            when {
                size <= pos + 3 -> {
                    return if (codePoints == i) charCount else -1
                }
                bs[pos + 1].toInt() and 0xc0 != 0x80 -> {
                    return if (codePoints == i) charCount else -1
                }
                bs[pos + 2].toInt() and 0xc0 != 0x80 -> {
                    return if (codePoints == i) charCount else -1
                }
                bs[pos + 3].toInt() and 0xc0 != 0x80 -> {
                    return if (codePoints == i) charCount else -1
                }
                else -> {
                    codePoint = (
                            0x381f80        // (initial)
                                    xor (b.toInt() shl 18)      // < 21 bits, shift 18
                                    xor (bs[pos + 1].toInt() shl 12) // < 16 bits, shift 12
                                    xor (bs[pos + 2].toInt() shl 6)  // < 11 bits, shift 6
                                    xor bs[pos + 3].toInt())
                }
            }

            when {
                codePoint > 0x10ffff -> {
                    return if (codePoints == i) charCount else -1
                }
                // Surrogates are invalid UTF-8.
                codePoint in 0xd800..0xdfff -> {
                    return if (codePoints == i) charCount else -1
                }
                // Reject overlong encodings.
                codePoint < 0x10000 -> {
                    return if (codePoints == i) charCount else -1
                }
                codePoints++ == i -> {
                    return charCount
                }
                codePoint in 0x0..0x1f || codePoint in 0x7f..0x9f || codePoint == 0xfffd -> {
                    return -1
                }
                else -> {
                    // Only code points from 0x10000 up reach here, so this adds two chars, a
                    // surrogate pair.
                    charCount += if (codePoint < 0x10000) 1 else 2
                    pos += 4
                }
            }
        }
        else {
            // Any other lead byte, such as a stray 10xxxxxx or 0xf8 and above, ends the walk: it
            // answers only at index i, otherwise -1.
            if (codePoints++ == i) return charCount
            else return -1
        }
    }
    // Reached when i is at or past the number of code points, giving the total UTF-16 length of
    // the array.
    return charCount
}

/**
 * Accepts 0-9, a-f and A-F by code range; e.g. 'C' gives 0x43 - 0x41 + 10 = 12, and anything else
 * throws.
 */
internal fun parseHexDigit(c: Char): Int = when (c.code) {
    in 0x30..0x39 -> c.code - 0x30
    in 0x61..0x66 -> c.code - 0x61 + 10
    in 0x41..0x46 -> c.code - 0x41 + 10
    else -> throw IllegalArgumentException("Unexpected hex digit: $c")
}

internal fun ByteString.writeBytesTo(buffer: Buffer, offset: Int, byteCount: Int) {
    buffer.write(data, offset, byteCount)
}
