package com.belrivio.intent_library.models.actions

import com.belrivio.intent_library.models.layouts.BELRIVIOLayout
import kotlinx.serialization.json.JsonObject

/** Action to set the screen that devices show while the app is in the background. */
class SetAppInBackgroundScreenAction(val layout: BELRIVIOLayout) : IAction {
    override val isDeviceAction = false

    override val dataJson: JsonObject
        get() = layout.dataJson
}
