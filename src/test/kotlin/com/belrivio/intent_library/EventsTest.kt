/*
 * Checks that events reach the handlers passed at connect and that malformed broadcasts reach
 * none. Each scanner method on standIn first changes the scanner's state where needed, then
 * broadcasts a DEVICE_EVENT carrying that whole state. Search results travel as MANAGER_EVENT
 * broadcasts to the manager handler. Because broadcasts run on the main looper, every test waits
 * on the Recorder's count before asserting.
 */
package com.belrivio.intent_library

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val host = TestHost()
    private val recorder = Recorder()

    @After
    fun tearDown() = host.close()

    @Test
    fun scannerEventsReachTheDeviceHandlerWithTheDeviceAndItsNewState() {
        host.connect(deviceEventHandler = recorder)
        val device = host.connectScanner()
        val scanner = host.standIn.scanners.single()

        // The events below are broadcast in this order, and the expected list keeps it.
        scanner.scan("4006381333931", "EAN13")
        scanner.clickButton("enter")
        scanner.startCharging()
        // Checked midway so the charging state from didStartCharging is seen on the device, not
        // only the final false.
        host.until { device.isCharging == true }
        scanner.stopCharging()
        scanner.batteryLevel(42)
        scanner.touch(10.5, 20.0)
        scanner.trigger()
        scanner.doubleTrigger()
        scanner.tripleTrigger()
        scanner.loseConnection()
        // Eleven events are didConnectAndInit from connecting plus the ten scanner calls above.
        host.until { recorder.events.size == 11 }

        assertEquals(listOf("didConnectAndInit", "didScanBarcode 4006381333931 EAN13", "didClickButton enter",
            "didStartCharging", "didStopCharging", "batteryLevelChanged 42", "didTouch 10.5 20.0", "didTrigger",
            "didDoubleTrigger", "didTripleTrigger", "didDisconnect Connection lost"), recorder.events)
        // Every event came with the same BELRIVIODevice object, not a new one per event.
        recorder.devices.forEach { assertSame(device, it) }
        assertEquals(42, device.batteryLevel)
        assertEquals(false, device.isCharging)
        // True because loseConnection sets isSearchingToReconnect from prefersReconnect, which
        // starts true.
        assertEquals(true, device.isSearchingToReconnect)
        assertEquals(emptyList<BELRIVIODevice>(), host.manager.connectedDevices)
    }

    @Test
    fun searchesReportFoundDevicesAndLightTagsToTheManagerHandler() {
        host.connect(managerEventHandler = recorder)
        host.connectScanner()
        // SN-2 stays unconnected, and a search on standIn reports only scanners that are not
        // connected, so SN-1 is not found.
        host.standIn.addScanner("AA:00:00:00:00:02", "SN-2", "222222")
        host.standIn.addLightTag("LT:00:01", "LT-1")

        host.await(host.manager.searchForBelrivioDevices())
        host.await(host.manager.searchForLightTags())
        host.until { recorder.events.size == 2 }

        // The light tag event names the tag by its mac address, the key standIn uses for it.
        assertEquals(listOf("deviceFound AA:00:00:00:00:02 SN-2", "lightTagFound LT:00:01 LT-1"), recorder.events)
    }

    @Test
    fun malformedBroadcastsAreHandedToTheExceptionHandlerAndDropped() {
        val handled = mutableListOf<String?>()
        // The handler form taking a tag and an exception; each call adds one line to handled.
        com.belrivio.intent_library.util.setCustomExceptionHandler { tag: String?, e: Exception -> handled += "$tag ${e::class.simpleName}" }
        host.connect(deviceEventHandler = recorder)
        // Three cases, mapped in order to the expected exceptions: text that is not JSON, a type
        // the receiver does not know, and a DEVICE_EVENT with no device.
        listOf("not json", """{"type":"NOISE"}""", """{"type":"DEVICE_EVENT","event":"didTrigger"}""").forEach {
            host.application.sendBroadcast(Intent(BELRIVIOService.BELRIVIO_SEND).putExtra("data", it))
        }
        host.until { handled.size == 3 }
        assertEquals(listOf("BELRIVIOIntentReceiver JsonDecodingException", "BELRIVIOIntentReceiver IllegalArgumentException",
            "BELRIVIOIntentReceiver NoSuchElementException"), handled)
        // Nothing reached the recorder; with no scanner connected there is no didConnectAndInit
        // either.
        assertTrue(recorder.events.isEmpty())
    }
}
