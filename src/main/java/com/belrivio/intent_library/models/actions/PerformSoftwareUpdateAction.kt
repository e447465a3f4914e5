/*
 * Builds a device request with the file path, the token and optionally a component list. The list
 * is encoded with the service's shared Json instance.
 */
package com.belrivio.intent_library.models.actions

import com.belrivio.intent_library.BELRIVIOService
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Action to install the software update in the file on the device, optionally only the selected components. */
class PerformSoftwareUpdateAction(
    val filePath: String,
    val securityToken: String,
    val selectedComponents: List<SoftwareUpdateInfo>? = null,
) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = buildJsonObject {
            put("filePath", filePath)
            put("securityToken", securityToken)
            // A null list omits the "selectedComponents" key, while an empty list is still sent as
            // [].
            selectedComponents?.let {
                put("selectedComponents", BELRIVIOService.jsonD.encodeToJsonElement(ListSerializer(SoftwareUpdateInfo.serializer()), it))
            }
        }
}
