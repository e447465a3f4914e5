package com.belrivio.intent_library.models.actions

import com.belrivio.intent_library.models.layouts.BELRIVIOLayout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Action to show a layout on the device for [timeout], after which the device goes back to its layout. */
class SetLayoutForAction(val layout: BELRIVIOLayout, val timeout: Int) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = JsonObject(layout.dataJson + ("timeout" to JsonPrimitive(timeout)))
}
