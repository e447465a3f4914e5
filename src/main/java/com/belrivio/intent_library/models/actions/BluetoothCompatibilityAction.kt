package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * This is used to create a bluetooth compatibility action.
 *
 * Usage:
 * ```
 * val bluetoothCompatibilityModeAction = BluetoothCompatibilityAction()
 * val intent = DeviceIntentBuilder()
 *      .setActionId(bluetoothCompatibilityModeAction.name)
 *      .setDestinationPackage("com.destination")
 *      .setActionData(bluetoothCompatibilityModeAction.dataJson)
 *      .build()
 * context.startActivity(intent)
 * ```
 *
 * @param bluetoothCompatibilityModeActive [Boolean] to set the bluetooth compatibility mode.
 */
class BluetoothCompatibilityAction(val bluetoothCompatibilityModeActive: Boolean? = null) : IAction {
    /** This is not a device action. It does not affect the device's state or state machine. */
    override val isDeviceAction = false

    override val dataJson: JsonObject?
        get() {
            // A null mode falls back to the IAction default data instead of sending the key, so
            // leaving the mode unset is distinct from sending false.
            if (bluetoothCompatibilityModeActive != null)
                return buildJsonObject {
                    put("bluetoothCompatibilityModeActive", bluetoothCompatibilityModeActive)
                }
            // The property is nullable because this default may be null.
            return super.dataJson
        }
}
