package com.seltevex.talv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Shares one image file straight with a given app, through this app's FileProvider.
 */
class TargetedSharePlugin(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)

    fun register() {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            SHARE_IMAGE_METHOD -> shareImage(call, result)
            else -> result.notImplemented()
        }
    }

    private fun shareImage(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        val packageName = call.argument<String>("packageName")
        if (path.isNullOrBlank() || packageName.isNullOrBlank()) {
            result.error("invalid_arguments", "path and packageName are required", null)
            return
        }
        val file = File(path)
        if (!file.isFile) {
            result.error("file_not_found", "Image file does not exist", null)
            return
        }
        val uri = try {
            FileProvider.getUriForFile(activity, "${activity.packageName}$AUTHORITY_SUFFIX", file)
        } catch (error: IllegalArgumentException) {
            // The file lies outside the paths that R.xml.image_share_file_paths shares.
            result.error("share_failed", error.message, null)
            return
        }
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase())
            ?.takeIf { it.startsWith("image/") }
            ?: "image/*"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            setPackage(packageName)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // An app that is not installed answers false rather than an error.
        val started = try {
            activity.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
        result.success(started)
    }

    companion object {
        private const val CHANNEL_NAME = "social_app/targeted_share"
        private const val SHARE_IMAGE_METHOD = "shareImage"
        private const val AUTHORITY_SUFFIX = ".fileprovider"
    }
}
