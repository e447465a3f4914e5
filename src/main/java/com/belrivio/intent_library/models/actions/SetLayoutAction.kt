package com.belrivio.intent_library.models.actions

import com.belrivio.intent_library.models.layouts.BELRIVIOLayout
import kotlinx.serialization.json.JsonObject

/** Action to show a layout on the device. */
class SetLayoutAction(val layout: BELRIVIOLayout) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = layout.dataJson
}
