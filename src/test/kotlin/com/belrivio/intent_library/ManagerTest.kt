/*
 * Tests BELRIVIOManager calls by the requests they send and the answers standIn gives. Each test
 * connects through TestHost, calls the manager and then reads what standIn kept: the request list,
 * settings, light tags, background screen or compatibility mode. lastRequest gives the action
 * object of the newest request. The manager is one shared instance, so tearDown closes the host to
 * drop its devices and settings.
 */
package com.belrivio.intent_library

import com.belrivio.intent_library.models.general.LTBlinkingPattern
import com.belrivio.intent_library.models.general.LTColor
import com.belrivio.intent_library.models.general.LightTagIlluminationConfig
import com.belrivio.intent_library.models.general.RequestFailedException
import com.belrivio.intent_library.models.layouts.SuccessLayout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagerTest {
    private val host = TestHost()
    private val manager = host.manager
    private val recorder = Recorder()

    @After
    fun tearDown() = host.close()

    /**
     * Each request standIn recorded has an action, since it reads one itself before answering.
     */
    private fun lastRequest(): JsonObject = host.standIn.requests.last().getValue("action").jsonObject

    @Test
    fun settingsReachTheApp() {
        host.standIn.settings = JsonObject(emptyMap())
        // With settings present, connecting leads to two requests, one more than in
        // cancellingAndTheConnectScreenReachTheApp, where settings stay null.
        host.connect()
        // Each setting is sent without waiting, so the next one is made once the last has arrived.
        host.until { host.standIn.requests.size == 2 }
        manager.allowMultiDevice = true
        // standIn replaces its settings with each request's data, so the second text holding both
        // keys shows the manager sends all its settings each time.
        host.until { host.standIn.settings.toString() == """{"allowMultiDevice":true}""" }
        manager.interpretButtonAsMotionTrigger = false
        host.until { host.standIn.settings.toString() == """{"allowMultiDevice":true,"interpretButtonAsMotionTrigger":false}""" }
    }

    @Test
    fun connectsByAddressAndByCodeAndAnUnknownCodeFails() {
        host.connect()
        host.standIn.addScanner("AA:00:00:00:00:02", "SN-2", "222222")
        // Adds SN-1 at AA:00:00:00:00:01 with code 111111 and connects it by that code.
        val byCode = host.connectScanner("111111")
        val byAddress = host.await(manager.connectToAddress("AA:00:00:00:00:02", scanTimeout = 5))

        assertEquals("SN-1", byCode.serialNumber)
        assertEquals("SN-2", byAddress.serialNumber)
        assertEquals("""{"address":"AA:00:00:00:00:02","scanTimeout":5}""", lastRequest()["data"].toString())
        // Devices are listed in the order they connected.
        assertEquals(listOf(byCode, byAddress), manager.connectedDevices)
        assertSame(byAddress, manager.getDeviceWithAddress("AA:00:00:00:00:02"))
        // No scanner has code 999999, so standIn fails with "No device in range matches".
        val error = assertThrows(RequestFailedException::class.java) { host.await(manager.connectToConnectionCode("999999")) }
        assertEquals(false, error.response.success)
        // The exception's message is the one standIn put in its failed response.
        assertEquals("No device in range matches", error.message)
    }

    @Test
    fun cancellingAndTheConnectScreenReachTheApp() {
        host.connect()
        host.await(manager.searchForBelrivioDevices())
        host.await(manager.cancelSearch())
        // The code travels as addressOrCode, read below from index 3, since index 0 is the request
        // from connecting.
        host.await(manager.cancelConnect("123456"))
        host.await(manager.cancelAllConnect())
        host.await(manager.displayConnectActivity())
        host.await(manager.stopSearchForLightTags())
        assertEquals(listOf("GetInitialConnectionManagerInfos", "SearchForBelrivioDevices", "CancelSearch", "CancelConnect",
            "CancelAllConnect", "DisplayConnectActivity", "StopSearchForLightTags"),
            host.standIn.requests.map { it.getValue("action").jsonObject.getValue("name").jsonPrimitive.content })
        assertEquals("""{"addressOrCode":"123456"}""", host.standIn.requests[3].getValue("action").jsonObject["data"].toString())
    }

    @Test
    fun connectionCodesAreNewEachTime() {
        host.connect()
        // standIn counts up from 1 and pads to six digits, so the two calls give 000001 and
        // 000002.
        assertNotEquals(host.await(manager.getConnectionCode()).connectionCode, host.await(manager.getConnectionCode()).connectionCode)
    }

    @Test
    fun bluetoothCompatibilityModeChangesOnlyWhereTheAppAllowsIt() {
        host.connect()
        // A request without bluetoothCompatibilityModeActive in its data asks, and standIn answers
        // with canChange.
        assertEquals(true, host.await(manager.canChangeCompatibilityMode()))
        host.await(manager.changeBluetoothCompatibilityMode(true))
        assertEquals(true, host.standIn.bluetoothCompatibilityModeActive)

        host.standIn.canChangeCompatibilityMode = false
        assertEquals(false, host.await(manager.canChangeCompatibilityMode()))
        // With changes disallowed, standIn fails the request and the mode stays as it was.
        assertThrows(RequestFailedException::class.java) { host.await(manager.changeBluetoothCompatibilityMode(false)) }
        assertEquals(true, host.standIn.bluetoothCompatibilityModeActive)
    }

    @Test
    fun backgroundScreenFromXmlWithParametersAndFromALayout() {
        host.connect()
        host.await(manager.setAppInBackgroundScreen("<BelrivioLayout/>", mapOf("text" to "Away")))
        // The XML and its parameters arrive under layout and layoutData.
        assertEquals("""{"layout":"<BelrivioLayout/>","layoutData":{"text":"Away"}}""", host.standIn.backgroundScreen.toString())
        val layout = SuccessLayout("Done")
        host.await(manager.setAppInBackgroundScreen(layout))
        // A layout object is sent as its dataJson, unchanged.
        assertEquals(layout.dataJson, host.standIn.backgroundScreen)
    }

    @Test
    fun lightTagsAreWishedForAttachedAndDetached() {
        host.connect()
        host.await(manager.setDesiredLightTags(listOf("LT-1")))
        // Without a config the request carries GREEN, intensity 100 and STATIC.
        assertEquals("""{"lightTags":["LT-1"],"config":{"color":"GREEN","intensity":100,"pattern":"STATIC"}}""", host.standIn.desiredLightTags.toString())
        host.await(manager.setDesiredLightTags(listOf("LT-1", "LT-2"), LightTagIlluminationConfig(LTColor.RED, 50, LTBlinkingPattern.BLINKING)))
        assertEquals("""{"lightTags":["LT-1","LT-2"],"config":{"color":"RED","intensity":50,"pattern":"BLINKING"}}""", host.standIn.desiredLightTags.toString())
        // Addresses travel under macAddresses instead of lightTags; the colour given joins
        // intensity 100 and STATIC.
        host.await(manager.setDesiredLightTagsWithMacAddress(listOf("LT:00:01"), LTColor.BLUE))
        assertEquals("""{"macAddresses":["LT:00:01"],"config":{"color":"BLUE","intensity":100,"pattern":"STATIC"}}""", host.standIn.desiredLightTags.toString())

        host.await(manager.attachLightTag("LT:00:01", "cab1"))
        assertEquals(mapOf("LT:00:01" to "cab1"), host.standIn.attachedLightTags)
        host.await(manager.detachLightTag("LT:00:01"))
        assertTrue(host.standIn.attachedLightTags.isEmpty())
        // The tag is no longer attached, so standIn fails the second detach.
        assertThrows(RequestFailedException::class.java) { host.await(manager.detachLightTag("LT:00:01")) }
    }

    @Test
    fun devicesAreListedFoundAndRemoved() {
        host.connect()
        val device = host.connectScanner()
        assertEquals(listOf(device), manager.devices)
        // Removing the device object takes it off devices only; the lookup by address still finds
        // it.
        manager.removeDevice(device)
        assertEquals(emptyList<BELRIVIODevice>(), manager.devices)
        assertSame(device, manager.getDeviceWithAddress(device.address))
        // With removeFromGlobalDevices the address lookup returns null as well.
        manager.removeDevice(device.address, removeFromGlobalDevices = true)
        assertEquals(null, manager.getDeviceWithAddress(device.address))
    }

    @Test
    fun initialManagerInfosDropADeviceTheAppNoLongerReports() {
        host.connect(deviceEventHandler = recorder)
        val device = host.connectScanner()
        // SN-2 is marked connected without a connect request, so only the initial infos can report
        // it.
        host.standIn.addScanner("AA:00:00:00:00:02", "SN-2", "222222").change("isConnected", true)
        // SN-1 is marked not connected without any disconnect event being broadcast.
        host.standIn.scanners.first().change("isConnected", false)

        // standIn lists only connected scanners, so this answer holds SN-2 alone.
        host.await(manager.getInitialManagerInfos())

        assertEquals(listOf("AA:00:00:00:00:02"), manager.devices.map { it.address })
        // The manager reports the dropped device with reason Unknown to the device handler.
        assertEquals("didDisconnect Unknown", recorder.events.last())
        assertSame(device, recorder.devices.last())
        // Connected again, the same device is listed again.
        assertSame(device, host.connectScanner())
        // The reconnected device is appended after SN-2.
        assertEquals(listOf("AA:00:00:00:00:02", "AA:00:00:00:00:01"), manager.devices.map { it.address })
    }
}
