/*
 * Finds an MP4 video embedded in a still-image file and returns its byte range [start, end)
 * together with the layout it was found by. `inspect` first tries a fixed 60-byte trailing footer.
 * Failing that, it reads the head of the file as text, requires a motion marker, and takes the
 * range from an offset attribute or a MotionPhoto item tag. Only when neither attribute nor tag is
 * present does it scan the file tail backwards for an `ftyp` box. Every candidate must pass
 * `hasValidMp4Header`, and all reads are positional through `read`, so the object keeps no mutable
 * state.
 */
package com.seltevex.talv

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object MotionPhotoReader {
    enum class Format {
        GOOGLE_MOTION,
        HONOR_LIVE
    }

    data class MotionRange(
        val start: Long,
        val end: Long,
        val format: Format
    ) {
        /**
         * Because `end` is exclusive, a range [3960, 4940) has length 980.
         */
        val length: Long get() = end - start
    }

    fun inspect(file: File): MotionRange? {
        // Directories and missing paths return null without opening a stream.
        if (!file.isFile) return null
        // `use` closes the stream and its channel even when inspection throws; I/O exceptions from
        // reading reach the caller.
        return FileInputStream(file).use { stream ->
            inspect(stream.channel)
        }
    }

    fun inspect(channel: FileChannel): MotionRange? {
        val length = channel.size()
        // Files under 16 bytes or over 256 MiB are rejected before anything is read.
        if (length < MIN_FILE_BYTES || length > MAX_FILE_BYTES) return null

        // A footer range that fails the header check does not end inspection; control falls
        // through to the metadata path.
        inspectHonorFooter(channel, length)?.let {
            if (hasValidMp4Header(channel, it)) return it
        }

        // Only the first 1 MiB (or the whole file, if smaller) is searched for metadata.
        // ISO-8859-1 maps each byte to exactly one char, so the regexes run over raw bytes and
        // decoding cannot fail.
        val head = read(channel, 0, minOf(length, SCAN_HEAD_BYTES).toInt())
        val metadata = String(head, Charsets.ISO_8859_1)
        if (!hasMotionMetadata(metadata)) return null

        val explicit = explicitMotionRange(metadata, length)
        // When metadata names a range that is unusable, the result is null rather than a tail
        // scan, so a wrong offset is never replaced by a guess.
        if (explicit.hasMetadata && explicit.range == null) return null
        val range = explicit.range ?: scanMotionRange(channel, length)
        return range?.takeIf { hasValidMp4Header(channel, it) }
    }

    // The footer holds three 20-byte ASCII fields: version, timestamp and LIVE_<length>.
    private fun inspectHonorFooter(channel: FileChannel, fileLength: Long): MotionRange? {
        if (fileLength <= HONOR_FOOTER_BYTES) return null
        val footerStart = fileLength - HONOR_FOOTER_BYTES
        val footer = read(channel, footerStart, HONOR_FOOTER_BYTES.toInt())
        // A short read near the end of the channel leaves too few bytes to split into the three
        // fields.
        if (footer.size != HONOR_FOOTER_BYTES.toInt()) return null

        val ascii = String(footer, Charsets.US_ASCII)
        val version = ascii.substring(0, HONOR_FIELD_BYTES).trim()
        val timestamp = ascii.substring(HONOR_FIELD_BYTES, HONOR_FIELD_BYTES * 2).trim()
        val liveMarker = ascii.substring(HONOR_FIELD_BYTES * 2).trim()
        // The version field must look like "v2_f1" and the timestamp like "123:456", after
        // trimming padding.
        if (!HONOR_VERSION.matches(version) || !HONOR_TIMESTAMP.matches(timestamp)) return null
        val declaredLength = HONOR_LIVE.matchEntire(liveMarker)
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
            ?: return null
        // Declared lengths of 20 or less are rejected, so the computed range below is never empty.
        if (declaredLength <= HONOR_FIELD_BYTES) return null

        // Example: fileLength 5000 with "LIVE_1000" gives videoStart 5000 − 1000 − 40 = 3960 and
        // footerStart 4940, so the range is [3960, 4940). That range is 980 bytes, which is the
        // declared length minus 20.
        val videoStart = fileLength - declaredLength - HONOR_FIELD_BYTES * 2
        // A start below zero, for example when the declared length exceeds the file, or a start at
        // or after the footer yields null.
        return videoStart
            .takeIf { it in 0 until footerStart }
            ?.let { MotionRange(it, footerStart, Format.HONOR_LIVE) }
    }

    /**
     * `hasMetadata` is true once an offset attribute or motion item was found, even if `range` is
     * null. This is how `inspect` tells "no metadata" apart from "bad metadata".
     */
    private data class ExplicitRange(val hasMetadata: Boolean, val range: MotionRange?)

    private fun explicitMotionRange(metadata: String, fileLength: Long): ExplicitRange {
        /**
         * The first offset attribute wins over any item tag. The offset counts back from end of
         * file: offset 300 in a 10000-byte file gives [9700, 10000). A non-numeric value, or one
         * outside 1..fileLength, still counts as metadata but with no range.
         */
        OFFSET_ATTRIBUTE.find(metadata)?.let { match ->
            val offset = match.groupValues[1].trim().toLongOrNull()
            val range = if (offset != null && offset in 1..fileLength) {
                MotionRange(fileLength - offset, fileLength, Format.GOOGLE_MOTION)
            } else {
                null
            }
            return ExplicitRange(true, range)
        }

        /**
         * Example: Length 2000, Padding 16, fileLength 10000 gives start 7984 and range [7984,
         * 9984). The padding sits after the video.
         */
        MOTION_ITEM.find(metadata)?.let { match ->
            val item = match.value
            // Attributes are looked up only inside the matched tag text, not in the whole metadata
            // string.
            val length = item.positiveAttribute("Length")
            // A missing or negative Padding is treated as 0.
            val padding = item.nonNegativeAttribute("Padding") ?: 0L
            val range = if (length != null && length + padding <= fileLength) {
                val start = fileLength - length - padding
                MotionRange(start, start + length, Format.GOOGLE_MOTION)
            } else {
                null
            }
            return ExplicitRange(true, range)
        }

        return ExplicitRange(false, null)
    }

    /**
     * Walks the last 64 MiB backwards in chunks of up to 64 KiB. Within a chunk, `findMp4Start`
     * searches downward, so the first hit is the candidate closest to the end of the file. The
     * range always ends at fileLength.
     */
    private fun scanMotionRange(channel: FileChannel, fileLength: Long): MotionRange? {
        val minimum = maxOf(0L, fileLength - SCAN_TAIL_BYTES)
        var end = fileLength
        while (end > minimum) {
            val start = maxOf(minimum, end - SCAN_CHUNK_BYTES)
            val chunk = read(channel, start, (end - start).toInt())
            findMp4Start(chunk, start, fileLength)?.let { videoStart ->
                return MotionRange(videoStart, fileLength, Format.GOOGLE_MOTION)
            }
            // The chunk that reaches the lower bound is the last one, which stops the loop even
            // though `end` would still exceed `minimum`.
            if (start == minimum) break
            // Each next chunk ends 12 bytes past the previous chunk's start, so a size+`ftyp`
            // header straddling the boundary is still seen whole in the next chunk.
            end = start + MP4_SCAN_OVERLAP_BYTES
        }
        return null
    }

    private fun hasValidMp4Header(channel: FileChannel, range: MotionRange): Boolean {
        // Requires a non-negative start, a non-empty range and room for at least a 12-byte box
        // header.
        if (range.start < 0 || range.end <= range.start || range.length < MP4_HEADER_BYTES) {
            return false
        }
        val header = read(
            channel,
            range.start,
            minOf(range.length, MP4_HEADER_BYTES + 4L).toInt()
        )
        if (header.size < MP4_HEADER_BYTES) return false
        // Bytes 4..7 of the range must spell `ftyp`, the type of the first box.
        if (header[4] != 'f'.code.toByte() ||
            header[5] != 't'.code.toByte() ||
            header[6] != 'y'.code.toByte() ||
            header[7] != 'p'.code.toByte()
        ) {
            return false
        }
        // `ByteBuffer` reads big-endian by default. The mask turns the signed int into an unsigned
        // 32-bit size, so sizes of 2^31 and above do not go negative.
        val atomSize = ByteBuffer.wrap(header, 0, 4).int.toLong() and UINT32_MASK
        // The box size must be at least its own 8-byte header and must fit inside the range.
        return atomSize in 8..range.length
    }

    private fun findMp4Start(bytes: ByteArray, chunkStart: Long, fileLength: Long): Long? {
        // The index starts at 4 so that the 4-byte size field before the type is inside the array.
        // A chunk shorter than 12 bytes gives an empty loop and null.
        for (type in bytes.size - 8 downTo 4) {
            if (bytes[type] != 'f'.code.toByte() ||
                bytes[type + 1] != 't'.code.toByte() ||
                bytes[type + 2] != 'y'.code.toByte() ||
                bytes[type + 3] != 'p'.code.toByte()
            ) {
                continue
            }
            val atomSize = ByteBuffer.wrap(bytes, type - 4, 4).int.toLong() and UINT32_MASK
            // The absolute file position of the candidate box is the position of its size field, 4
            // bytes before the type.
            val candidate = chunkStart + type - 4
            // The box must fit between the candidate and the end of the file.
            if (atomSize >= 8 && atomSize <= fileLength - candidate) return candidate
        }
        return null
    }

    private fun read(channel: FileChannel, position: Long, length: Int): ByteArray {
        // A negative position or non-positive length returns an empty array, which the callers'
        // size checks then reject.
        if (position < 0 || length <= 0) return ByteArray(0)
        val buffer = ByteBuffer.allocate(length)
        var offset = position
        // Positional reads may return fewer bytes than requested, so the loop continues until the
        // buffer is full or end of file (−1) or zero is returned. The result is trimmed to the
        // bytes actually read and may be shorter than `length`.
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, offset)
            if (read <= 0) break
            offset += read
        }
        return buffer.array().copyOf(buffer.position())
    }

    /**
     * These are plain case-sensitive substring tests, unlike the regexes, which ignore case.
     */
    private fun hasMotionMetadata(metadata: String): Boolean =
        metadata.contains("MotionPhoto") ||
            metadata.contains("MicroVideo") ||
            metadata.contains("Container:Directory")

    private fun String.positiveAttribute(name: String): Long? =
        attribute(name)?.toLongOrNull()?.takeIf { it > 0 }

    private fun String.nonNegativeAttribute(name: String): Long? =
        attribute(name)?.toLongOrNull()?.takeIf { it >= 0 }

    /**
     * Returns the trimmed value of the first `name="…"` or `name='…'`, ignoring case. The pattern
     * is not anchored, so a prefixed form such as "Item:Length" also matches.
     */
    private fun String.attribute(name: String): String? =
        Regex("$name\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
            .find(this)
            ?.groupValues
            ?.get(1)
            ?.trim()

    private const val MIN_FILE_BYTES = 16L
    private const val MAX_FILE_BYTES = 256L * 1024L * 1024L
    private const val HONOR_FIELD_BYTES = 20
    private const val HONOR_FOOTER_BYTES = HONOR_FIELD_BYTES * 3L
    private const val SCAN_HEAD_BYTES = 1024L * 1024L
    private const val SCAN_TAIL_BYTES = 64L * 1024L * 1024L
    private const val SCAN_CHUNK_BYTES = 64L * 1024L
    private const val MP4_SCAN_OVERLAP_BYTES = 12L
    private const val MP4_HEADER_BYTES = 12
    private const val UINT32_MASK = 0xFFFF_FFFFL

    private val HONOR_VERSION = Regex("^v\\d+_f\\d+$")
    private val HONOR_TIMESTAMP = Regex("^\\d+:\\d+$")
    private val HONOR_LIVE = Regex("^LIVE_(\\d+)$")
    /**
     * Either attribute name is accepted, with the value in single or double quotes; only its first
     * occurrence is used.
     */
    private val OFFSET_ATTRIBUTE = Regex(
        "(?:MicroVideoOffset|MotionPhotoOffset)\\s*=\\s*[\"']([^\"']*)[\"']",
        RegexOption.IGNORE_CASE
    )
    /**
     * `[^>]*` keeps the match inside a single tag whose Semantic attribute is MotionPhoto.
     */
    private val MOTION_ITEM = Regex(
        "<[^>]*Semantic\\s*=\\s*[\"']MotionPhoto[\"'][^>]*>",
        RegexOption.IGNORE_CASE
    )
}
