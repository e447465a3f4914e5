package com.belrivio.intent_library.models.actions

/** Action to disconnect the device. */
class DisconnectAction : IAction {
    override val isDeviceAction = true
}
