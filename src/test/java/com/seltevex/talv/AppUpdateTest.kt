package com.seltevex.talv

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The calls on social_app/app_update. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val host = Host()
    private val url = "https://updates.example.test/talv.apk"
    private val apk = File(host.app.cacheDir, "talv.apk").apply { writeBytes(ByteArray(100) { it.toByte() }) }

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        host.call("social_app/app_update", method, arguments)

    private fun start(url: String = this.url, fileName: String = "talv.apk") =
        call("startDownload", mapOf("url" to url, "fileName" to fileName))

    private fun status() = call("getDownloadStatus").value as Map<*, *>

    private fun installers() = host.startedActivities.filter { it.action == Intent.ACTION_VIEW }

    @Test
    fun startDownloadEnqueuesHttpsAndReusesACompletedDownload() {
        val id = start().value as Long
        assertEquals("invalid_url", start(url = "http://updates.example.test/talv.apk").code)
        assertEquals("invalid_arguments", start(fileName = " ").code)
        host.command(":download ${apk.path}")
        assertEquals(id, start().value)
        assertTrue(start(fileName = "other.apk").value != id)
    }

    @Test
    fun downloadStatusFollowsTheDownload() {
        assertEquals("none", status()["status"])
        start()
        assertEquals("downloading", status()["status"])
        host.command(":download failed")
        assertEquals("failed", status()["status"])
        assertEquals("系统下载失败（0）", status()["reason"])
        start()
        host.command(":download ${apk.path}")
        assertEquals(mapOf("status" to "complete", "progress" to 1.0), status())
    }

    @Test
    fun finishedDownloadOpensTheInstallerOnce() {
        val id = start().value as Long
        host.command(":download ${apk.path}")
        val installer = installers().single()
        assertEquals(AppUpdateDownloadPlugin.APK_MIME_TYPE, installer.type)
        assertEquals("content://downloads/all_downloads/$id", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The same broadcast again, and one for another id, open nothing.
        for (other in listOf(id, id + 7)) {
            host.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, other))
            host.pump()
        }
        assertEquals(1, installers().size)
    }

    @Test
    fun installDownloadedOpensTheInstallerOnDemand() {
        assertEquals(false, call("installDownloaded").value)
        start()
        assertEquals(false, call("installDownloaded").value)
        host.command(":download ${apk.path}")
        assertEquals(true, call("installDownloaded").value)
        assertEquals(2, installers().size)
    }

    @Test
    fun cancelDownloadForgetsIt() {
        start()
        assertEquals(true, call("cancelDownload").value)
        assertEquals("none", status()["status"])
        assertEquals(false, call("installDownloaded").value)
    }

    @Test
    fun installPermissionIsAskedOnTheUnknownSourcesScreen() {
        assertEquals(false, call("canInstallPackages").value)
        host.command(":grant ${Manifest.permission.REQUEST_INSTALL_PACKAGES}")
        assertEquals(true, call("canInstallPackages").value)
        assertEquals(true, call("openInstallPermissionSettings").value)
        val screen = host.startedActivities.single()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.action)
        assertEquals("package:com.seltevex.talv", screen.data.toString())
    }
}
