package com.seltevex.talv

import android.app.Activity
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Keeps a flash image out of screenshots, recordings and the recent-apps preview while the Dart
 * side shows it.
 */
class FlashImageProtectionPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    private var enabled = false

    fun register() {
        channel.setMethodCallHandler(this)
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        setProtection(false)
    }

    /**
     * Tells the Dart side that the app leaves the foreground, so the flash image can be closed.
     */
    fun onPause() {
        if (enabled) channel.invokeMethod(ON_PAUSE_METHOD, null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            ENABLE_METHOD -> {
                setProtection(true)
                result.success(true)
            }
            DISABLE_METHOD -> {
                setProtection(false)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun setProtection(enable: Boolean) {
        enabled = enable
        if (enable) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    companion object {
        private const val CHANNEL_NAME = "social_app/flash_image_protection"
        private const val ENABLE_METHOD = "enable"
        private const val DISABLE_METHOD = "disable"
        private const val ON_PAUSE_METHOD = "onPause"
    }
}
