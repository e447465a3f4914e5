package com.belrivio.intent_library.models.actions

/** Action to show the BELRIVIO app's connect screen. */
class DisplayConnectActivityAction : IAction {
    override val isDeviceAction = false
}
