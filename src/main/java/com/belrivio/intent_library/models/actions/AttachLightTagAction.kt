package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * This is used to create an attach action.
 *
 * Usage:
 * ```
 * val connectAction = AttachLightTagAction(macAddress = "AA:BB:CC:DD:EE:FF", "cab1")
 * val intent = DeviceIntentBuilder()
 *      .setActionId(connectAction.name)
 *      .setDestinationPackage("com.destination")
 *      .setActionData(connectAction.dataJson)
 *      .build()
 * context.startActivity(intent)
 * ```
 *
 * @param macAddress The MAC address of the buoy.
 * @param location The location to attach the buoy to.
 */
class AttachLightTagAction(
    val macAddress: String,
    val location: String,
) : IAction {
    // Attributing a tag is not a device action. It does not affect the device's state or state machine.
    override val isDeviceAction = false

    override val dataJson: JsonObject
        get() {
            // Built anew on each read, so it always reflects the current properties. The MAC
            // address goes under the key "deviceAddress" rather than its property name.
            return buildJsonObject {
                put("deviceAddress", macAddress)
                put("location", location)
            }
        }
}
