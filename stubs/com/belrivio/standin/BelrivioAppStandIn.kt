// A stand-in for the BELRIVIO app and its scanners, for the tests and the example: it is not the
// real app. It hears the library's requests and answers them, and its scanners send events, as the
// broadcasts that README describes. It is compiled with the tests only, never into the library.
package com.belrivio.standin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.File

/**
 * Plays the BELRIVIO app on [context]: scanners and light tags that its caller puts in range, the
 * manager settings, the bluetooth compatibility mode, the background screen and the light tags'
 * wishes. What reached it stays readable.
 */
class BelrivioAppStandIn(private val context: Context) {
    companion object {
        const val RECEIVE = "com.belrivio.intent.RECEIVE"
        const val SEND = "com.belrivio.intent.SEND"
    }

    /** A scanner in range; [state] is shaped like the library's DeviceState. */
    inner class Scanner(address: String, serialNumber: String, val connectionCode: String) {
        var state: JsonObject = buildJsonObject {
            put("address", address)
            put("serialNumber", serialNumber)
            put("connectionCode", connectionCode)
            put("isConnected", false)
            put("batteryLevel", 100)
            put("isCharging", false)
            put("isSearchingToReconnect", false)
            put("prefersReconnect", true)
            put("reconnectTimeout", 30)
        }
            private set
        val address get() = state.getValue("address").jsonPrimitive.content
        val isConnected get() = state["isConnected"]?.jsonPrimitive?.content == "true"

        var layout: String? = null
            private set
        val layoutData = mutableMapOf<String, String>()
        var layoutTimeout: Int? = null
            private set
        var ledColor: List<Int>? = null
            private set
        /** The bursts, SOS and imager actions it ran, each {name, data}. */
        val feedback = mutableListOf<JsonObject>()
        var screenOrientation: JsonObject? = null
            internal set
        /** Installed software components and their versions. */
        val componentVersions = mutableMapOf<String, Int>()

        fun scan(barcode: String, symbology: String? = null) = event("didScanBarcode") {
            putJsonObject("barcode") {
                put("barcode", barcode)
                symbology?.let { put("symbology", it) }
            }
        }
        fun clickButton(button: String) = event("didClickButton") { put("button", button) }
        fun startCharging() = change("isCharging", true).event("didStartCharging")
        fun stopCharging() = change("isCharging", false).event("didStopCharging")
        fun batteryLevel(level: Int) = change("batteryLevel", level).event("batteryLevelChanged") { put("newBatteryLevel", level) }
        fun touch(x: Double, y: Double) = event("didTouch") {
            put("x", x)
            put("y", y)
        }
        fun trigger() = event("didTrigger")
        fun doubleTrigger() = event("didDoubleTrigger")
        fun tripleTrigger() = event("didTripleTrigger")
        fun loseConnection() = change("isConnected", false)
            .change("isSearchingToReconnect", state["prefersReconnect"]?.jsonPrimitive?.content == "true")
            .event("didDisconnect") { put("reason", "Connection lost") }

        internal fun change(key: String, value: Any?): Scanner {
            state = JsonObject(state + (key to json(value)))
            return this
        }

        internal fun event(name: String, data: JsonObjectBuilder.() -> Unit = {}) = send {
            put("type", "DEVICE_EVENT")
            put("event", name)
            put("device", state)
            putJsonObject("data", data)
        }

        internal fun showLayout(data: JsonObject, timeout: Int?) {
            layout = data.string("layout")
            layoutData.clear()
            layoutData += data.strings("layoutData")
            layoutTimeout = timeout
        }

        internal fun setLED(data: JsonObject): String? {
            val rgb = listOf("red", "green", "blue").map { data.getValue(it).jsonPrimitive.int }
            if (rgb.any { it !in 0..255 }) return "LED colour $rgb is outside 0..255"
            ledColor = rgb
            return null
        }
    }

    /** A light tag in range. */
    class LightTag(val macAddress: String, val serialNumber: String)

    private class Answer(val success: Boolean, val data: JsonObject? = null, val message: String? = null, val then: () -> Unit = {})

    val scanners = mutableListOf<Scanner>()
    val lightTags = mutableListOf<LightTag>()
    var settings: JsonObject? = null
    var canChangeCompatibilityMode = true
    var bluetoothCompatibilityModeActive = false
        private set
    var backgroundScreen: JsonObject? = null
        private set
    /** The last desired light tags with their config, under the key their action sent them. */
    var desiredLightTags: JsonObject? = null
        private set
    /** Light tags' mac addresses and the locations they are attached to. */
    val attachedLightTags = mutableMapOf<String, String>()
    /** Every request that reached the app, as the library sent it. */
    val requests = mutableListOf<JsonObject>()
    private var connectionCodes = 0

