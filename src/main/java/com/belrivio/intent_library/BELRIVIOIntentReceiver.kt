/*
 * Parses the "data" string extra of each broadcast as a JSON object and dispatches on its "type".
 * A response completes the current service's pending request with the same id. A device event
 * first merges the device JSON into the manager's devices and then calls the device handler. A
 * manager event decodes its payload for the manager handler. A missing key, an unknown type or
 * event, or a failed decode throws inside onReceive and is logged there. When no service is
 * current, or it has no handler, the event is skipped, but device events still update the manager.
 */
package com.belrivio.intent_library

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.belrivio.intent_library.models.actions.ActionResponse
import com.belrivio.intent_library.models.general.Barcode
import com.belrivio.intent_library.models.general.DeviceSearchEvent
import com.belrivio.intent_library.models.general.LightTagFoundEvent
import com.belrivio.intent_library.util.handle
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Hears the BELRIVIO app: completes the service's requests with their responses and hands device
 * and manager events to the service's handlers. Malformed input is logged and dropped.
 */
class BELRIVIOIntentReceiver : BroadcastReceiver() {
    companion object {
        private val TAG = BELRIVIOIntentReceiver::class.simpleName
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // The payload arrives as a JSON string in the extra. A missing extra, or JSON that is
            // not an object, throws and ends in the catch below.
            val json = Json.parseToJsonElement(intent?.getStringExtra("data") ?: throw IllegalArgumentException("Intent without data: $intent")).jsonObject
            // A missing "data" becomes an empty object so events without data still dispatch. Any
            // later getValue on it then throws NoSuchElementException.
            val data = json["data"]?.jsonObject ?: JsonObject(emptyMap())
            // A missing "type" gives null, which falls to the else branch as "Unknown type null".
            // With no current service, the safe call skips the response decode entirely.
            when (val type = json["type"]?.jsonPrimitive?.content) {
                "RESPONSE" -> BELRIVIOService.currentService?.completePromise(
                    json.getValue("id").jsonPrimitive.int,
                    BELRIVIOService.jsonD.decodeFromJsonElement<ActionResponse>(json.getValue("response"))
                )
                "DEVICE_EVENT" -> onDeviceEvent(json.getValue("event").jsonPrimitive.content, json.getValue("device").jsonObject, data)
                "MANAGER_EVENT" -> onManagerEvent(json.getValue("event").jsonPrimitive.content, data.getValue("event"))
                else -> throw IllegalArgumentException("Unknown type $type")
            }
        } catch (e: Exception) {
            // Handlers are called synchronously, so an exception thrown inside a handler is also
            // caught and logged here.
            Log.e(TAG, "Could not handle intent $intent")
            e.handle(TAG)
        }
    }

    private fun onDeviceEvent(event: String, deviceJson: JsonObject, data: JsonObject) {
        // Runs before the handler lookup and before the event name is checked. The manager's
        // device list is therefore updated even without a handler, and even for an unknown event
        // that then throws.
        val device = BELRIVIOManager.instance.addOrUpdateDevice(deviceJson)
        val handler = BELRIVIOService.currentService?.deviceEventHandler
        // getValue throws for a missing key, and int or double throws when the primitive is not a
        // number, e.g. "x": "left" for didTouch.
        fun value(key: String) = data.getValue(key).jsonPrimitive
        when (event) {
            "didConnectAndInit" -> handler?.didConnectAndInit(device)
            "didDisconnect" -> handler?.didDisconnect(device, value("reason").content)
            "didScanBarcode" -> handler?.didScanBarcode(device, BELRIVIOService.jsonD.decodeFromJsonElement<Barcode>(data.getValue("barcode")))
            "didClickButton" -> handler?.didClickButton(device, value("button").content)
            "didStartCharging" -> handler?.didStartCharging(device)
            "didStopCharging" -> handler?.didStopCharging(device)
            "batteryLevelChanged" -> handler?.batteryLevelChanged(device, value("newBatteryLevel").int)
            "didTouch" -> handler?.didTouch(device, value("x").double, value("y").double)
            "didTrigger" -> handler?.didTrigger(device)
            "didDoubleTrigger" -> handler?.didDoubleTrigger(device)
            "didTripleTrigger" -> handler?.didTripleTrigger(device)
            "softwareUpdateProgress" -> handler?.softwareUpdateProgress(device, value("progressPercent").int)
            else -> throw IllegalArgumentException("Unknown device event $event")
        }
    }

    /**
     * eventJson is the "event" entry inside "data". The top-level "event" carries only the event
     * name.
     */
    private fun onManagerEvent(event: String, eventJson: JsonElement) {
        val handler = BELRIVIOService.currentService?.managerEventHandler
        when (event) {
            "deviceFound" -> handler?.deviceFound(BELRIVIOService.jsonD.decodeFromJsonElement<DeviceSearchEvent>(eventJson))
            "deviceRemoved" -> handler?.deviceRemoved(BELRIVIOService.jsonD.decodeFromJsonElement<DeviceSearchEvent>(eventJson))
            "lightTagFound" -> handler?.lightTagFound(BELRIVIOService.jsonD.decodeFromJsonElement<LightTagFoundEvent>(eventJson))
            else -> throw IllegalArgumentException("Unknown manager event $event")
        }
    }
}
