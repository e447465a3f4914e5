package com.belrivio.intent_library.models.actions

import com.belrivio.intent_library.BELRIVIOService
import com.belrivio.intent_library.models.general.DeviceState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Action to send the device's settings, held in its state, to the device. */
class SetDeviceSettingsAction(val deviceState: DeviceState) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = BELRIVIOService.jsonD.encodeToJsonElement(DeviceState.serializer(), deviceState).jsonObject
}
