/*
 * Carries one network-provider location request for a single Flutter result and answers that
 * result at most once. `start` posts a timeout and registers this object for updates on the main
 * looper. Whichever comes first wins through the `finished` flag: a location fix, the timeout, the
 * provider being disabled, a registration failure, or `cancel`. The winner runs `cleanup`, which
 * removes the timeout and the listener and notifies the owner, then replies to the result;
 * `cancel` sends no reply.
 */
package com.seltevex.talv

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

internal class NetworkLocationRequest(
    private val locationManager: LocationManager,
    private val timeoutMs: Long,
    private val handler: Handler,
    private val result: MethodChannel.Result,
    private val onFinished: () -> Unit
) : LocationListener {
    /**
     * Only the caller that flips this from false to true may clean up and reply; later callbacks
     * return immediately.
     */
    private val finished = AtomicBoolean(false)
    private val timeout = Runnable {
        finishWithError("location_timeout", "Android network location request timed out")
    }

    fun start() {
        try {
            // The timeout is posted first; if registration throws, `finishWithError` removes it
            // again through `cleanup`.
            handler.postDelayed(timeout, timeoutMs)
            // A zero interval and zero distance ask for updates as often as they come; only the
            // first one is used.
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0L,
                0f,
                this,
                Looper.getMainLooper()
            )
        } catch (error: SecurityException) {
            finishWithError("permission_denied", error.message)
        } catch (error: IllegalArgumentException) {
            finishWithError("network_provider_unavailable", error.message)
        }
    }

    override fun onLocationChanged(location: Location) {
        if (!finished.compareAndSet(false, true)) {
            return
        }
        // Cleanup runs before replying, so the timeout and further location callbacks cannot try
        // to answer again.
        cleanup()
        result.success(
            mapOf(
                "longitude" to location.longitude,
                "latitude" to location.latitude
            )
        )
    }

    /**
     * A disabled notice from any other provider is ignored.
     */
    override fun onProviderDisabled(provider: String) {
        if (provider == LocationManager.NETWORK_PROVIDER) {
            finishWithError(
                "network_provider_unavailable",
                "Android network location provider was disabled"
            )
        }
    }

    /**
     * Cancelling stops updates and the timeout but leaves the Flutter result unanswered.
     */
    fun cancel() {
        if (!finished.compareAndSet(false, true)) {
            return
        }
        cleanup()
    }

    private fun finishWithError(code: String, message: String?) {
        if (!finished.compareAndSet(false, true)) {
            return
        }
        cleanup()
        result.error(code, message, null)
    }

    private fun cleanup() {
        handler.removeCallbacks(timeout)
        // Called even when registration failed, so removal must tolerate a listener that was never
        // added.
        locationManager.removeUpdates(this)
        onFinished()
    }
}
