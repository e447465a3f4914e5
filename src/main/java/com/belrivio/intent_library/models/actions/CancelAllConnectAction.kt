package com.belrivio.intent_library.models.actions

/**
 * This is used to create a cancel all connect action.
 *
 * Usage:
 * ```
 * val cancelAllConnectAction = CancelAllConnectAction()
 * val intent = DeviceIntentBuilder()
 *      .setActionId(cancelAllConnectAction.name)
 *      .setDestinationPackage("com.destination")
 *      .setActionData(cancelAllConnectAction.dataJson)
 *      .build()
 * context.startActivity(intent)
 * ```
 */
class CancelAllConnectAction : IAction {
    /** This is not a device action. It does not affect the device's state or state machine. */
    override val isDeviceAction = false
}
