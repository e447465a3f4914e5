package com.belrivio.intent_library.models.actions

/** Action to get the known devices and the manager settings. */
class GetInitialConnectionManagerInfosAction : IAction {
    override val isDeviceAction = false
}
