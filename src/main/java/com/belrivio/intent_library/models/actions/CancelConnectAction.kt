package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Action to cancel the connection attempt for an address or connection code. */
class CancelConnectAction(val addressOrCode: String) : IAction {
    override val isDeviceAction = false

    override val dataJson: JsonObject
        get() = buildJsonObject { put("addressOrCode", addressOrCode) }
}
