package com.seltevex.talv

import android.app.Activity
import android.media.MediaMetadataRetriever
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException

class VideoProcessorPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)

    fun register() {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            GET_VIDEO_INFO_METHOD -> getVideoInfo(call, result)
            else -> result.notImplemented()
        }
    }

    private fun getVideoInfo(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        if (path.isNullOrBlank()) {
            result.error("invalid_arguments", "path is required", null)
            return
        }
        // Reading metadata blocks, so it runs off the main thread; the reply goes back to it.
        Thread {
            try {
                val info = readVideoInfo(path)
                activity.runOnUiThread { result.success(info) }
            } catch (error: Exception) {
                activity.runOnUiThread { result.error("video_info_failed", error.message, null) }
            }
        }.start()
    }

    private fun readVideoInfo(path: String): Map<String, Any> {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()
            if (durationMs == null || width == null || height == null) {
                throw IOException("The file has no readable video track")
            }
            return mapOf("durationMs" to durationMs, "width" to width, "height" to height)
        } finally {
            retriever.release()
        }
    }

    companion object {
        private const val CHANNEL_NAME = "social_app/video_processor"
        private const val GET_VIDEO_INFO_METHOD = "getVideoInfo"
    }
}
