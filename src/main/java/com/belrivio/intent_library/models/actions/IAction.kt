package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * An action that the BELRIVIO app carries out, sent by BELRIVIOService as [json].
 */
interface IAction {
    /** True if the action is meant for one device, which then goes with the request. */
    val isDeviceAction: Boolean

    /** Action specific data, null when the action carries none. */
    val dataJson: JsonObject?
        get() = null

    /** The class's simple name without its "Action" suffix, e.g. SetLEDColorAction gives "SetLEDColor". */
    val name: String
        get() = this::class.simpleName!!.removeSuffix("Action")

    /** The name and, when there is any, the data. */
    val json: JsonObject
        get() = buildJsonObject {
            put("name", name)
            dataJson?.let { put("data", it) }
        }
}
