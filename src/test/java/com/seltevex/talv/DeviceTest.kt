package com.seltevex.talv

import android.Manifest
import android.location.LocationManager
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device's market name and its network location. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val host = Host()
    private val channel = "social_app/network_location"

    private fun position(timeoutMs: Any?) =
        host.send(channel, "getCurrentNetworkPosition", mapOf("timeoutMs" to timeoutMs))

    @Test
    fun marketNameComesFromTheSystemProperty() {
        assertNull(host.call("social_app/device_info", "getMarketName").value)
        host.command(":prop ro.product.marketname HONOR Magic6")
        assertEquals("HONOR Magic6", host.call("social_app/device_info", "getMarketName").value)
    }

    @Test
    fun networkPositionAnswersTheNextFix() {
        assertEquals("permission_denied", position(5000).code)
        host.command(":grant ${Manifest.permission.ACCESS_COARSE_LOCATION}")
        val reply = position(5000)
        assertFalse(reply.done)
        host.command(":location 31.2304 121.4737")
        assertEquals(mapOf("longitude" to 121.4737, "latitude" to 31.2304), host.await(reply).value)
    }

    @Test
    fun networkPositionFailsWithoutArgumentsProviderOrFix() {
        host.command(":grant ${Manifest.permission.ACCESS_FINE_LOCATION}")
        assertEquals("invalid_arguments", position(null).code)
        assertEquals("invalid_arguments", position(0).code)
        assertEquals("location_timeout", host.await(position(300)).code)

        val locationManager = host.app.getSystemService(LocationManager::class.java)!!
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals("network_provider_unavailable", position(5000).code)
    }

    @Test
    fun destroyingTheActivityCancelsAWaitingRequest() {
        host.command(":grant ${Manifest.permission.ACCESS_COARSE_LOCATION}")
        val reply = position(300)
        host.close(timeoutMs = 0)
        val locationManager = host.app.getSystemService(LocationManager::class.java)!!
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())
        Thread.sleep(400)
        host.pump()
        assertFalse(reply.done)
    }
}
