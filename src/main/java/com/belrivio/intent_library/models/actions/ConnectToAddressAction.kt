/*
 * Serialises a connect-by-address request that names no device, with the address and an optional
 * scan timeout.
 */
package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Action to connect to the device with the given address. */
class ConnectToAddressAction(val address: String, val scanTimeout: Int? = null) : IAction {
    override val isDeviceAction = false

    override val dataJson: JsonObject
        get() = buildJsonObject {
            put("address", address)
            // With a null timeout the key is left out, giving just {"address": ...}.
            scanTimeout?.let { put("scanTimeout", it) }
        }
}
