/*
 * Sends the manager settings encoded with the service's Json instance, so the settings object
 * itself becomes the action's data.
 */
package com.belrivio.intent_library.models.actions

import com.belrivio.intent_library.BELRIVIOService
import com.belrivio.intent_library.ManagerSettings
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Action to send the manager settings to the BELRIVIO app. */
class SetConnectionManagerSettingsAction(val settings: ManagerSettings) : IAction {
    override val isDeviceAction = false

    /**
     * jsonObject throws if the settings do not encode to a JSON object.
     */
    override val dataJson: JsonObject
        get() = BELRIVIOService.jsonD.encodeToJsonElement(ManagerSettings.serializer(), settings).jsonObject
}
