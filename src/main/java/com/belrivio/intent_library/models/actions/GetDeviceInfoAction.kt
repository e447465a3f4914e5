package com.belrivio.intent_library.models.actions

/** Action to get the device's state and versions. */
class GetDeviceInfoAction : IAction {
    override val isDeviceAction = true
}
