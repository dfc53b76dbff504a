/*
 * Returns the device's market name, read from the ro.product.marketname system property, to
 * Flutter over a method channel. The lookup runs on a new thread because it may start a process,
 * and the answer is posted back to the main thread. readSystemProperty first tries
 * SystemProperties.get through reflection and then the getprop binary, and either path yields null
 * for a missing or blank value.
 */
package com.seltevex.talv

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit

class DeviceMarketNamePlugin(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
  private val channel = MethodChannel(messenger, CHANNEL_NAME)
  private val mainHandler = Handler(Looper.getMainLooper())

  fun register() {
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      GET_MARKET_NAME_METHOD ->
        Thread {
          val marketName = readSystemProperty(MARKET_NAME_PROPERTY)
          mainHandler.post { result.success(marketName) }
        }.start()

      else -> result.notImplemented()
    }
  }

  // Falls back to running getprop when reflection yields nothing.
  private fun readSystemProperty(name: String): String? {
    return readSystemPropertyByReflection(name) ?: readSystemPropertyByProcess(name)
  }

  private fun readSystemPropertyByReflection(name: String): String? {
    return try {
      val systemProperties = Class.forName("android.os.SystemProperties")
      val getMethod = systemProperties.getMethod("get", String::class.java)
      // A blank result is normalized to null so the getprop fallback is tried.
      val value = getMethod.invoke(null, name) as? String
      value.normalize()
    } catch (_: ReflectiveOperationException) {
      null
    } catch (_: SecurityException) {
      null
    }
  }

  private fun readSystemPropertyByProcess(name: String): String? {
    var process: Process? = null
    try {
      process = ProcessBuilder(GETPROP_PATH, name).redirectErrorStream(true).start()
      // Waits at most PROCESS_TIMEOUT_SECONDS; a getprop that has not exited by then is killed and
      // yields null.
      if (!process.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        return null
      }

      // Only the first output line is used, after trimming.
      return process.inputStream.bufferedReader().use { reader ->
        reader.readLine().normalize()
      }
    } catch (_: Exception) {
      return null
    } finally {
      // Runs on every path, including exceptions and the early timeout return, so no process is
      // left running.
      process?.destroy()
    }
  }

  /**
   * Trims the string and maps null, empty or whitespace-only input to null, e.g. "  Foo " becomes
   * "Foo" and "  " becomes null.
   */
  private fun String?.normalize(): String? {
    return this?.trim()?.takeIf { it.isNotEmpty() }
  }

  companion object {
    private const val CHANNEL_NAME = "social_app/device_info"
    private const val GET_MARKET_NAME_METHOD = "getMarketName"
    private const val MARKET_NAME_PROPERTY = "ro.product.marketname"
    private const val GETPROP_PATH = "/system/bin/getprop"
    private const val PROCESS_TIMEOUT_SECONDS = 1L
  }
}
