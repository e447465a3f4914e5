/*
 * Drives one connected BELRIVIODevice through its public calls and checks both sides: what the
 * library reports and what standIn's scanner recorded. Each instance builds its own TestHost,
 * connects with the Recorder as device event handler, then lets connectScanner add scanner SN-1 at
 * AA:00:00:00:00:01 with code 123456 and connect it. Plain setters are waited on through setting,
 * which polls until the device's state object is replaced. Calls that return a Task go through
 * host.await. tearDown closes the host so the shared manager carries no devices or settings into
 * the next test.
 */
package com.belrivio.intent_library

import com.belrivio.intent_library.models.general.AimMode
import com.belrivio.intent_library.models.general.RequestFailedException
import com.belrivio.intent_library.models.general.ScreenOrientation
import com.belrivio.intent_library.models.general.TriggerMode
import com.belrivio.intent_library.models.layouts.OneCellHeaderLayout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val host = TestHost()
    private val recorder = Recorder()
    /**
     * The let discards the connection but orders the steps, so the binding is ready before
     * connectScanner sends ConnectToConnectionCode; no scanner has code 123456 yet, so
     * connectScanner adds SN-1 first.
     */
    private val device = host.connect(deviceEventHandler = recorder).let { host.connectScanner() }
    /**
     * single() throws unless exactly one scanner exists, and connectScanner above added the only
     * one.
     */
    private val scanner = host.standIn.scanners.single()

    @After
    fun tearDown() = host.close()

    /** Makes a setting and waits until the scanner's answer has replaced the device's state. */
    private fun setting(change: () -> Unit) {
        // The wait compares identity with !==, so any reply that installs a new state object ends
        // it, even one with equal values; a change the scanner refuses installs none, and until
        // then fails with "Timed out waiting" after 10 seconds.
        val before = device.deviceState
        change()
        host.until { device.deviceState !== before }
    }

    /**
     * This is the JSON text of the value, so strings come back quoted ("\"OFF\"") and a key the
     * scanner lacks gives "null".
     */
    private fun scannerState(key: String) = scanner.state[key].toString()

    @Test
    fun settingsReachTheScannerAndItsAnswerBecomesTheState() {
        // Each change is awaited on its own so the snapshot setting takes belongs to that change's
        // reply, not to an earlier one still in flight.
        setting { device.prefersReconnect = false }
        setting { device.reconnectTimeout = 60 }
        setting { device.preferredAimMode = AimMode.OFF }
        setting { device.preferredTriggerMode = TriggerMode.MOTION_TRIGGER }
        setting { device.prefersShutdownOnCharge = true }
        // Enums reach the scanner as JSON strings, hence the quotes, while numbers and booleans
        // arrive bare; standIn copies each key of SetDeviceSettings into the scanner's state.
        assertEquals(listOf("false", "60", "\"OFF\"", "\"MOTION_TRIGGER\"", "true"),
            listOf("prefersReconnect", "reconnectTimeout", "preferredAimMode", "preferredTriggerMode", "prefersShutdownOnCharge").map(::scannerState))
        assertEquals(listOf(false, 60, AimMode.OFF, TriggerMode.MOTION_TRIGGER, true),
            listOf(device.prefersReconnect, device.reconnectTimeout, device.preferredAimMode, device.preferredTriggerMode, device.prefersShutdownOnCharge))

        // This setter is not waited on through setting, so the test polls the scanner's own state
        // text instead; kotlinx prints the object compactly as {"ean13":true}.
        device.decoderBoardSettings = buildJsonObject { put("ean13", true) }
        host.until { scannerState("decoderBoardSettings") == """{"ean13":true}""" }
        // Assigning null throws right away, so the check needs no waiting.
        assertThrows(IllegalStateException::class.java) { device.decoderBoardSettings = null }
    }

    @Test
    fun aSettingTheScannerRefusesKeepsTheLocalStateAndThrowsNothing() {
        // Collects exceptions that no one caught on any thread, so a throw from a callback on a
        // worker thread fails the test instead of passing unseen.
        val uncaught = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught += e } }
        try {
            val before = device.deviceState
            // standIn refuses SetDeviceSettings whenever reconnectTimeout reads below 0, so -5 is
            // answered with success false.
            device.reconnectTimeout = -5
            // Three requests are GetInitialConnectionManagerInfos from connect,
            // ConnectToConnectionCode from connectScanner and this SetDeviceSettings; the count
            // tells that the refused request was sent.
            host.until { host.standIn.requests.size == 3 }
            Thread.sleep(100) // the refusal reaches the Task's callbacks on a worker thread
            // until with a condition that already holds idles the main looper once, running
            // whatever the failure callbacks posted there.
            host.until { true }
            // The refusal leaves the very same state object in place, not an equal copy.
            assertSame(before, device.deviceState)
            // The getter still gives -5 after the refusal: the value set locally is not rolled
            // back.
            assertEquals(-5, device.reconnectTimeout)
            // 30 is the reconnectTimeout every standIn scanner starts with, untouched because a
            // refused request applies no key.
            assertEquals("30", scannerState("reconnectTimeout"))
            assertEquals(emptyList<Throwable>(), synchronized(uncaught) { uncaught.toList() })
        } finally {
            // Restored in finally so later tests run under the handler that was there before.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun deviceInfoConnectionChecksAndDisconnecting() {
        // standIn answers with the scanner's state plus battery copied from batteryLevel (100),
        // hardwareVersion HW-1 and firmwareVersion from componentVersions, which defaults to 1.
        val info = host.await(device.getDeviceInfo())
        assertEquals(listOf("SN-1", 100, "HW-1", "1"), listOf(info.serialNumber, info.battery, info.hardwareVersion, info.firmwareVersion))
        // Only completion is checked: the task fails if standIn finds no connected scanner at the
        // address.
        host.await(device.isConnected())

        host.await(device.disconnect())
        // standIn clears isConnected and sends didDisconnect with this reason; Recorder joins the
        // event name and its arguments with spaces.
        host.until { recorder.events.last() == "didDisconnect Disconnected by the app" }
        assertEquals(false, device.deviceState.isConnected)
        // With the scanner no longer connected standIn answers failure, which the Task surfaces as
        // RequestFailedException.
        assertThrows(RequestFailedException::class.java) { host.await(device.getDeviceInfo()) }

        // The code 123456 already belongs to SN-1, so connectScanner reconnects the same scanner
        // the field refers to instead of adding another.
        host.connectScanner()
        // The scanner starts searching to reconnect because prefersReconnect is still true here,
        // its initial value.
        scanner.loseConnection()
        host.until { device.isSearchingToReconnect == true }
        // standIn admits StopReconnecting for a scanner that is not connected, the only action it
        // does, and clears isSearchingToReconnect.
        host.await(device.stopReconnecting())
        assertEquals("false", scannerState("isSearchingToReconnect"))
    }

    @Test
    fun layoutsAreSetForAWhileAndUpdated() {
        // A raw XML layout replaces the scanner's layout, empties its layoutData and leaves its
        // timeout null.
        host.await(device.setLayout("<BelrivioLayout name=\"raw\"/>"))
        assertEquals("<BelrivioLayout name=\"raw\"/>", scanner.layout)

        val layout = OneCellHeaderLayout("Scan", "a barcode")
        // The layout object travels as its XML, its parameters and the 3000 timeout, the three
        // values checked below.
        host.await(device.setLayoutFor(layout, 3000))
        assertEquals(listOf(layout.layout, mapOf("header" to "Scan", "text" to "a barcode"), 3000),
            listOf(scanner.layout, scanner.layoutData, scanner.layoutTimeout))

        // standIn adds the new keys into the existing layoutData, so header stays Scan and only
        // text changes.
        host.await(device.updateLayout(mapOf("text" to "4006381333931")))
        assertEquals(mapOf("header" to "Scan", "text" to "4006381333931"), scanner.layoutData)
    }

    @Test
    fun ledColoursFromComponentsAndHexAndInvalidHexSendsNothing() {
        // The components go out unchanged as red, green and blue.
        host.await(device.setLEDColor(1, 2, 3))
        assertEquals(listOf(1, 2, 3), scanner.ledColor)
        // Worked cases: 0xFF8000 splits into FF, 80, 00, giving 255, 128, 0; #F80 has one digit a
        // channel, each doubled to FF, 88, 00, giving 255, 136, 0; FFF without a prefix gives 255,
        // 255, 255.
        mapOf("0xFF8000" to listOf(255, 128, 0), "#F80" to listOf(255, 136, 0), "FFF" to listOf(255, 255, 255)).forEach { (hex, rgb) ->
            host.await(device.setLEDColorHex(hex))
            // The hex string is the assertion message, so a failing case names itself.
            assertEquals(hex, rgb, scanner.ledColor)
        }
        // Counted before the invalid inputs so the check below can show they sent nothing.
        val sent = host.standIn.requests.size
        // 12345 has five digits, neither three nor six, and GGGGGG has six characters that are not
        // hex; each throws before any request is made.
        listOf("12345", "GGGGGG").forEach { hex ->
            assertThrows(hex, IllegalArgumentException::class.java) { host.await(device.setLEDColorHex(hex)) }
        }
        assertEquals(sent, host.standIn.requests.size)
    }

    @Test
    fun feedbackArrivesWithItsValues() {
        // The four numbers map in order to repeat, duration, pulseDuration and intensity, as the
        // first expected string shows.
        host.await(device.triggerBeeperBurst(2, 500, 100, 80))
        host.await(device.triggerLEDBurst(3, 600, 200, 255, 0, 0))
        host.await(device.triggerVibratorBurst(1, 300, 150, 60))
        host.await(device.triggerSOS())
        host.await(device.triggerImager(1000))
        // standIn keeps each action's name and data as sent, and comparing text also fixes the key
        // order the library writes; TriggerSOS carries an empty data object.
        assertEquals(listOf(
            """{"name":"TriggerBeeperBurst","data":{"repeat":2,"duration":500,"pulseDuration":100,"intensity":80}}""",
            """{"name":"TriggerLEDBurst","data":{"repeat":3,"duration":600,"pulseDuration":200,"red":255,"green":0,"blue":0}}""",
            """{"name":"TriggerVibratorBurst","data":{"repeat":1,"duration":300,"pulseDuration":150,"intensity":60}}""",
            """{"name":"TriggerSOS","data":{}}""",
            """{"name":"TriggerImager","data":{"duration":1000}}"""), scanner.feedback.map { it.toString() })
    }

    @Test
    fun softwareUpdatesAreValidatedAndPerformedWithProgress() {
        // standIn reads the file as component=version lines and compares each version with the
        // installed one, which defaults to 1.
        val file = File.createTempFile("update", ".bin").apply { writeText("firmware=2\nbootloader=1\n"); deleteOnExit() }
        val info = host.await(device.validateSoftwareUpdate(file.path, "token"))
        // firmware 2 is above the installed 1, so it is newer; bootloader 1 equals 1, so it is
        // neither newer nor a downgrade.
        assertEquals(listOf("firmware" to true, "bootloader" to false), info.updateComponents!!.map { it.name to it.isNewerVersion })
        // standIn supports the update whenever the security token is not blank, and token is not.
        assertEquals(true, info.isSupported)
        // No file exists at that path, so standIn answers failure and the Task throws
        // RequestFailedException.
        assertThrows(RequestFailedException::class.java) { host.await(device.validateSoftwareUpdate(file.path + ".missing", "token")) }

        // take(1) selects firmware alone; with one component progress is (0 + 1) * 100 / 1 = 100,
        // sent as a single event.
        host.await(device.performSoftwareUpdate(file.path, "token", info.updateComponents!!.take(1)))
        host.until { recorder.events.last() == "softwareUpdateProgress 100" }
        // bootloader was not selected, so it never enters componentVersions.
        assertEquals(mapOf("firmware" to 2), scanner.componentVersions)
        // Device info now reads the firmware version from componentVersions, giving 2 where it
        // gave 1 before.
        assertEquals("2", host.await(device.getDeviceInfo()).firmwareVersion)
    }

    @Test
    fun screenRotationArrivesWithMirror() {
        host.await(device.setScreenRotation(ScreenOrientation.ROTATION_90_MIRRORED))
        // JsonObject equality compares entries, not key order, unlike the string comparison in
        // feedbackArrivesWithItsValues.
        assertEquals(buildJsonObject {
            put("rotation", 90)
            put("mirror", true)
            put("syncTouch", JsonPrimitive(true))
        }, scanner.screenOrientation)
    }
}
