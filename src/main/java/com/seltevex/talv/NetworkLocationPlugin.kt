/*
 * Serves a Flutter method channel whose one supported method returns a single position from
 * Android's network location provider. `register` attaches the handler, and `dispose` detaches it
 * and cancels every request still running. Each call is checked in turn (method name, location
 * permission, positive `timeoutMs`, enabled network provider), and the first failed check answers
 * with an error code. A call that passes all checks creates a `NetworkLocationRequest`, tracks it
 * in `activeRequests` and starts it; the request removes itself from the set through its finish
 * callback.
 */
package com.seltevex.talv

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NetworkLocationPlugin(
    context: Context,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {
    private val applicationContext = context.applicationContext
    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    /**
     * Main-looper handler passed to each request for scheduling its timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Requests that have started but not yet finished; `dispose` cancels them.
     */
    private val activeRequests = linkedSetOf<NetworkLocationRequest>()

    fun register() {
        channel.setMethodCallHandler(this)
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        // A copy is iterated because `cancel` runs the request's finish callback, which removes it
        // from `activeRequests` during the loop.
        activeRequests.toList().forEach(NetworkLocationRequest::cancel)
        activeRequests.clear()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != GET_CURRENT_NETWORK_POSITION_METHOD) {
            result.notImplemented()
            return
        }
        if (!hasLocationPermission()) {
            result.error(
                "permission_denied",
                "Location permission is not granted",
                null
            )
            return
        }
        // Any numeric type sent from Dart is accepted and converted to Long. A missing argument
        // becomes null and is reported below.
        val timeoutMs = call.argument<Number>("timeoutMs")?.toLong()
        if (timeoutMs == null || timeoutMs <= 0L) {
            result.error("invalid_arguments", "timeoutMs must be positive", null)
            return
        }

        val locationManager =
            applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager == null ||
            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            result.error(
                "network_provider_unavailable",
                "Android network location provider is unavailable",
                null
            )
            return
        }

        // `lateinit` lets the finish callback refer to the request it is being passed to. The
        // callback only runs from the request's cleanup, after this assignment.
        lateinit var request: NetworkLocationRequest
        request = NetworkLocationRequest(
            locationManager = locationManager,
            timeoutMs = timeoutMs,
            handler = mainHandler,
            result = result
        ) {
            activeRequests.remove(request)
        }
        // The request is added before `start` because `start` can finish synchronously on an
        // exception and remove it. Reversing the order would leave a finished request in the set.
        activeRequests.add(request)
        request.start()
    }

    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val CHANNEL_NAME = "social_app/network_location"
        private const val GET_CURRENT_NETWORK_POSITION_METHOD = "getCurrentNetworkPosition"
    }
}
