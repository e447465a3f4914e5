package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Action to connect to the device that shows the given connection code. */
class ConnectToConnectionCodeAction(val connectionCode: String, val scanTimeout: Int? = null) : IAction {
    override val isDeviceAction = false

    override val dataJson: JsonObject
        get() = buildJsonObject {
            put("connectionCode", connectionCode)
            scanTimeout?.let { put("scanTimeout", it) }
        }
}
