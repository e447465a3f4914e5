package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Action to send the decoder board settings to the device. */
class SetDecoderBoardSettingsAction(val decoderBoardSettings: JsonObject) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = buildJsonObject { put("decoderBoardSettings", decoderBoardSettings) }
}
