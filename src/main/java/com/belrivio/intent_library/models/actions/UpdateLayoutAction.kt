package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Action to set parameters of the layout that the device shows. */
class UpdateLayoutAction(val parameters: Map<String, String>) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = buildJsonObject {
            putJsonObject("layoutData") { parameters.forEach { (key, value) -> put(key, value) } }
        }
}
