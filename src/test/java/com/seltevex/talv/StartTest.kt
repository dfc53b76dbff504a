/*
 * Checks that each channel MainActivity registers answers a known method with success or an error,
 * answers an unknown method with notImplemented, and that an unregistered channel does the same.
 * After Host.close pauses, stops and destroys the activity, the channels of the plugins it kept
 * answer notImplemented, while app_update still answers.
 */
package com.seltevex.talv

import host.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    // A call on each channel that its handler answers at once, or soon, without notImplemented.
    private val calls = mapOf(
        "social_app/audio_transcoder" to "convertWavToMp4",
        "social_app/foreground_keep_alive" to "isRunning",
        "social_app/system_notification_settings" to "openNotificationSettings",
        "social_app/live_photo" to "detectAndroidMotionPhoto",
        "social_app/device_info" to "getMarketName",
        "social_app/network_location" to "getCurrentNetworkPosition",
        "social_app/app_update" to "getDownloadStatus",
        "social_app/flash_image_protection" to "disable",
        "social_app/targeted_share" to "shareImage",
        "social_app/video_processor" to "getVideoInfo",
    )

    @Test
    fun everyChannelAnswersUntilTheActivityIsDestroyed() {
        val host = Host()
        for ((channel, method) in calls) {
            // With an empty argument map, methods that need arguments must still reply, so an
            // error counts as an answer; only notImplemented or no reply fails.
            val reply = host.call(channel, method, emptyMap())
            assertTrue("$channel answers", reply.done && !reply.notImplemented)
            assertTrue(host.call(channel, "noSuchMethod").notImplemented)
        }
        // DartExecutor answers notImplemented for a channel that has no handler.
        assertTrue(host.call("social_app/nothing", "x").notImplemented)

        // close first waits for the replies still due, so no reply is left pending when the
        // activity is destroyed.
        host.close()
        // The plugins that MainActivity keeps are disposed with it.
        for (channel in listOf("social_app/live_photo", "social_app/network_location", "social_app/flash_image_protection")) {
            assertTrue(channel, host.call(channel, calls.getValue(channel), emptyMap()).notImplemented)
        }
        assertFalse(host.call("social_app/app_update", "getDownloadStatus").notImplemented)
    }
}
