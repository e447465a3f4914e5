package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Action to trigger the device's imager for a duration. */
class TriggerImagerAction(val duration: Int) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = buildJsonObject { put("duration", duration) }
}
