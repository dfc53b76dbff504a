/*
 * Drives the channels that MainActivity handles itself through Host, which creates the activity
 * under Robolectric, delivers each call and pumps the main looper until the reply comes. The tests
 * cover the WAV to MP4 conversion and its error replies, starting and stopping the foreground
 * keep-alive service, and the intent that opens the app's notification settings, with its fallback
 * to the app details screen. JUnit builds a new instance for each test, so each test gets its own
 * Host and activity.
 */
package com.seltevex.talv

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The channels that MainActivity answers itself. */
@RunWith(RobolectricTestRunner::class)
class MainActivityChannelsTest {
    private val host = Host()
    private val dir = host.app.cacheDir

    /**
     * Host.call waits up to its timeout and returns the Reply, which holds either value or code
     * and message.
     */
    private fun convert(input: File, output: File) = host.call(
        "social_app/audio_transcoder",
        "convertWavToMp4",
        mapOf("inputPath" to input.path, "outputPath" to output.path),
    )

    @Test
    fun convertWavToMp4WritesThePcmThroughCodecAndMuxer() {
        // TestData.wav defaults to two channels, so these 3000 bytes of 16-bit samples are 750
        // frames of 4 bytes; multiplying by 7 keeps neighbouring bytes different.
        val pcm = ByteArray(3000) { (it * 7).toByte() }
        val input = File(dir, "in.wav").apply { writeBytes(TestData.wav(16, pcm)) }
        val output = File(dir, "out/voice.m4a")

        // On success the reply's value is the output path itself.
        assertEquals(output.path, convert(input, output).value)
        // Robolectric's codec passes the samples through and its muxer writes them as they come.
        assertArrayEquals(pcm, output.readBytes())
    }

    @Test
    fun convertWavToMp4RejectsWhatItCannotEncode() {
        val output = File(dir, "out.m4a")
        // Every case overwrites the same bad.wav, and code and message are joined so that each
        // case is checked by one comparison.
        fun failure(wav: ByteArray) = convert(File(dir, "bad.wav").apply { writeBytes(wav) }, output)
            .let { "${it.code} ${it.message}" }

        assertEquals("audio_transcode_failed Only 16-bit PCM WAV is supported", failure(TestData.wav(8, ByteArray(64))))
        // The file ends after the fmt chunk with eight zero bytes, so it has no data chunk.
        assertEquals("audio_transcode_failed Missing WAV data", failure(TestData.wav(16, null) + ByteArray(8)))
        // Byte 8 is the first letter of the WAVE tag, which becomes XAVE.
        assertEquals(
            "audio_transcode_failed Invalid WAV header",
            failure(TestData.wav(16, ByteArray(64)).also { it[8] = 'X'.code.toByte() }),
        )
        assertEquals("audio_transcode_failed Invalid WAV file", failure(ByteArray(20)))
        // A blank input path gives invalid_arguments; its message is not checked.
        assertEquals("invalid_arguments", host.call("social_app/audio_transcoder", "convertWavToMp4", mapOf("inputPath" to " ", "outputPath" to output.path)).code)
        // None of the rejected conversions above left an output file behind.
        assertFalse(output.exists())
        // With no samples the muxer cannot finalize the MP4, which must not pass as success.
        assertEquals("audio_transcode_failed Failed to stop the muxer", failure(TestData.wav(16, ByteArray(0))))
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundUntilStopped() {
        val channel = "social_app/foreground_keep_alive"
        assertEquals(false, host.call(channel, "isRunning").value)
        assertEquals(true, host.call(channel, "start").value)
        assertEquals(true, host.call(channel, "isRunning").value)
        // Host.pump builds the service from the intent the app started and keys it by class name.
        val service = host.services.getValue(ForegroundKeepAliveService::class.java.name).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        val notifications = host.app.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(notification.channelId).importance)
        // Starting again while it runs still answers true.
        assertEquals(true, host.call(channel, "start").value)

        // Stop answers false, both here and when no service runs.
        assertEquals(false, host.call(channel, "stop").value)
        assertEquals(false, host.call(channel, "isRunning").value)
        // Host.pump destroys the service and removes it once the app stops it.
        assertTrue(host.services.isEmpty())
        assertEquals(false, host.call(channel, "stop").value)
    }

    @Test
    fun notificationSettingsOpenTheAppsNotificationScreen() {
        assertEquals(true, host.call("social_app/system_notification_settings", "openNotificationSettings").value)
        val intent = host.startedActivities.single()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals("com.seltevex.talv", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(host.app.applicationInfo.uid, intent.getIntExtra("app_uid", -1))
    }

    @Test
    fun notificationSettingsFallBackToAppDetails() {
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.seltevex.talv", null))
        shadowOf(host.app.packageManager).addResolveInfoForIntent(
            details,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" } },
        )
        // With checkActivities on, Robolectric throws for an intent that no activity resolves, so
        // only the app details intent registered above can start.
        shadowOf(host.app).checkActivities(true)

        assertEquals(true, host.call("social_app/system_notification_settings", "openNotificationSettings").value)
        assertEquals(details.action, host.startedActivities.single().action)
        assertEquals(details.data, host.startedActivities.single().data)
    }
}
