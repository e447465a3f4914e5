/*
 * Robolectric tests of how the library binds the BELRIVIO app's services through TestHost and its
 * scripted app. JUnit builds a new test instance, and so a new host, for each test; tearDown
 * closes that host. The tests cover handler wiring on bindServiceToActivity and
 * ApplicationIntentConnection binding only while an activity is resumed. They also cover package
 * choice and failure, rebinding after a binding died, destroying the service while a bind is
 * pending, and the web service connection.
 */
package com.belrivio.intent_library

import android.app.Activity
import android.content.ComponentName
import android.content.ContextWrapper
import android.os.Looper
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.INTENT_PACKAGE_NAME
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.INTENT_SERVICE_CLASS_NAME
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.STANDARD_PACKAGE_NAME
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.WEBSERVICE_CLASS_NAME
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.milliseconds

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.close()

    /**
     * Implements both handler interfaces, so the test can see which role the library gives a
     * context passed to connect.
     */
    private class HandlingContext(host: TestHost) : ContextWrapper(host.application), BELRIVIODeviceEventHandler, BELRIVIOManagerEventHandler

    @Test
    fun bindServiceToActivityConnectsWithHandlersAndTheAppsDevicesAndSettings() {
        // Marked connected before binding so the first infos the manager receives list this
        // scanner.
        host.standIn.addScanner("AA:00:00:00:00:07", "SN-7", "777777").change("isConnected", true)
        host.standIn.settings = buildJsonObject { put("allowMultiDevice", true) }
        val recorder = Recorder()
        val context = HandlingContext(host)

        val connection = host.connect(context, deviceEventHandler = recorder)

        // The explicit recorder becomes the device handler, while the context becomes only the
        // manager handler.
        assertSame(recorder, host.service.deviceEventHandler)
        assertSame(context, host.service.managerEventHandler)
        assertEquals(listOf("AA:00:00:00:00:07"), connection.manager.devices.map { it.address })
        assertEquals(true, connection.manager.allowMultiDevice)
        connection.close()
        // After close, setting a handler on the connection no longer reaches the service.
        connection.deviceEventHandler = null
        assertSame(recorder, host.service.deviceEventHandler)

        // A binding that died was unbound then, so closing it afterwards does not unbind again.
        val died = host.connect()
        died.onBindingDied(null)
        // From here any unbind throws, so the close below would fail if it unbound again.
        shadowOf(host.application).setUnbindServiceShouldThrowIllegalArgument(true)
        died.close()
    }

    @Test
    fun applicationConnectionBindsWhileAnActivityIsResumed() {
        val recorder = Recorder()
        var readyManager: BELRIVIOManager? = null
        // A short delay makes the unbind after pausing happen within the wait below.
        ApplicationIntentConnection.disconnectDelay = 10.milliseconds
        ApplicationIntentConnection.startObserving(host.application)
        try {
            // Registered before any activity is resumed; it receives the manager once binding
            // completes.
            ApplicationIntentConnection.onReady { readyManager = it }
            // setup drives the activity through create, start and resume, and the resume is what
            // triggers the bind.
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            host.until { ApplicationIntentConnection.belrivioReady.value && readyManager != null }
            assertSame(host.manager, readyManager)
            ApplicationIntentConnection.eventHandler = recorder
            assertSame(recorder, host.service.deviceEventHandler)
            // A second startObserving without stopping first is rejected.
            assertThrows(IllegalStateException::class.java) { ApplicationIntentConnection.startObserving(host.application) }

            // After the delay, pausing clears readiness and the manager, and unbinds exactly one
            // intent connection.
            activity.pause()
            host.until { !ApplicationIntentConnection.belrivioReady.value }
            assertEquals(null, ApplicationIntentConnection.manager)
            assertTrue(shadowOf(host.application).unboundServiceConnections.single() is BELRIVIOIntentConnection)

            // Stopped while bound, it is no longer ready, so onReady waits for the next manager.
            activity.resume()
            host.until { ApplicationIntentConnection.belrivioReady.value }
            ApplicationIntentConnection.stopObserving(host.application)
            assertFalse(ApplicationIntentConnection.belrivioReady.value)
            readyManager = null
            ApplicationIntentConnection.onReady { readyManager = it }
            // Runs every posted main-thread task, so a late onReady callback would have run by
            // now.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(null, readyManager)
        } finally {
            // ApplicationIntentConnection is shared state, so the handler and observation are
            // reset for later tests. The normal path already stopped observing, hence runCatching.
            ApplicationIntentConnection.eventHandler = null
            runCatching { ApplicationIntentConnection.stopObserving(host.application) }
        }
    }

    @Test
    fun requestsReachThePreferredPackageOrFailWhenNoBelrivioAppBinds() {
        // With the intent service unbindable in both default packages, a request fails with the
        // bind error.
        listOf(STANDARD_PACKAGE_NAME, INTENT_PACKAGE_NAME).forEach {
            shadowOf(host.application).declareComponentUnbindable(ComponentName(it, INTENT_SERVICE_CLASS_NAME))
        }
        val error = assertThrows(IllegalStateException::class.java) { host.await(host.manager.cancelSearch()) }
        assertTrue(error.message!!, error.message!!.startsWith("Could not start BELRIVIO Intent service"))

        // As the assertion below shows, the preferred name "custom" resolves to the package
        // "com.belrivio.custom", which the scripted app answers.
        BELRIVIOService.preferredPackageName = "custom"
        host.await(host.manager.cancelSearch())
        // Extracts the action name from the request's JSON text, e.g. {"name":"CancelSearch"}
        // gives CancelSearch.
        assertEquals("CancelSearch", host.standIn.requests.last()["action"].toString().substringAfter("\"name\":\"").substringBefore('"'))
        assertEquals("com.belrivio.custom", host.service.serviceConnection?.connectedCandidate?.packageName)
    }

    @Test
    fun aConnectionWhoseBindingDiedIsReleasedAndTheNextRequestBindsAgain() {
        shadowOf(host.application).declareComponentUnbindable(ComponentName(INTENT_PACKAGE_NAME, INTENT_SERVICE_CLASS_NAME))
        val failing = host.manager.cancelSearch()
        // Waits until the request's service connection exists while the request is still
        // unanswered.
        val died = host.pending { host.service.serviceConnection }
        died.onBindingDied(null)
        // The dead binding fails the waiting request and is unbound.
        assertThrows(IllegalStateException::class.java) { host.await(failing) }
        assertTrue(died in shadowOf(host.application).unboundServiceConnections)

        host.await(host.manager.cancelSearch())
        // The next request creates a new connection object instead of reusing the dead one.
        assertNotSame(died, host.service.serviceConnection)
    }

    @Test
    fun destroyingTheServiceDoesNotWaitForABindInProgress() {
        // A separate service instance; the pending wait below shows the request's bind goes
        // through it.
        val service = Robolectric.setupService(BELRIVIOService::class.java)
        val request = host.manager.cancelSearch()
        host.pending { service.serviceConnection }
        // The bind's callback needs the main thread, which does not run until destroying returns.
        val destroying = thread(isDaemon = true) { service.onDestroy() }
        // The thread is a daemon and the join has a timeout, so a blocking onDestroy fails the
        // test instead of hanging it.
        destroying.join(5000)
        assertFalse(destroying.isAlive)

        // Destroying fails the unanswered request and clears the connection.
        assertThrows(IllegalStateException::class.java) { host.await(request) }
        assertEquals(null, service.serviceConnection)
    }

    @Test
    fun webServiceConnectionBindsTheAppsWebServiceOrFails() {
        var bound: BELRIVIOWebServiceConnection? = null
        // The connection is returned at once, and bound is set only when onSuccess runs.
        val connection = BELRIVIOWebServiceConnection.bindServiceToContext(host.application).onSuccess { bound = it }
        host.until { bound != null }
        assertSame(host.standIn.webServiceBinder, connection.binder)
        // With every package available, the standard package is bound first.
        assertEquals(STANDARD_PACKAGE_NAME, connection.connectedCandidate?.packageName)
        connection.close()

        listOf(STANDARD_PACKAGE_NAME, INTENT_PACKAGE_NAME).forEach {
            shadowOf(host.application).declareComponentUnbindable(ComponentName(it, WEBSERVICE_CLASS_NAME))
        }
        // With both packages unbindable the call throws right away, and the message lists the
        // tried packages in order.
        val error = assertThrows(IllegalStateException::class.java) { BELRIVIOWebServiceConnection.bindServiceToContext(host.application) }
        assertEquals("Could not bind BELRIVIO WebService. Tried packages: com.belrivio, com.belrivio.intent", error.message)
        // Binding the web service sends no request to the scripted app.
        assertFalse(host.standIn.requests.any())
    }
}
