package com.belrivio.intent_library

import android.app.Activity
import android.content.ComponentName
import android.content.ContextWrapper
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.INTENT_PACKAGE_NAME
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.INTENT_SERVICE_CLASS_NAME
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.STANDARD_PACKAGE_NAME
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.WEBSERVICE_CLASS_NAME
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.time.Duration.Companion.milliseconds

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.close()

    private class HandlingContext(host: TestHost) : ContextWrapper(host.application), BELRIVIODeviceEventHandler, BELRIVIOManagerEventHandler

    @Test
    fun bindServiceToActivityConnectsWithHandlersAndTheAppsDevicesAndSettings() {
        host.standIn.addScanner("AA:00:00:00:00:07", "SN-7", "777777").change("isConnected", true)
        host.standIn.settings = buildJsonObject { put("allowMultiDevice", true) }
        val recorder = Recorder()
        val context = HandlingContext(host)

        val connection = host.connect(context, deviceEventHandler = recorder)

        assertSame(recorder, host.service.deviceEventHandler)
        assertSame(context, host.service.managerEventHandler)
        assertEquals(listOf("AA:00:00:00:00:07"), connection.manager.devices.map { it.address })
        assertEquals(true, connection.manager.allowMultiDevice)
        connection.close()
        connection.deviceEventHandler = null
        assertSame(recorder, host.service.deviceEventHandler)
    }

    @Test
    fun applicationConnectionBindsWhileAnActivityIsResumed() {
        val recorder = Recorder()
        var readyManager: BELRIVIOManager? = null
        ApplicationIntentConnection.disconnectDelay = 10.milliseconds
        ApplicationIntentConnection.startObserving(host.application)
        try {
            ApplicationIntentConnection.onReady { readyManager = it }
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            host.until { ApplicationIntentConnection.belrivioReady.value && readyManager != null }
            assertSame(host.manager, readyManager)
            ApplicationIntentConnection.eventHandler = recorder
            assertSame(recorder, host.service.deviceEventHandler)
            assertThrows(IllegalStateException::class.java) { ApplicationIntentConnection.startObserving(host.application) }

            activity.pause()
            host.until { !ApplicationIntentConnection.belrivioReady.value }
            assertEquals(null, ApplicationIntentConnection.manager)
            assertTrue(shadowOf(host.application).unboundServiceConnections.single() is BELRIVIOIntentConnection)
        } finally {
            ApplicationIntentConnection.eventHandler = null
            ApplicationIntentConnection.stopObserving(host.application)
        }
    }

    @Test
    fun requestsReachThePreferredPackageOrFailWhenNoBelrivioAppBinds() {
        listOf(STANDARD_PACKAGE_NAME, INTENT_PACKAGE_NAME).forEach {
            shadowOf(host.application).declareComponentUnbindable(ComponentName(it, INTENT_SERVICE_CLASS_NAME))
        }
        val error = assertThrows(IllegalStateException::class.java) { host.await(host.manager.cancelSearch()) }
        assertTrue(error.message!!, error.message!!.startsWith("Could not start BELRIVIO Intent service"))

        BELRIVIOService.preferredPackageName = "custom"
        host.await(host.manager.cancelSearch())
        assertEquals("CancelSearch", host.standIn.requests.last()["action"].toString().substringAfter("\"name\":\"").substringBefore('"'))
        assertEquals("com.belrivio.custom", host.service.serviceConnection?.connectedCandidate?.packageName)
    }

    @Test
    fun webServiceConnectionBindsTheAppsWebServiceOrFails() {
        var bound: BELRIVIOWebServiceConnection? = null
        val connection = BELRIVIOWebServiceConnection.bindServiceToContext(host.application).onSuccess { bound = it }
        host.until { bound != null }
        assertSame(host.standIn.webServiceBinder, connection.binder)
        assertEquals(STANDARD_PACKAGE_NAME, connection.connectedCandidate?.packageName)
        connection.close()

        listOf(STANDARD_PACKAGE_NAME, INTENT_PACKAGE_NAME).forEach {
            shadowOf(host.application).declareComponentUnbindable(ComponentName(it, WEBSERVICE_CLASS_NAME))
        }
        val error = assertThrows(IllegalStateException::class.java) { BELRIVIOWebServiceConnection.bindServiceToContext(host.application) }
        assertEquals("Could not bind BELRIVIO WebService. Tried packages: com.belrivio, com.belrivio.intent", error.message)
        assertFalse(host.standIn.requests.any())
    }
}
