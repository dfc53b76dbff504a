/*
 * Connects a Flutter method channel to Android media work on Motion Photos: it detects and
 * extracts the MP4 inside a gallery item, builds a combined file and saves it to MediaStore,
 * deletes or copies content URIs, and reads the last bytes of a media item. Each handler checks
 * its arguments on the calling thread and replies with an error at once if they are bad. Otherwise
 * it queues the work on one background thread and posts the reply back through the main-looper
 * handler. Reads go through withSeekableInput, which requires a file descriptor that can seek,
 * then pass its channel to MotionPhotoReader. The save path writes with MotionPhotoAssembler and
 * re-reads the stored item before publishing it.
 */
package com.seltevex.talv

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

/**
 * Motion Photo support: detection, extraction and saving.
 *
 * Saved output is a JPEG with the MP4 appended and GCamera XMP metadata.
 */
class LivePhotoPlugin(
    private val context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    /**
     * One worker thread, so jobs from all handlers run one at a time in the order they were
     * queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Every success or error reply is posted here, so results come back on the main thread and not
     * on the worker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register() {
        channel.setMethodCallHandler(this)
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        // shutdownNow drops queued jobs, so those calls never get a reply, and it interrupts the
        // job that is running.
        worker.shutdownNow()
    }

    /**
     * Any method name not listed below gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            DETECT_ANDROID_MOTION_PHOTO -> detect(call, result)
            EXTRACT_ANDROID_MOTION_PHOTO -> extract(call, result)
            SAVE_ANDROID_MOTION_PHOTO -> save(call, result)
            DELETE_ANDROID_MOTION_PHOTO -> delete(call, result)
            COPY_ANDROID_MEDIA_URI -> copyMedia(call, result)
            READ_ANDROID_MEDIA_TAIL -> readTail(call, result)
            else -> result.notImplemented()
        }
    }

    private fun detect(call: MethodCall, result: MethodChannel.Result) {
        // A null here means contentUri has already sent the invalid_arguments error, so the
        // handler only returns.
        val uri = contentUri(call, result) ?: return
        worker.execute {
            try {
                val range = inspectMotionPhoto(uri)
                // The reply is true only when MotionPhotoReader found a video range, and false
                // when it returned null. Exceptions become live_photo_read_failed.
                mainHandler.post { result.success(range != null) }
            } catch (error: Exception) {
                mainHandler.post {
                    result.error("live_photo_read_failed", error.message, null)
                }
            }
        }
    }

    private fun extract(call: MethodCall, result: MethodChannel.Result) {
        val uri = contentUri(call, result) ?: return
        val sourceId = call.argument<String>("sourceId")
        // sourceId is needed only to name the cache file that extractMotionPhoto writes.
        if (sourceId.isNullOrBlank()) {
            result.error("invalid_arguments", "sourceId is required", null)
            return
        }
        worker.execute {
            try {
                val output = extractMotionPhoto(uri, sourceId)
                mainHandler.post { result.success(output.absolutePath) }
            } catch (error: Exception) {
                mainHandler.post {
                    result.error("live_photo_extract_failed", error.message, null)
                }
            }
        }
    }

    private fun save(call: MethodCall, result: MethodChannel.Result) {
        val stillPath = call.argument<String>("stillPath")
        val motionPath = call.argument<String>("motionPath")
        // Only blankness is checked here. saveMotionPhoto checks that both paths are existing
        // files.
        if (stillPath.isNullOrBlank() || motionPath.isNullOrBlank()) {
            result.error("invalid_arguments", "stillPath and motionPath are required", null)
            return
        }

        worker.execute {
            try {
                val stored = saveMotionPhoto(File(stillPath), File(motionPath))
                mainHandler.post { result.success(stored) }
            } catch (error: Exception) {
                mainHandler.post {
                    result.error("live_photo_save_failed", error.message, null)
                }
            }
        }
    }

    private fun delete(call: MethodCall, result: MethodChannel.Result) {
        val uri = call.argument<String>("uri")?.let { Uri.parse(it) }
        if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT) {
            result.error("invalid_arguments", "A content URI is required", null)
            return
        }
        worker.execute {
            // Exceptions and zero deleted rows both give false, so this call never replies with an
            // error.
            val deleted = try {
                context.contentResolver.delete(uri, null, null) > 0
            } catch (_: Exception) {
                false
            }
            mainHandler.post { result.success(deleted) }
        }
    }

    private fun copyMedia(call: MethodCall, result: MethodChannel.Result) {
        val uri = contentUri(call, result) ?: return
        val sourceId = call.argument<String>("sourceId")
        if (sourceId.isNullOrBlank()) {
            result.error("invalid_arguments", "sourceId is required", null)
            return
        }
        worker.execute {
            try {
                val output = copyContentUri(uri, sourceId)
                mainHandler.post { result.success(output.absolutePath) }
            } catch (error: Exception) {
                mainHandler.post { result.error("media_copy_failed", error.message, null) }
            }
        }
    }

    private fun copyContentUri(uri: Uri, sourceId: String): File {
        // Each character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "a/b:c" gives "a_b_c" and the id cannot add path separators.
        val safeId = sourceId.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        val directory = File(context.cacheDir, "gallery_import").apply { mkdirs() }
        // The nanoTime suffix keeps repeated copies of the same sourceId from overwriting each
        // other.
        val output = File(directory, "${safeId}_${System.nanoTime()}.${mimeExtension(uri)}")
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IOException("Could not open the gallery item")
            input.use { source -> FileOutputStream(output).use { target -> source.copyTo(target) } }
            // A missing or zero-length copy counts as a failure. The catch below deletes the
            // partial file before it rethrows.
            if (!output.isFile || output.length() <= 0L) throw IOException("Gallery item is empty")
            return output
        } catch (error: Exception) {
            output.delete()
            throw error
        }
    }

    /**
     * The extension comes from the MIME type the resolver reports. A null or unlisted type gives
     * "bin".
     */
    private fun mimeExtension(uri: Uri): String = when (context.contentResolver.getType(uri)) {
        "image/heic", "image/heif" -> "heic"
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        "video/mp4" -> "mp4"
        "video/quicktime" -> "mov"
        else -> "bin"
    }

    /**
     * Only the content scheme is accepted, so file paths and a missing "uri" argument are
     * rejected. On rejection this method sends the error itself and returns null.
     */
    private fun contentUri(call: MethodCall, result: MethodChannel.Result): Uri? {
        val uri = call.argument<String>("uri")?.let { Uri.parse(it) }
        if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT) {
            result.error("invalid_arguments", "A content URI is required", null)
            return null
        }
        return uri
    }

    private fun readTail(call: MethodCall, result: MethodChannel.Result) {
        val uri = contentUri(call, result) ?: return
        // When the caller passes no length, 64 KiB is read.
        val length = call.argument<Int>("length") ?: TAIL_BYTES
        worker.execute {
            try {
                val bytes = readMediaTail(uri, length)
                mainHandler.post { result.success(bytes) }
            } catch (_: Exception) {
                // Any failure replies null instead of an error.
                mainHandler.post { result.success(null) }
            }
        }
    }

    private fun readMediaTail(uri: Uri, length: Int): ByteArray {
        // The requested length is clamped to 1024–262144 bytes, so 100 becomes 1024 and 1,000,000
        // becomes 262144.
        val bounded = length.coerceIn(1024, MAX_TAIL_BYTES)
        return withSeekableInput(uri) { input ->
            val channel = input.channel
            val size = channel.size()
            if (size <= 0L) return@withSeekableInput ByteArray(0)
            // For a 5000-byte item and 1024 bounded, start is 3976 and the buffer is 1024. For a
            // 500-byte item, start is 0 and the buffer is 500.
            val start = (size - bounded).coerceAtLeast(0L)
            val buffer = ByteBuffer.allocate((size - start).toInt())
            var position = start
            while (buffer.hasRemaining()) {
                // A positional read does not move the channel's position. The loop continues until
                // the buffer is full or a read returns nothing.
                val read = channel.read(buffer, position)
                if (read <= 0) break
                position += read
            }
            // If the loop stopped early, the result is trimmed to the bytes actually read.
            buffer.array().copyOf(buffer.position())
        }
    }

    private fun inspectMotionPhoto(uri: Uri): MotionPhotoReader.MotionRange? {
        // A null result means the item is not a Motion Photo, and detect reports false.
        return withSeekableInput(uri) { input -> MotionPhotoReader.inspect(input.channel) }
    }

    private fun extractMotionPhoto(uri: Uri, sourceId: String): File {
        val safeId = sourceId.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        val directory = File(context.cacheDir, "live_photo").apply { mkdirs() }
        // Output goes to the cache with the sanitized id plus a millisecond suffix.
        val output = File(directory, "${safeId}_${System.currentTimeMillis()}.mp4")
        try {
            withSeekableInput(uri) { input ->
                val range = MotionPhotoReader.inspect(input.channel)
                    ?: throw IOException("The gallery item is not a Motion Photo")
                FileOutputStream(output).use { target ->
                    var source = range.start
                    var remaining = range.length
                    while (remaining > 0L) {
                        // transferTo may copy fewer bytes than asked for, so the loop advances by
                        // each count. A zero count means the source ended inside the range.
                        val copied = input.channel.transferTo(source, remaining, target.channel)
                        if (copied <= 0L) throw IOException("Motion Photo is truncated")
                        source += copied
                        remaining -= copied
                    }
                }
            }
            // The copied clip must have a playable video track. The timestamp this returns is not
            // used, and a failure deletes the output through the catch.
            inspectMotionFile(output)
            return output
        } catch (error: Exception) {
            output.delete()
            throw error
        }
    }

    /**
     * Opens the item read-only and rejects descriptors that cannot seek, such as pipes, because
     * callers need positional channel access. The descriptor is closed when block returns or
     * throws, so block must finish with the channel before returning.
     */
    private fun <T> withSeekableInput(
        uri: Uri,
        block: (ParcelFileDescriptor.AutoCloseInputStream) -> T,
    ): T {
        val descriptor = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IOException("Could not open the gallery item")
        try {
            // SEEK_CUR with offset 0 leaves the position unchanged and only tests whether seeking
            // works. A failure closes the descriptor, since no stream owns it yet.
            Os.lseek(descriptor.fileDescriptor, 0L, OsConstants.SEEK_CUR)
        } catch (error: ErrnoException) {
            descriptor.close()
            throw IOException("Gallery item does not support random access", error)
        }
        ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
            return block(input)
        }
    }

    /**
     * The still and the motion file are checked before insert, so bad input never creates a
     * MediaStore row. After that the order is: insert, write, verify by reading back, then
     * publish. The return value is the new item's URI string.
     */
    private fun saveMotionPhoto(stillFile: File, motionFile: File): String {
        if (!stillFile.isFile || !motionFile.isFile) {
            throw IOException("Live Photo source file is missing")
        }
        val jpeg = loadJpeg(stillFile)
        val presentationTimestampUs = inspectMotionFile(motionFile)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "live_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/Talv",
                )
                // On Q and later the pending flag hides the item from other apps until it is
                // cleared below. Older versions have no pending flag.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Could not create a MediaStore item")
        try {
            // write returns the AssemblyInfo, meaning the video offset, the video length and the
            // timestamp it embedded, which validateMotionPhoto checks against the stored bytes.
            val info = resolver.openOutputStream(uri, "w")
                ?.use { output ->
                    MotionPhotoAssembler.write(jpeg, motionFile, output, presentationTimestampUs)
                }
                ?: throw IOException("Could not open the MediaStore item")
            // Reading back through the provider checks the bytes that were actually stored, not
            // the ones that were written.
            resolver.openInputStream(uri)?.use { input -> validateMotionPhoto(input, info) }
                ?: throw IOException("Could not verify the MediaStore item")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val done = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                // If no row is updated, the item would stay pending, so this is treated as a
                // failure.
                if (resolver.update(uri, done, null, null) <= 0) {
                    throw IOException("Could not publish the MediaStore item")
                }
            }
            return uri.toString()
        } catch (error: Exception) {
            // Any failure after insert removes the row, so a half-written item is not left in the
            // gallery.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    /**
     * Returns the presentation timestamp in microseconds and throws IOException when the file
     * lacks a video track or a positive duration.
     */
    private fun inspectMotionFile(file: File): Long {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            val hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            // For a duration of 3000 ms this returns 1,500,000.
            if (hasVideo != "yes" || duration == null || duration <= 0L) {
                throw IOException("Motion file has no playable video track")
            }
            // Middle of the clip, in microseconds (duration is in milliseconds).
            return duration * 500L
        } catch (error: RuntimeException) {
            // Runtime errors from the retriever, such as a bad data source, are wrapped as
            // IOException. The IOException thrown above is not a RuntimeException, so it passes
            // through unchanged.
            throw IOException("Motion file metadata could not be read", error)
        } finally {
            retriever.release()
        }
    }

    private fun validateMotionPhoto(
        input: InputStream,
        info: MotionPhotoAssembler.AssemblyInfo,
    ) {
        // Only the bytes before the video are scanned, at most 256 KiB. ISO-8859-1 maps each byte
        // to one character, so binary data cannot break the text search.
        val metadataBytes = minOf(info.motionOffset, MAX_METADATA_VALIDATION_BYTES).toInt()
        val metadata = String(
            readExactly(input, metadataBytes),
            StandardCharsets.ISO_8859_1,
        )
        // MicroVideoOffset must equal the video length. This matches a video that fills the end of
        // the file, which the trailing-bytes check below enforces.
        if (!metadata.contains("GCamera:MicroVideoOffset=\"${info.motionLength}\"") ||
            !metadata.contains("Item:Length=\"${info.motionLength}\"") ||
            !metadata.contains("GCamera:MotionPhotoPresentationTimestampUs=\"${info.presentationTimestampUs}\"")
        ) {
            throw IOException("Motion Photo metadata verification failed")
        }
        // For a motionOffset of 400000, 262144 bytes were read and 137856 are skipped, which puts
        // the stream at the video start.
        skipExactly(input, info.motionOffset - metadataBytes)
        val ftyp = readExactly(input, MP4_HEADER_BYTES)
        // Bytes 4–7 of an MP4's first box hold its type, so they must spell "ftyp" exactly at
        // motionOffset.
        if (ftyp[4].toInt() != 'f'.code || ftyp[5].toInt() != 't'.code ||
            ftyp[6].toInt() != 'y'.code || ftyp[7].toInt() != 'p'.code
        ) {
            throw IOException("Motion Photo offset verification failed")
        }
        // The rest of the video is read in 64 KiB chunks only to check that it is all present.
        var remaining = info.motionLength - ftyp.size
        val buffer = ByteArray(STREAM_BUFFER_BYTES)
        while (remaining > 0L) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) throw IOException("Motion Photo is truncated")
            remaining -= read
        }
        // The file must end exactly at motionOffset plus motionLength.
        if (input.read() != -1) throw IOException("Motion Photo has trailing bytes")
    }

    /**
     * A single read may return fewer bytes than asked, so this loops. End of stream before length
     * bytes throws.
     */
    private fun readExactly(input: InputStream, length: Int): ByteArray {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(bytes, offset, length - offset)
            if (read < 0) throw IOException("Motion Photo is truncated")
            offset += read
        }
        return bytes
    }

    /**
     * skip can return 0 before the end, so a one-byte read tells the end of stream apart from a
     * stalled skip.
     */
    private fun skipExactly(input: InputStream, length: Long) {
        var remaining = length
        while (remaining > 0L) {
            val skipped = input.skip(remaining)
            if (skipped > 0L) {
                remaining -= skipped
                continue
            }
            if (input.read() < 0) throw IOException("Motion Photo is truncated")
            remaining -= 1L
        }
    }

    private fun loadJpeg(file: File): ByteArray {
        val bytes = file.readBytes()
        // Data that starts with FF D8 is passed through unchanged. The size check guards those two
        // byte reads.
        if (bytes.size >= 4 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xD8.toByte()
        ) {
            return bytes
        }

        // Any other format the platform can decode is turned into pixels and re-encoded as JPEG at
        // quality 95.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IOException("Still image format is not supported")
        return try {
            ByteArrayOutputStream().use { output ->
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)) {
                    output
                } else {
                    throw IOException("Still image could not be converted to JPEG")
                }
            }.toByteArray()
        } finally {
            // Recycling in finally frees the bitmap's pixels even when compress fails.
            bitmap.recycle()
        }
    }

    companion object {
        private const val CHANNEL_NAME = "social_app/live_photo"
        private const val SAVE_ANDROID_MOTION_PHOTO = "saveAndroidMotionPhoto"
        private const val DETECT_ANDROID_MOTION_PHOTO = "detectAndroidMotionPhoto"
        private const val EXTRACT_ANDROID_MOTION_PHOTO = "extractAndroidMotionPhoto"
        private const val DELETE_ANDROID_MOTION_PHOTO = "deleteAndroidMotionPhoto"
        private const val COPY_ANDROID_MEDIA_URI = "copyAndroidMediaUri"
        private const val READ_ANDROID_MEDIA_TAIL = "readAndroidMediaTail"
        private const val JPEG_QUALITY = 95
        /**
         * TAIL_BYTES is the default for readTail, and MAX_TAIL_BYTES is its upper clamp.
         */
        private const val TAIL_BYTES = 64 * 1024
        private const val MAX_TAIL_BYTES = 256 * 1024
        /**
         * The XMP attributes must appear within this many leading bytes, or verification fails.
         */
        private const val MAX_METADATA_VALIDATION_BYTES = 256 * 1024L
        private const val STREAM_BUFFER_BYTES = 64 * 1024
        /**
         * The header read takes 12 bytes: the box size, the "ftyp" type and the four-byte major
         * brand.
         */
        private const val MP4_HEADER_BYTES = 12
    }
}
