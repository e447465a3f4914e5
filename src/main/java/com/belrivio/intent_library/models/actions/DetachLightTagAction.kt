package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Action to detach a light tag from its location; the key is the one AttachLightTagAction uses. */
class DetachLightTagAction(val macAddress: String) : IAction {
    override val isDeviceAction = false

    override val dataJson: JsonObject
        get() = buildJsonObject { put("deviceAddress", macAddress) }
}
