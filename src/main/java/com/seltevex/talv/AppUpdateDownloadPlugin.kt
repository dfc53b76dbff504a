/*
 * Exposes Android's DownloadManager to Flutter over a method channel so an APK update can be
 * downloaded, polled, installed or cancelled. onMethodCall routes each call to a private handler.
 * startDownload enqueues the request and records its id, URL and file name in private
 * SharedPreferences; the status, install and cancel handlers read that stored id back, so they
 * only act after a download has been recorded. Installing and checking for a finished file go
 * through AppUpdateDownloadReceiver. Starting or cancelling a download resets the companion's
 * shared INSTALL_IN_FLIGHT flag to false.
 */
package com.seltevex.talv

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AppUpdateDownloadPlugin(
    private val context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    private val downloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Must run before Dart sends calls, since until then the channel has no handler.
     */
    fun register() {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only startDownload reports errors through result.error; the other handlers always answer
        // with a success value, and unknown method names get notImplemented.
        when (call.method) {
            "startDownload" -> startDownload(call, result)
            "getDownloadStatus" -> result.success(getDownloadStatus())
            "installDownloaded" -> result.success(installDownloaded())
            "cancelDownload" -> result.success(cancelDownload())
            "canInstallPackages" -> result.success(canInstallPackages())
            "openInstallPermissionSettings" -> result.success(openInstallPermissionSettings())
            else -> result.notImplemented()
        }
    }

    private fun startDownload(call: MethodCall, result: MethodChannel.Result) {
        val rawUrl = call.argument<String>("url")?.trim()
        val fileName = call.argument<String>("fileName")?.trim()
        // Arguments are trimmed first, so whitespace-only values such as a fileName of "  " become
        // empty and are rejected here.
        if (rawUrl.isNullOrEmpty() || fileName.isNullOrEmpty()) {
            result.error("invalid_arguments", "url and fileName are required", null)
            return
        }

        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
        if (uri == null || uri.scheme != "https" || uri.host.isNullOrEmpty()) {
            result.error("invalid_url", "Only HTTPS update URLs are supported", null)
            return
        }

        val preferences = preferences()
        val existingId = preferences.getLong(KEY_DOWNLOAD_ID, NO_DOWNLOAD)
        // A recorded download is reused only when it has the same URL and file name and has
        // already completed, and then the old id is returned without downloading again; otherwise
        // the old entry is removed, so at most one download is tracked.
        if (existingId != NO_DOWNLOAD) {
            val existingUrl = preferences.getString(KEY_DOWNLOAD_URL, null)
            val existingFileName = preferences.getString(KEY_DOWNLOAD_FILE_NAME, null)
            if (existingUrl == rawUrl && existingFileName == fileName && isCompleted(existingId)) {
                INSTALL_IN_FLIGHT = false
                result.success(existingId)
                return
            }
            // Failures while removing are ignored so a stale id cannot block the new download.
            runCatching { downloadManager.remove(existingId) }
        }

        try {
            val request = DownloadManager.Request(uri)
            request.setTitle("他律更新包")
            request.setDescription("正在下载最新版本")
            request.setMimeType(APK_MIME_TYPE)
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            // The file is saved under fileName in the app's external files Downloads directory.
            request.setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                fileName,
            )
            // The id, URL and file name are written together so the reuse check above compares
            // against the same request; apply writes asynchronously.
            val downloadId = downloadManager.enqueue(request)
            preferences.edit()
                .putLong(KEY_DOWNLOAD_ID, downloadId)
                .putString(KEY_DOWNLOAD_URL, rawUrl)
                .putString(KEY_DOWNLOAD_FILE_NAME, fileName)
                .apply()
            INSTALL_IN_FLIGHT = false
            result.success(downloadId)
        } catch (error: Exception) {
            // Any exception from building or enqueuing the request is reported as
            // download_start_failed with its message.
            result.error("download_start_failed", error.message, null)
        }
    }

    /**
     * Returns a map whose status is none, downloading, paused, failed or complete, with progress
     * in 0..1 and a reason string for failed and paused downloads.
     */
    private fun getDownloadStatus(): Map<String, Any> {
        val downloadId = preferences().getLong(KEY_DOWNLOAD_ID, NO_DOWNLOAD)
        if (downloadId == NO_DOWNLOAD) {
            return mapOf("status" to "none", "progress" to 0.0)
        }

        // A query that throws is reported as failed rather than propagated to the channel.
        val cursor = runCatching {
            downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
        }.getOrNull() ?: return mapOf("status" to "failed", "reason" to "无法读取下载状态")

        cursor.use {
            // An id that DownloadManager no longer knows, for example after removal, reads as
            // none.
            if (!it.moveToFirst()) {
                return mapOf("status" to "none", "progress" to 0.0)
            }

            val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Progress is the byte ratio clamped to 0..1, e.g. 3 MB of 12 MB gives 0.25; a total
            // that is not positive (size not yet known) gives 0.0.
            val progress =
                if (total > 0L) {
                    (downloaded.toDouble() / total.toDouble()).coerceIn(0.0, 1.0)
                } else {
                    0.0
                }

            // Statuses other than successful, failed and paused (pending and running) are reported
            // as downloading; the reason text embeds DownloadManager's numeric reason code.
            return when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> mapOf("status" to "complete", "progress" to 1.0)
                DownloadManager.STATUS_FAILED ->
                    mapOf(
                        "status" to "failed",
                        "progress" to progress,
                        "reason" to "系统下载失败（${it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))}）",
                    )
                DownloadManager.STATUS_PAUSED ->
                    mapOf(
                        "status" to "paused",
                        "progress" to progress,
                        "reason" to "系统暂停了下载（${it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))}）",
                    )
                else -> mapOf("status" to "downloading", "progress" to progress)
            }
        }
    }

    private fun installDownloaded(): Boolean {
        val downloadId = preferences().getLong(KEY_DOWNLOAD_ID, NO_DOWNLOAD)
        if (downloadId == NO_DOWNLOAD) {
            return false
        }

        // Without a finished file for the id this returns false; otherwise the result of
        // launchInstaller is passed back.
        val downloadedUri = downloadManager.getUriForDownloadedFile(downloadId) ?: return false
        return AppUpdateDownloadReceiver.launchInstaller(context, downloadedUri)
    }

    /**
     * Always returns true: the stored id is removed from DownloadManager if present, and all three
     * keys are cleared even when nothing was recorded.
     */
    private fun cancelDownload(): Boolean {
        val preferences = preferences()
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, NO_DOWNLOAD)
        if (downloadId != NO_DOWNLOAD) {
            runCatching { downloadManager.remove(downloadId) }
        }
        preferences.edit()
            .remove(KEY_DOWNLOAD_ID)
            .remove(KEY_DOWNLOAD_URL)
            .remove(KEY_DOWNLOAD_FILE_NAME)
            .apply()
        INSTALL_IN_FLIGHT = false
        return true
    }

    /**
     * Before Android O there is no per-app install permission to check, so true is returned; from
     * O on, canRequestPackageInstalls decides.
     */
    private fun canInstallPackages(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()
    }

    /**
     * Opens this app's unknown-sources settings screen. NEW_TASK is needed because the context
     * need not be an Activity, and false is returned if starting the activity throws.
     */
    private fun openInstallPermissionSettings(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true
        }
        return try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun isCompleted(downloadId: Long): Boolean {
        return AppUpdateDownloadReceiver.successfulDownloadUri(downloadManager, downloadId) != null
    }

    /**
     * Looked up on every call rather than cached; all handlers share this one preferences file.
     */
    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        const val CHANNEL_NAME = "social_app/app_update"
        const val ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        /**
         * Sentinel default for getLong, meaning no download id is stored.
         */
        const val NO_DOWNLOAD = -1L
        const val PREFERENCES_NAME = "app_update"
        const val KEY_DOWNLOAD_FILE_NAME = "app_update.download_file_name"
        const val KEY_DOWNLOAD_ID = "app_update.download_id"
        const val KEY_DOWNLOAD_URL = "app_update.download_url"

        val INSTALL_LOCK = Any()
        var INSTALL_IN_FLIGHT = false
    }
}