    /** What the BELRIVIO app's intent service and web service give to a client that binds them. */
    val intentServiceBinder: IBinder = Binder()
    val webServiceBinder: IBinder = Binder()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onRequest(Json.parseToJsonElement(intent!!.getStringExtra("data")!!).jsonObject)
        }
    }

    init {
        context.registerReceiver(receiver, IntentFilter(RECEIVE), Context.RECEIVER_EXPORTED)
    }

    fun close() = context.unregisterReceiver(receiver)

    fun addScanner(address: String, serialNumber: String, connectionCode: String) =
        Scanner(address, serialNumber, connectionCode).also { scanners += it }

    fun addLightTag(macAddress: String, serialNumber: String) = LightTag(macAddress, serialNumber).also { lightTags += it }

    private fun onRequest(request: JsonObject) {
        requests += request
        val action = request.getValue("action").jsonObject
        val name = action.getValue("name").jsonPrimitive.content
        val data = action["data"]?.jsonObject ?: JsonObject(emptyMap())
        val answer = if (request["type"]?.jsonPrimitive?.content == "DEVICE_REQUEST") {
            val address = request["device"]?.jsonPrimitive?.content
            val scanner = scanners.firstOrNull { it.address == address && (it.isConnected || name == "StopReconnecting") }
            if (scanner == null) fail("No connected device with address $address") else deviceRequest(scanner, name, data)
        } else {
            generalRequest(name, data)
        }
        send {
            put("type", "RESPONSE")
            put("id", request.getValue("id"))
            putJsonObject("response") {
                put("name", name)
                put("success", answer.success)
                answer.data?.let { put("data", it) }
                answer.message?.let { put("message", it) }
            }
        }
        answer.then()
    }

    private fun generalRequest(name: String, data: JsonObject): Answer = when (name) {
        "GetInitialConnectionManagerInfos" -> ok(buildJsonObject {
            put("allDevices", buildJsonArray { scanners.filter { it.isConnected }.forEach { add(it.state) } })
            settings?.let { put("settings", it) }
        })
        "SetConnectionManagerSettings" -> ok().also { settings = data }
        "SearchForBelrivioDevices" -> ok {
            scanners.filter { !it.isConnected }.forEach { managerEvent("deviceFound", it.address, it.state["serialNumber"]) }
        }
        "CancelSearch", "DisplayConnectActivity", "CancelConnect", "CancelAllConnect", "StopSearchForLightTags" -> ok()
        "ConnectToAddress" -> connect(scanners.firstOrNull { it.address == data.string("address") })
        "ConnectToConnectionCode" -> connect(scanners.firstOrNull { it.connectionCode == data.string("connectionCode") })
        "GetConnectionCode" -> ok(buildJsonObject { put("connectionCode", "%06d".format(++connectionCodes)) })
        "BluetoothCompatibility" -> data["bluetoothCompatibilityModeActive"]?.let {
            if (!canChangeCompatibilityMode) return fail("The bluetooth compatibility mode cannot be changed")
            bluetoothCompatibilityModeActive = it.jsonPrimitive.content == "true"
            ok()
        } ?: ok(buildJsonObject {
            put("canChange", canChangeCompatibilityMode)
            put("bluetoothCompatibilityModeActive", bluetoothCompatibilityModeActive)
        })
        "SetAppInBackgroundScreen" -> ok().also { backgroundScreen = data }
        "SetDesiredLightTags", "SetDesiredLightTagsWithMacAddress" -> ok().also { desiredLightTags = data }
        "AttachLightTag" -> ok().also { attachedLightTags[data.string("deviceAddress")] = data.string("location") }
        "DetachLightTag" -> attachedLightTags.remove(data.string("deviceAddress"))?.let { ok() }
            ?: fail("Light tag ${data.string("deviceAddress")} is not attached")
        "SearchForLightTags" -> ok {
            lightTags.forEach { managerEvent("lightTagFound", it.macAddress, JsonPrimitive(it.serialNumber), "macAddress") }
        }
        else -> fail("Unknown action $name")
    }

    private fun deviceRequest(scanner: Scanner, name: String, data: JsonObject): Answer = when (name) {
        "GetDeviceInfo" -> ok(JsonObject(scanner.state + buildJsonObject {
            put("battery", scanner.state["batteryLevel"] ?: JsonPrimitive(null as Int?))
            put("hardwareVersion", "HW-1")
            put("firmwareVersion", (scanner.componentVersions["firmware"] ?: 1).toString())
            put("bootloaderVersion", (scanner.componentVersions["bootloader"] ?: 1).toString())
        }))
        "IsConnected" -> ok()
        "Disconnect" -> ok { scanner.change("isConnected", false).event("didDisconnect") { put("reason", "Disconnected by the app") } }
        "StopReconnecting" -> ok().also { scanner.change("isSearchingToReconnect", false) }
        "SetLayout" -> ok().also { scanner.showLayout(data, null) }
        "SetLayoutFor" -> ok().also { scanner.showLayout(data, data.getValue("timeout").jsonPrimitive.int) }
        "UpdateLayout" -> ok().also { scanner.layoutData += data.strings("layoutData") }
        "SetLEDColor" -> scanner.setLED(data)?.let { fail(it) } ?: ok()
        "TriggerBeeperBurst", "TriggerLEDBurst", "TriggerVibratorBurst", "TriggerSOS", "TriggerImager" -> ok().also {
            scanner.feedback += buildJsonObject {
                put("name", name)
                put("data", data)
            }
        }
        "SetDeviceSettings" -> if ((data["reconnectTimeout"]?.jsonPrimitive?.intOrNull ?: 0) < 0) {
            fail("reconnectTimeout must not be negative")
        } else {
            data.forEach { (key, value) -> scanner.change(key, value) }
            ok(scanner.state)
        }
        "SetDecoderBoardSettings" -> ok(scanner.change("decoderBoardSettings", data["decoderBoardSettings"]).state)
        "ValidateSoftwareUpdate" -> softwareUpdate(scanner, data)?.let { ok(it) } ?: fail("No software update at ${data.string("filePath")}")
        "PerformSoftwareUpdate" -> performSoftwareUpdate(scanner, data)
        "SetScreenOrientation" -> ok().also { scanner.screenOrientation = data }
        else -> fail("Unknown device action $name")
    }

    private fun connect(scanner: Scanner?): Answer {
        scanner ?: return fail("No device in range matches")
        scanner.change("isConnected", true).change("isSearchingToReconnect", false)
        return ok(scanner.state) { scanner.event("didConnectAndInit") }
    }

    /**
     * The update in the file at filePath, whose lines are "component=version", checked against the
     * scanner's installed versions; null when there is no such file. A blank token is not supported.
     */
    private fun softwareUpdate(scanner: Scanner, data: JsonObject): JsonObject? {
        val file = File(data.string("filePath")).takeIf { it.isFile } ?: return null
        val supported = data.string("securityToken").isNotBlank()
        val components = file.readLines().filter { it.isNotBlank() }.map { line ->
            val (component, versionText) = line.split("=").map { it.trim() }
            val version = versionText.toInt()
            val installed = scanner.componentVersions[component] ?: 1
            buildJsonObject {
                put("name", component)
                put("version", version)
                put("type", "component")
                put("isNewerVersion", version > installed)
                put("isDowngrade", version < installed)
                put("isSupported", supported)
            }
        }
        return buildJsonObject {
            put("name", file.nameWithoutExtension)
            put("type", "package")
            put("isSupported", supported)
            if (!supported) put("errorReason", "Invalid security token")
            put("updateComponents", buildJsonArray { components.forEach { add(it) } })
        }
    }

    /** Installs the selected components, or all of the file's, sending progress as it goes. */
    private fun performSoftwareUpdate(scanner: Scanner, data: JsonObject): Answer {
        val update = softwareUpdate(scanner, data) ?: return fail("No software update at ${data.string("filePath")}")
        if (update["isSupported"]?.jsonPrimitive?.content != "true") return fail(update.string("errorReason"))
        val components = (data["selectedComponents"] ?: update.getValue("updateComponents")).jsonArray.map { it.jsonObject }
        components.forEachIndexed { index, component ->
            scanner.componentVersions[component.string("name")] = component.getValue("version").jsonPrimitive.int
            scanner.event("softwareUpdateProgress") { put("progressPercent", (index + 1) * 100 / components.size) }
        }
        return ok()
    }

    private fun managerEvent(event: String, id: String, serialNumber: JsonElement?, idKey: String = "address") = send {
        put("type", "MANAGER_EVENT")
        put("event", event)
        putJsonObject("data") {
            putJsonObject("event") {
                put(idKey, id)
                serialNumber?.let { put("serialNumber", it) }
            }
        }
    }

    private fun ok(data: JsonObject? = null, then: () -> Unit = {}) = Answer(true, data, then = then)
    private fun ok(then: () -> Unit) = ok(null, then)
    private fun fail(message: String) = Answer(false, message = message)

    private fun send(message: JsonObjectBuilder.() -> Unit) =
        context.sendBroadcast(Intent(SEND).putExtra("data", buildJsonObject(message).toString()))

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
    private fun JsonObject.strings(key: String) = getValue(key).jsonObject.mapValues { it.value.jsonPrimitive.content }
    private fun json(value: Any?): JsonElement = when (value) {
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        null -> JsonPrimitive(null as String?)
        else -> JsonPrimitive(value.toString())
    }
}
