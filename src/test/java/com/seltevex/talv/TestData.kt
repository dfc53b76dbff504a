/*
 * Builds the media files the tests feed to the app: an MP4 of nested boxes whose duration, frame
 * size and track handler are parameters, and a RIFF WAVE file with a PCM fmt chunk and an optional
 * data chunk. The MP4 helpers write big-endian integers, while the WAV helpers write little-endian
 * ones, as each format requires.
 */
package com.seltevex.talv

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Small media made in the tests: a JPEG that is only markers, a minimal MP4 and WAV files. */
object TestData {
    val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xDB.toByte(), 0, 4, 0, 0, 0xFF.toByte(), 0xD9.toByte())

    /** ftyp, then moov with a movie header and one track of the given handler, then mdat. */
    fun mp4(durationMs: Int = 2500, width: Int = 320, height: Int = 240, handler: String = "vide"): ByteArray {
        val matrix = intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        // After version and flags: two zero times, timescale 1000 so the duration is in
        // milliseconds, rate 1.0 in 16.16, volume 1.0 in 8.8, reserved bytes, the matrix,
        // predefined zeros and next track id 2.
        val mvhd = full("mvhd") { ints(0, 0, 1000, durationMs, 0x10000); writeShort(0x100); zeros(10); ints(*matrix); zeros(24); ints(2) }
        // Track id 1 and the same duration; width and height are 16.16 fixed point, so 640 is
        // written as 640 shl 16.
        val tkhd = full("tkhd") { ints(0, 0, 1, 0, durationMs); zeros(16); ints(*matrix); ints(width shl 16, height shl 16) }
        val mdhd = full("mdhd") { ints(0, 0, 1000, durationMs, 0x55c40000) }
        // DataOutputStream.writeBytes writes the low byte of each char, so the four-letter handler
        // becomes four bytes.
        val hdlr = full("hdlr") { ints(0); writeBytes(handler); zeros(12); writeBytes("Track\u0000") }
        return box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()) +
            box("moov", mvhd + box("trak", tkhd + box("mdia", mdhd + hdlr))) +
            box("mdat", ByteArray(64) { it.toByte() })
    }

    /**
     * The 4-byte big-endian size counts the 8-byte header, so an empty payload gives a box of size
     * 8.
     */
    fun box(type: String, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8).putInt(8 + payload.size).put(type.toByteArray()).array() + payload

    private fun full(type: String, body: DataOutputStream.() -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        // The leading zero int is the full box's version 0 and flags 0.
        DataOutputStream(bytes).apply { writeInt(0) }.body()
        return box(type, bytes.toByteArray())
    }

    private fun DataOutputStream.ints(vararg values: Int) = values.forEach { writeInt(it) }

    private fun DataOutputStream.zeros(count: Int) = write(ByteArray(count))

    /** A RIFF WAVE file with a PCM fmt chunk and, unless data is null, a data chunk. */
    fun wav(bitsPerSample: Int, data: ByteArray?, channels: Int = 2, sampleRate: Int = 44100): ByteArray {
        // Byte rate and block align follow from the other fields: 16-bit stereo at 44100 Hz gives
        // 176400 and 4, and 8-bit stereo gives 88200 and 2.
        val fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(1).putShort(channels.toShort()).putInt(sampleRate)
            .putInt(sampleRate * channels * bitsPerSample / 8)
            .putShort((channels * bitsPerSample / 8).toShort()).putShort(bitsPerSample.toShort())
            .array()
        val chunks = chunk("fmt ", fmt) + (data?.let { chunk("data", it) } ?: ByteArray(0))
        // The RIFF size counts the WAVE tag and all chunks, but not the first 8 bytes.
        return "RIFF".toByteArray() + le(4 + chunks.size) + "WAVE".toByteArray() + chunks
    }

    /**
     * No pad byte is added after an odd-sized body.
     */
    private fun chunk(id: String, body: ByteArray) = id.toByteArray() + le(body.size) + body

    private fun le(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
}
