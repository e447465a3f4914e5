package com.belrivio.intent_library.models.actions

/** Action to check the device's connection. */
class IsConnectedAction : IAction {
    override val isDeviceAction = true
}
