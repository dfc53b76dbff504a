/*
 * Covers three plugins through Host: window protection for flash images, sharing an image to a
 * chosen app, and reading a video's duration and size. Host records the activities the app starts
 * and the calls native code sends to the Dart side, and the tests check those lists. The MP4 files
 * come from TestData.
 */
package com.seltevex.talv

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Flash image protection, targeted share and video info. */
@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val host = Host()

    /**
     * Kotlin's infix and binds tighter than !=, so this is true only when FLAG_SECURE is set on
     * the activity's window.
     */
    private fun secure() = host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun flashImageProtectionSecuresTheWindowAndReportsPauses() {
        val channel = "social_app/flash_image_protection"
        assertEquals(true, host.call(channel, "enable").value)
        assertTrue(secure())
        assertEquals(true, host.call(channel, "disable").value)
        assertTrue(!secure())
        // While protection is off, a pause and resume must send nothing to the Dart side.
        host.controller.pause().resume()
        assertTrue(host.dartCalls.isEmpty())

        host.call(channel, "enable")
        host.controller.pause()
        // Once protection is on, a pause sends exactly one call, onPause.
        assertEquals(listOf("onPause"), host.dartCalls.map { it.method })
    }

    @Test
    fun shareImageOpensTheTargetAppWithAFileProviderUri() {
        val image = File(host.app.cacheDir, "gallery_import/pic.png").apply {
            parentFile!!.mkdirs()
            writeBytes(byteArrayOf(1, 2, 3))
        }
        fun share(packageName: String?) = host.call(
            "social_app/targeted_share",
            "shareImage",
            mapOf("path" to image.path, "packageName" to packageName),
        )

        assertEquals(true, share("com.example.chat").value)
        val intent = host.startedActivities.single()
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/png", intent.type)
        assertEquals("com.example.chat", intent.`package`)
        @Suppress("DEPRECATION")
        val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.seltevex.talv.fileprovider", stream.authority)
        // Reading the shared URI back through the content resolver must give the file's bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), host.app.contentResolver.openInputStream(stream)!!.readBytes())

        assertEquals("invalid_arguments", share(null).code)
        // From here no activity resolves an unknown package, so the share answers false rather
        // than an error.
        shadowOf(host.app).checkActivities(true)
        assertEquals(false, share("com.example.absent").value)
        image.delete()
        assertEquals("file_not_found", share("com.example.chat").code)
    }

    @Test
    fun videoInfoReadsDurationAndSize() {
        val channel = "social_app/video_processor"
        val video = File(host.app.cacheDir, "clip.mp4").apply { writeBytes(TestData.mp4(durationMs = 1500, width = 640, height = 360)) }
        val info = host.call(channel, "getVideoInfo", mapOf("path" to video.path)).value
        // durationMs comes back as a Long while width and height are Ints; map equality depends on
        // these boxed types.
        assertEquals(mapOf<String, Any>("durationMs" to 1500L, "width" to 640, "height" to 360), info)

        // A file whose only track has the sound handler gives the same error code as a missing
        // file.
        val sound = File(host.app.cacheDir, "sound.mp4").apply { writeBytes(TestData.mp4(handler = "soun")) }
        assertEquals("video_info_failed", host.call(channel, "getVideoInfo", mapOf("path" to sound.path)).code)
        assertEquals("video_info_failed", host.call(channel, "getVideoInfo", mapOf("path" to "/nowhere.mp4")).code)
    }
}
