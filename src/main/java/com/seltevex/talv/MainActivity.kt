/*
 * Hosts the Flutter UI and, when the engine is configured, registers native plugins and three
 * method channels on the engine's binary messenger. One channel converts a 16-bit PCM WAV file to
 * AAC in an MP4 container on a background thread and replies on the UI thread. Another forwards
 * start, stop and status calls to ForegroundKeepAliveService, and a third opens the system
 * notification settings by trying a chain of intents before falling back to the app details
 * screen. The WAV path parses the file with WavFile.read and then runs a MediaCodec encoder loop
 * that feeds a MediaMuxer, with started flags deciding what cleanup may stop.
 */
package com.seltevex.talv

import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MainActivity : FlutterActivity() {
    /**
     * Only these three plugins are kept in fields, because onPause and onDestroy must reach them;
     * the other plugins are registered without a kept reference.
     */
    private var flashImageProtectionPlugin: FlashImageProtectionPlugin? = null
    private var livePhotoPlugin: LivePhotoPlugin? = null
    private var networkLocationPlugin: NetworkLocationPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        VideoProcessorPlugin(this, flutterEngine.dartExecutor.binaryMessenger).register()
        DeviceMarketNamePlugin(flutterEngine.dartExecutor.binaryMessenger).register()
        livePhotoPlugin =
            LivePhotoPlugin(applicationContext, flutterEngine.dartExecutor.binaryMessenger).also {
                it.register()
            }
        flashImageProtectionPlugin =
            FlashImageProtectionPlugin(this, flutterEngine.dartExecutor.binaryMessenger).also {
                it.register()
            }
        TargetedSharePlugin(this, flutterEngine.dartExecutor.binaryMessenger).register()
        networkLocationPlugin =
            NetworkLocationPlugin(applicationContext, flutterEngine.dartExecutor.binaryMessenger).also {
                it.register()
            }
        AppUpdateDownloadPlugin(applicationContext, flutterEngine.dartExecutor.binaryMessenger).register()

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            AUDIO_TRANSCODER_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "convertWavToMp4" -> {
                    val inputPath = call.argument<String>("inputPath")
                    val outputPath = call.argument<String>("outputPath")
                    // Missing or blank paths are rejected at once, so no thread is started and no
                    // file is touched.
                    if (inputPath.isNullOrBlank() || outputPath.isNullOrBlank()) {
                        result.error(
                            "invalid_arguments",
                            "inputPath and outputPath are required",
                            null,
                        )
                        return@setMethodCallHandler
                    }

                    // Each call starts its own thread, so concurrent conversions run in parallel
                    // with no queueing; encoding blocks, so it stays off the UI thread.
                    Thread {
                        try {
                            convertWavToMp4(inputPath, outputPath)
                            // The reply is posted back to the UI thread, where Flutter expects
                            // method results; success returns the output path the caller passed
                            // in.
                            runOnUiThread { result.success(outputPath) }
                        } catch (error: Exception) {
                            runOnUiThread {
                                result.error(
                                    "audio_transcode_failed",
                                    error.message,
                                    null,
                                )
                            }
                        }
                    }.start()
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            FOREGROUND_KEEP_ALIVE_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // The reply is sent from the service's callback with its enabled flag, so when
                    // the Dart call completes depends on when that callback fires.
                    ForegroundKeepAliveService.start(applicationContext) { enabled ->
                        result.success(enabled)
                    }
                }
                "stop" -> {
                    ForegroundKeepAliveService.stop(applicationContext) { enabled ->
                        result.success(enabled)
                    }
                }
                "isRunning" -> {
                    // Unlike start and stop, the status is answered synchronously.
                    result.success(ForegroundKeepAliveService.isRunning())
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SYSTEM_NOTIFICATION_SETTINGS_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "openNotificationSettings" -> result.success(openNotificationSettings())
                else -> result.notImplemented()
            }
        }
    }

    /**
     * The flash protection plugin is told before the activity's own pause handling runs.
     */
    override fun onPause() {
        flashImageProtectionPlugin?.onPause()
        super.onPause()
    }

    /**
     * Each plugin is disposed and its field cleared, so a later lifecycle call finds null and does
     * nothing.
     */
    override fun onDestroy() {
        flashImageProtectionPlugin?.dispose()
        flashImageProtectionPlugin = null
        livePhotoPlugin?.dispose()
        livePhotoPlugin = null
        networkLocationPlugin?.dispose()
        networkLocationPlugin = null
        super.onDestroy()
    }

    /**
     * Returns true as soon as one intent starts an activity; the app details screen is tried last,
     * and false means every attempt failed.
     */
    private fun openNotificationSettings(): Boolean {
        for (intent in notificationSettingsIntents()) {
            if (startSettingsActivity(intent)) return true
        }
        return startSettingsActivity(appDetailsSettingsIntent())
    }

    /**
     * On API 26 and above the app notification screen comes first, then the screen for the
     * NEW_MESSAGE_CHANNEL_ID channel; the action given by the literal string is added on every
     * version.
     */
    private fun notificationSettingsIntents(): List<Intent> {
        val intents = mutableListOf<Intent>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intents += Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                addNotificationSettingsExtras(this)
            }
            intents += Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                addNotificationSettingsExtras(this)
                putExtra(Settings.EXTRA_CHANNEL_ID, NEW_MESSAGE_CHANNEL_ID)
            }
        }
        intents += Intent(LEGACY_APP_NOTIFICATION_SETTINGS_ACTION).apply {
            addNotificationSettingsExtras(this)
        }
        return intents
    }

    // Sets both the official and the legacy extras, as settings apps differ in which they read.
    private fun addNotificationSettingsExtras(intent: Intent) {
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
        intent.putExtra("app_package", packageName)
        intent.putExtra("app_uid", applicationInfo.uid)
    }

    private fun appDetailsSettingsIntent(): Intent {
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package URI selects this app's details screen.
            data = Uri.fromParts("package", packageName, null)
        }
    }

    /**
     * Mutates the passed intent by adding NEW_TASK; only ActivityNotFoundException and
     * SecurityException are mapped to false, so other exceptions propagate.
     */
    private fun startSettingsActivity(intent: Intent): Boolean {
        return try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Reads the whole WAV into memory, checks it is 16-bit PCM, and encodes AAC-LC at AAC_BIT_RATE
     * using the file's own sample rate and channel count, replacing any existing output file.
     */
    private fun convertWavToMp4(inputPath: String, outputPath: String) {
        val wav = WavFile.read(File(inputPath))
        // Bit depth is checked before the format tag, so a 16-bit non-PCM file fails with the
        // second message.
        if (wav.bitsPerSample != PCM_BITS_PER_SAMPLE) {
            throw IOException("Only 16-bit PCM WAV is supported")
        }
        if (wav.audioFormat != WAV_FORMAT_PCM) {
            throw IOException("Only PCM WAV is supported")
        }

        val outputFile = File(outputPath)
        outputFile.parentFile?.mkdirs()
        // Any existing output is deleted before the muxer opens the path; the delete result is not
        // checked.
        if (outputFile.exists()) outputFile.delete()

        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            wav.sampleRate,
            wav.channels,
        ).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE)
        }

        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        // If the muxer cannot be created, the codec is released here because the try/finally below
        // has not yet been entered.
        val muxer = try {
            MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            releaseIgnoringFailure(codec)
            throw e
        }
        // These flags record which components reached the started state, so the finally block only
        // stops what was started.
        var codecStarted = false
        var muxerStarted = false
        var audioTrackIndex = -1
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            codecStarted = true

            val bufferInfo = MediaCodec.BufferInfo()
            // Bytes per frame: for example, 2 channels of 16-bit samples give 2 * 2 = 4.
            val bytesPerFrame = wav.channels * (wav.bitsPerSample / Byte.SIZE_BITS)
            var inputOffset = 0
            var inputFrames = 0L
            var inputFinished = false
            var outputFinished = false

            // Each pass offers at most one input buffer and drains at most one output buffer, each
            // waiting up to CODEC_TIMEOUT_US, until an output buffer carries the end-of-stream
            // flag.
            while (!outputFinished) {
                if (!inputFinished) {
                    val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                            ?: throw IOException("Missing codec input buffer")
                        inputBuffer.clear()
                        val remaining = wav.pcmData.size - inputOffset
                        // Once all PCM is queued, an empty buffer with the end-of-stream flag is
                        // sent, stamped with the time just past the last frame.
                        if (remaining <= 0) {
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                0,
                                presentationTimeUs(inputFrames, wav.sampleRate),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputFinished = true
                        } else {
                            // A chunk is limited by the codec buffer's capacity, so long files
                            // take many passes.
                            val chunkSize = minOf(inputBuffer.capacity(), remaining)
                            inputBuffer.put(wav.pcmData, inputOffset, chunkSize)
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                chunkSize,
                                presentationTimeUs(inputFrames, wav.sampleRate),
                                0,
                            )
                            inputOffset += chunkSize
                            // Integer division, so a chunk ending mid-frame adds only its whole
                            // frames; for example, 4096 bytes of 16-bit stereo add 1024 frames,
                            // and at 44100 Hz the next chunk is stamped 1024 * 1000000 / 44100 =
                            // 23219 µs.
                            inputFrames += chunkSize / bytesPerFrame
                        }
                    }
                }

                when (val outputIndex = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)) {
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    // The muxer can only start after its track is added, and samples can only be
                    // written after it starts, so both happen on the first format change; a second
                    // change throws.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        if (muxerStarted) throw IOException("Output format changed twice")
                        audioTrackIndex = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        muxerStarted = true
                    }
                    else -> {
                        // Any other negative status code is skipped by restarting the loop, which
                        // also skips this pass's end-of-stream check.
                        if (outputIndex < 0) continue
                        // A data buffer arriving before the format change would have no track to
                        // write to, so it fails the conversion.
                        if (!muxerStarted) throw IOException("Muxer has not started")
                        val outputBuffer = codec.getOutputBuffer(outputIndex)
                            ?: throw IOException("Missing codec output buffer")
                        // Codec config data is carried by the track format, not written as a sample.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            bufferInfo.size = 0
                        }
                        if (bufferInfo.size > 0) {
                            // Position and limit restrict the buffer to the bytes the codec
                            // reported as valid.
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo)
                        }
                        // The end-of-stream flag is read before the buffer is released; the loop
                        // exits after this buffer is written.
                        outputFinished = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(outputIndex, false)
                    }
                }
            }
            // Stopping the muxer is what finalizes the MP4 container, so its failure fails the
            // call.
            muxer.stop()
            // Cleared so the finally block does not stop the muxer a second time.
            muxerStarted = false
        } finally {
            // Codec is stopped and released before the muxer; every cleanup step swallows its own
            // failure, so an earlier exception still reaches the caller.
            stopIfStarted(codec, codecStarted)
            releaseIgnoringFailure(codec)
            stopIfStarted(muxer, muxerStarted)
            releaseIgnoringFailure(muxer)
        }
    }

    /**
     * Multiplies before dividing to keep precision, in Long arithmetic; for example, 44100 frames
     * at 44100 Hz give 1000000 µs. A sampleRate of zero makes the division throw.
     */
    private fun presentationTimeUs(frames: Long, sampleRate: Int): Long {
        return frames * MICROSECONDS_PER_SECOND / sampleRate
    }

    /**
     * Does nothing unless the codec was started; a failure while stopping is ignored.
     */
    private fun stopIfStarted(codec: MediaCodec, started: Boolean) {
        if (!started) return
        try {
            codec.stop()
        } catch (e: Exception) {
        }
    }

    /**
     * Does nothing unless the muxer was started; a failure while stopping is ignored.
     */
    private fun stopIfStarted(muxer: MediaMuxer, started: Boolean) {
        if (!started) return
        try {
            muxer.stop()
        } catch (e: Exception) {
        }
    }

    /**
     * Release failures are ignored so cleanup can continue to the muxer.
     */
    private fun releaseIgnoringFailure(codec: MediaCodec) {
        try {
            codec.release()
        } catch (e: Exception) {
        }
    }

    /**
     * Release failures are ignored, as this is the last cleanup step.
     */
    private fun releaseIgnoringFailure(muxer: MediaMuxer) {
        try {
            muxer.release()
        } catch (e: Exception) {
        }
    }

    /**
     * Holds the fmt fields and the raw bytes of the data chunk, with samples still in the file's
     * little-endian layout.
     */
    private data class WavFile(
        val audioFormat: Int,
        val channels: Int,
        val sampleRate: Int,
        val bitsPerSample: Int,
        val pcmData: ByteArray,
    ) {
        companion object {
            /**
             * Checks the RIFF and WAVE tags, then walks the chunks from byte 12; unknown chunks
             * are skipped, and a repeated fmt or data chunk overwrites the earlier one.
             */
            fun read(file: File): WavFile {
                val bytes = file.readBytes()
                // Files shorter than the 44-byte canonical header are rejected before any tag is
                // read.
                if (bytes.size < WAV_HEADER_MIN_SIZE) {
                    throw IOException("Invalid WAV file")
                }
                if (ascii(bytes, 0, 4) != "RIFF" || ascii(bytes, 8, 12) != "WAVE") {
                    throw IOException("Invalid WAV header")
                }

                var offset = 12
                var audioFormat: Int? = null
                var channelCount: Int? = null
                var sampleRate: Int? = null
                var bitsPerSample: Int? = null
                var pcmData: ByteArray? = null

                // A chunk is only read while its full 8-byte header (4-byte id, 4-byte size) fits
                // in the file.
                while (offset + 8 <= bytes.size) {
                    val chunkId = ascii(bytes, offset, offset + 4)
                    val chunkSize = leInt(bytes, offset + 4)
                    val chunkDataOffset = offset + 8
                    // A chunk whose declared size runs past the end of the file is rejected rather
                    // than truncated.
                    if (chunkDataOffset + chunkSize > bytes.size) {
                        throw IOException("Invalid WAV chunk size")
                    }
                    when (chunkId) {
                        "fmt " -> {
                            if (chunkSize < WAV_FMT_MIN_SIZE) {
                                throw IOException("Invalid WAV fmt chunk")
                            }
                            // Standard fmt layout: format tag at 0, channels at 2, sample rate at
                            // 4 and bits per sample at 14; byte rate and block align in between
                            // are not read.
                            audioFormat = leShort(bytes, chunkDataOffset)
                            channelCount = leShort(bytes, chunkDataOffset + 2)
                            sampleRate = leInt(bytes, chunkDataOffset + 4)
                            bitsPerSample = leShort(bytes, chunkDataOffset + 14)
                        }
                        "data" -> {
                            // Copies only the declared payload, so padding and later chunks are
                            // excluded.
                            pcmData = bytes.copyOfRange(chunkDataOffset, chunkDataOffset + chunkSize)
                        }
                    }
                    // RIFF chunks are padded to an even number of bytes.
                    offset = chunkDataOffset + chunkSize + (chunkSize and 1)
                }

                // Each field that no chunk supplied throws its own IOException through the elvis
                // operator.
                return WavFile(
                    audioFormat = audioFormat ?: throw IOException("Missing WAV audio format"),
                    channels = channelCount ?: throw IOException("Missing WAV channels"),
                    sampleRate = sampleRate ?: throw IOException("Missing WAV sample rate"),
                    bitsPerSample = bitsPerSample ?: throw IOException("Missing WAV bits per sample"),
                    pcmData = pcmData ?: throw IOException("Missing WAV data"),
                )
            }

            /**
             * End is exclusive, so (0, 4) reads the four-byte tag.
             */
            private fun ascii(bytes: ByteArray, start: Int, end: Int): String {
                return String(bytes.copyOfRange(start, end), Charsets.US_ASCII)
            }

            /**
             * Masks to an unsigned 0..65535 value; for example, bytes 0x01 0x00 give 1.
             */
            private fun leShort(bytes: ByteArray, offset: Int): Int {
                return ByteBuffer
                    .wrap(bytes, offset, 2)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .short
                    .toInt() and 0xffff
            }

            /**
             * Returns a signed value, unlike leShort.
             */
            private fun leInt(bytes: ByteArray, offset: Int): Int {
                return ByteBuffer
                    .wrap(bytes, offset, 4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .int
            }
        }
    }

    companion object {
        private const val AUDIO_TRANSCODER_CHANNEL = "social_app/audio_transcoder"
        private const val FOREGROUND_KEEP_ALIVE_CHANNEL =
            "social_app/foreground_keep_alive"
        private const val SYSTEM_NOTIFICATION_SETTINGS_CHANNEL =
            "social_app/system_notification_settings"
        private const val NEW_MESSAGE_CHANNEL_ID = "new_messages_v3"
        private const val LEGACY_APP_NOTIFICATION_SETTINGS_ACTION =
            "android.settings.APP_NOTIFICATION_SETTINGS"
        private const val WAV_FORMAT_PCM = 1
        private const val WAV_HEADER_MIN_SIZE = 44
        private const val WAV_FMT_MIN_SIZE = 16
        private const val PCM_BITS_PER_SAMPLE = 16
        /**
         * Target AAC bit rate in bits per second.
         */
        private const val AAC_BIT_RATE = 128000
        /**
         * Each dequeue waits at most 10000 µs, which is 10 ms.
         */
        private const val CODEC_TIMEOUT_US = 10000L
        private const val MICROSECONDS_PER_SECOND = 1000000L
    }
}
