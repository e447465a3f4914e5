package com.belrivio.intent_library.models.actions

/**
 * Action to stop reconnection attempts to device
 */
class StopReconnectingAction : IAction {

    /**
     * Marked as a device action, unlike stopping the light tag search.
     */
    override val isDeviceAction: Boolean
        get() = true
}
