/*
 * A device request carrying the red, green and blue values exactly as given, as three separate
 * integer keys.
 */
package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Action to set the device's LED to a colour. */
class SetLEDColorAction(val red: Int, val green: Int, val blue: Int) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = buildJsonObject {
            put("red", red)
            put("green", green)
            put("blue", blue)
        }
}
