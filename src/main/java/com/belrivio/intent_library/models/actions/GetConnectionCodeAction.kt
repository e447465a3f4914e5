package com.belrivio.intent_library.models.actions

/** Action to get a connection code that a device can connect with. */
class GetConnectionCodeAction : IAction {
    override val isDeviceAction = false
}
