package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Action to check the software update in the file against the device. */
class ValidateSoftwareUpdateAction(val filePath: String, val securityToken: String) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = buildJsonObject {
            put("filePath", filePath)
            put("securityToken", securityToken)
        }
}
