package com.belrivio.intent_library.models.actions

import com.belrivio.intent_library.models.general.ScreenOrientation
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Action for setting the screen orientation of the device.
 * Besides the rotation it carries the mirror flag and always enables
 * touch sync with the orientation. */
class SetScreenOrientationAction(val rotation: ScreenOrientation) : IAction {

    override val dataJson: JsonObject
        get() = buildJsonObject {
            put("rotation", rotation.orientation)
            put("mirror", rotation.mirror)
            // syncTouch is always sent as true, so callers cannot change the screen rotation
            // without touch input following it.
            put("syncTouch", true)
        }

    override val isDeviceAction: Boolean
        get() = true

}
